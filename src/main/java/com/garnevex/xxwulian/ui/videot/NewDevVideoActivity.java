/*
 * Runs a full-screen-capable live video view for one device. onCreate reads the device from intent
 * extras, sizes the player to 16:9, allocates a shared RGB24 frame buffer and starts a background
 * thread that connects and opens the RTC stream with this activity as listener. Decoded frames
 * come in through OnFrameData, are converted into the shared buffer and drawn on the VideoSurface,
 * and any UI change they cause is posted to UiMessagehandler_. Buttons switch snapshot, device
 * audio, talk-back, MP4 recording, quality and fullscreen. The flags m_nOpenRtcIng and m_nRtcUiDes
 * let onDestroy and the open thread agree on who closes the stream.
 */
package com.garnevex.xxwulian.ui.videot;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSONObject;
import com.ixretro.sdk.base.IRtcIceLis;
import com.ixretro.sdk.base.MiniNet2;
import com.ixretro.sdk.base.OpenRtcOutInfo;
import com.garnevex.extend.opengl.common.video.VideoSurface;
import com.garnevex.xxwulian.R;
import com.garnevex.xxwulian.ui.dlg.AlarmMsgDialog;
import com.garnevex.xxwulian.ui.dlg.WaitVoiceDlg;
import com.garnevex.xxwulian.ui.model.AlarmMsg;
import com.garnevex.xxwulian.ui.model.CommentAdapter;
import com.garnevex.xxwulian.ui.service.AppData;
import com.garnevex.xxwulian.ui.service.ExtendSdk;
import com.garnevex.xxwulian.ui.service.IUIMessage;
import com.garnevex.xxwulian.ui.service.PcmPlayManager;
import com.garnevex.xxwulian.ui.service.PcmRecordManager;
import com.garnevex.xxwulian.ui.service.BaseActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class NewDevVideoActivity extends BaseActivity  implements  IRtcIceLis ,IUIMessage {


    static String tag = "P2pRtcAc";
    /**
     * Values of Message.what that UiMessagehandler_ handles: HideWait after the first frame,
     * SaveJpeg carrying a snapshot copy, nChangePicWh when the frame width changes, and nOpenRtc
     * when opening the stream returns a failure code.
     */
    static int HideWait = 1;
    static int SaveJpeg = 2;
    static int nChangePicWh = 3;
    static int nOpenRtc = 5;

    ImageView m_nImagevWait = null;
    static int G_nAudioRateHz =16000, G_nAudioChn = 1;

    String m_strIpPort;
    String m_strDevId;
    String m_strSeries;
    int m_nDialogueId;
    NewDevVideoActivity m_RtcActivity;
    LinearLayout ll_Wait  = null;
    RecyclerView DevMsgList;
    List<AlarmMsg> DevMsgDatas = new ArrayList<AlarmMsg>();
    RecyclerView.Adapter DevMsgAdapter;
    ImageButton  m_BtnStreamQua, m_BtnFullMax;
    ImageButton m_BtnDevAudio, m_BtnLiveVoice, m_BtnRecordVideo;
    ImageView m_BtnScreenshot;
    int m_nStreamQua = -1;
    RelativeLayout m_RL_AFFocus;
    RelativeLayout m_RL_Zoom;
    LinearLayout m_LLay_PTZ;
    Button m_PtzBtnTop;
    Button m_PtzBtnDown;
    Button m_PtzBtnLeft;
    Button m_PtzBtnRight;
    ImageButton m_ImgBtn_ZoomAdd;
    ImageButton m_ImgBtn_ZoomSub;
    ImageButton m_ImgBtn_AfAdd;
    ImageButton m_ImgBtn_AfSub;
    RelativeLayout Tab1_Ptz;
    RelativeLayout Tab2_Msg;
    RelativeLayout  RL_PtzCtc;
    RelativeLayout RL_MsgCtx;
    LinearLayout  LL_Ctx;
    /**
     * Written and read on different threads. m_nOpenRtcIng is 1 while the open thread runs, and
     * m_nRtcUiDes turns 1 at the start of onDestroy. volatile makes each write visible to the
     * other thread without locking.
     */
    volatile int   m_nOpenRtcIng = 0,m_nRtcUiDes = 0;
    MiniNet2 mJnisdk_ = null;
    OpenRtcOutInfo mOutInfo_ = null;
    VideoSurface mVideoSurface_ = null;
    /**
     * Set in onCreate to the device id plus "|1". Every stream call (open, close, speed, audio,
     * pre-decode callbacks) names the stream by this key.
     */
    String m_strDevIdKey = null;
    /**
     * Shared RGB24 output of every frame conversion, 3 bytes per pixel. It is overwritten on each
     * frame, so anything that must outlive the frame is copied out first.
     */
    byte [] mVideoPicOut_ = null;
    int  m_nP2pType = 0;
    TextView m_TxtP2ptip;
    /**
     * m_nWaitVideo stays 1 until the first frame arrives. m_nSnapshoot is set by the screenshot
     * button and cleared once a frame has been copied. m_nReqDevVoice is the talk-back toggle.
     * m_nfMp4Obj is the native recorder handle, and 0 means not recording.
     */
    int m_nWaitVideo = 1,m_nSnapshoot = 0, m_nReqDevVoice = 0, m_nfMp4Obj = 0;
    /**
     * m_nlstWidth is the last frame width seen. It starts at 0, so the first frame always counts
     * as a width change. m_HasPlayDevAudio is the device audio playback toggle.
     */
    int  m_nlstWidth = 0,m_HasPlayDevAudio = 0,m_HasSendAudioToDev=0, m_nIsLocalDev = 0,m_nPicWidth=0,m_nPicHeight=0;
    Handler UiMessagehandler_ = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);


            if (msg.what == HideWait && m_nImagevWait != null)
            {

                // Stops the wait animation that onCreate started. The placeholder icons then
                // switch to the live control icons, and the sound button's tag marks audio as
                // muted.
                AnimationDrawable animationDrawable = (AnimationDrawable) m_nImagevWait.getDrawable();
                animationDrawable.stop();

                ll_Wait.setVisibility(View.GONE);
                m_BtnDevAudio.setImageResource(R.mipmap.live_list_btn_sound);
                m_BtnScreenshot.setImageResource(R.mipmap.live_list_btn_screenshot);
                m_BtnLiveVoice.setImageResource(R.mipmap.live_list_btn_voice_bg);
                m_BtnRecordVideo.setImageResource(R.mipmap.live_list_btn_video);
                m_BtnDevAudio.setTag("AudioMute");
            }
            else if (msg.what == SaveJpeg)
            {
                OnSaveJpg((byte [])msg.obj,msg.arg1, msg.arg2);
            }
            else if (msg.what == nChangePicWh)
            {
                // Maps the current frame width to a quality level and icon. For example, 640 gives
                // 0, 1280 gives 1 and 1920 gives 2. When the last branch is reached, its test is
                // always true.
                if(m_nPicWidth<=800)
                {
                    m_nStreamQua = 0;
                    m_BtnStreamQua.setImageResource(R.mipmap.live_list_btn_flu);
                }
                else if (m_nPicWidth<=1400)
                {
                    m_nStreamQua = 1;
                    m_BtnStreamQua.setImageResource(R.mipmap.live_list_btn_hd);
                }
                else if (m_nPicWidth>1400)
                {
                    m_nStreamQua = 2;
                    m_BtnStreamQua.setImageResource(R.mipmap.live_btn_hd2);
                }
            }
            else if (msg.what == nOpenRtc)
            {
                String strMsg;
                // Known open failure codes get a fixed message. Any other code gets a generic
                // message followed by the code, e.g. 42 ends with " code: 42". After the toast,
                // the stream for m_strDevIdKey is closed.
                if (msg.arg1 == 10)  strMsg="视频流已经打开";
                else if(msg.arg1 == 12) strMsg="解析错误";
                else if (msg.arg1 == 13) strMsg="网络错误";
                else if(msg.arg1 == 15) strMsg="请求超时";
                else if(msg.arg1 == 300) strMsg="设备离线";
                else if (msg.arg1 == 201) strMsg="rtc连接限制";
                else if (msg.arg1 == 17) strMsg="sdp 解析错误";
                else if (msg.arg1 == 18) strMsg="获取candi错误";
                else
                {
                    strMsg = "错误";
                    strMsg +=" code: ";
                    strMsg +=  String.valueOf( msg.arg1);
                }
                Toast toast = Toast.makeText(getApplicationContext(), strMsg, Toast.LENGTH_LONG);
                toast.show();
                MiniNet2 miniNet2 = new MiniNet2();
                miniNet2.Jni_CloseDevRtcAV(m_strDevIdKey);
            }
        }
    };
    int m_nSpeedTicks = 0;

    Handler Timehandler = new Handler();
    /**
     * Runs once a second from 2 s after onCreate and shows the receive speed in kb/s, but only
     * after the first frame has cleared m_nWaitVideo. It always reposts itself, and only
     * removeCallbacks in onDestroy stops it.
     */
    Runnable runnable = new Runnable() {
        @Override

        public void run() {

            if (m_nWaitVideo == 0) {
                m_nSpeedTicks++;


                String tmp = "";
                tmp+=mJnisdk_.Jni_GetRtcRecSpeed(m_strDevIdKey);
                tmp+="kb/s";

                m_TxtP2ptip.setText(tmp);
            }


            Timehandler.postDelayed(this, 1000);


        }
    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dev_video_new);
        // Keeps the screen on for as long as this window shows video.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        AppData appData = AppData.GetAppData();

        setToolbar();

        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        Display display = getWindowManager().getDefaultDisplay();
        int nWidth = display.getWidth();
        int nHeight = display.getHeight();
        // Gives the player a 16:9 height based on the display width, using integer math. For
        // example, a width of 1080 gives 9720 / 16 = 607.
        int nVideoHeight = nWidth * 9 / 16;


        RelativeLayout videoContainer = findViewById(R.id.dev_video_new_VideoContainer);
        LinearLayout.LayoutParams objLayoutParams =  (LinearLayout.LayoutParams) videoContainer.getLayoutParams();
        objLayoutParams.height = nVideoHeight;
        videoContainer.setLayoutParams(objLayoutParams);








        try {
            // 15,600,000 bytes holds 5,200,000 RGB24 pixels, so a 1920x1080 frame (6,220,800
            // bytes) fits. If allocation fails, the activity finishes before any stream or
            // listener is set up.
            mVideoPicOut_ = new byte[15600000];
        }
        catch (OutOfMemoryError e) {

            this.finish();
            return;

        }
        mJnisdk_ = new MiniNet2();


        Intent intent = getIntent();
        m_strIpPort = intent.getStringExtra("IpPort");
        m_strDevId = intent.getStringExtra("DevId");
        m_strSeries = intent.getStringExtra("Series");
        name = intent.getStringExtra("name");
        m_nIsLocalDev = intent.getIntExtra("IsLocalDev",0);

        Log.i("wlb","m_strIpPort ---> "+m_strIpPort);
        Log.i("wlb","m_strDevId ---> "+ m_strDevId);
        Log.i("wlb","m_strSeries ---> "+ m_strSeries);
        Log.i("wlb","name ---> "+ name);


        // The device is treated as remote unless the IsLocalDev extra is exactly 1. A missing
        // extra defaults to 0, which also counts as remote.
        int nIsRemtDev = 0;
        if (m_nIsLocalDev != 1)
            nIsRemtDev = 1;
        AppData.GetAppData().GetDevInfo(m_strDevId, nIsRemtDev);


        mVideoSurface_ = findViewById(R.id.dev_video_new_VideoSurface);
        m_nImagevWait = findViewById(R.id.dev_video_new_Wait);
        ll_Wait = findViewById(R.id.dev_video_new_ll_Wait);



        // Builds the alarm list adapter over DevMsgDatas. OnUIMessage inserts rows at the front
        // and then calls notifyDataSetChanged.
        DevMsgAdapter = new CommentAdapter.Builder()
                .setDatas(DevMsgDatas)
                .setLayoutId(R.layout.item_msg)
                .bindView(new CommentAdapter.BindView() {
                    @Override
                    public void onBindView(CommentAdapter.MyViewHolder holder,  Object object)
                    {

                        TextView txtView;
                        TextView btnEdit;
                        AlarmMsg alarmMsg = (AlarmMsg)object;


                        txtView = holder.itemView.findViewById(R.id.strTip);
                        txtView.setText("区域ID:"+alarmMsg.AlarmId);
                        txtView = holder.itemView.findViewById(R.id.strdate);
                        // OccurTime is rebuilt from OccurUnix on every bind. The string from
                        // GetUtcString must hold the date in its first 10 characters and the time
                        // from index 11 on, or substring fails or cuts wrongly.
                        alarmMsg.OccurTime = ExtendSdk.GetUtcString( alarmMsg.OccurUnix);
                        txtView.setText(alarmMsg.OccurTime.substring(0,10));
                        txtView = holder.itemView.findViewById(R.id.strTime);
                        txtView.setText(alarmMsg.OccurTime.substring(11));
                        txtView = holder.itemView.findViewById(R.id.strAlarmType);
                        txtView.setText(ExtendSdk.GetMsgTypeString(alarmMsg.AlarmId));




                        btnEdit = holder.itemView.findViewById(R.id.btnEdit);
                        // The row's AlarmMsg rides on the view tag, so the click handler reads the
                        // message of the row that was clicked.
                        btnEdit.setTag(alarmMsg);
                        btnEdit.setBackgroundColor(ContextCompat.getColor(NewDevVideoActivity.this, R.color.greeco));
                        btnEdit.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                AlarmMsg alarmMsg = (AlarmMsg)v.getTag();
                                AlarmMsgDialog alarmMsgDialog = new AlarmMsgDialog(v.getContext());

                                alarmMsgDialog.mstrDevId = alarmMsg.DevId;
                                alarmMsgDialog.m_nMsgId = alarmMsg.AlarmId;
                                alarmMsgDialog.m_nOccurUnix = alarmMsg.OccurUnix;
                                alarmMsgDialog.m_strOccurTime = alarmMsg.OccurTime;

                                alarmMsgDialog.show();
                            }
                        });

                    }
                }) .create();



        m_BtnDevAudio = findViewById(R.id.dev_video_new_BtnDevAudio);
        m_BtnLiveVoice = findViewById(R.id.dev_video_new_BtnLiveVoice);
        m_BtnScreenshot = findViewById(R.id.dev_video_new_BtnScreenshot);
        m_BtnRecordVideo = findViewById(R.id.dev_video_new_BtnRecordVideo);
        m_BtnStreamQua = findViewById(R.id.dev_video_new_BtnStreamQua);
        m_BtnFullMax = findViewById(R.id.dev_video_new_BtnFullMax);




        // The wait animation runs until the first frame causes a HideWait message.
        AnimationDrawable animationDrawable = (AnimationDrawable) m_nImagevWait.getDrawable();
        animationDrawable.start();


        m_RtcActivity = this;

        // For example, device id "A1" gives the key "A1|1".
        m_strDevIdKey = m_strDevId + "|"+ String.valueOf( 1);





        m_TxtP2ptip = this.findViewById(R.id.dev_video_new_p2ptip);
        // Registers for OnUIMessage callbacks. onDestroy removes the registration again.
        appData.AddIUiMessLis(this);






        // Each button shares BtnOnClickListener and differs only by event code: 2000 is snapshot,
        // 2001 is device audio, 2002 is talk-back, 2003 is recording and 2102 is fullscreen.
        m_BtnScreenshot.setOnClickListener(new BtnOnClickListener(2000));
        m_BtnDevAudio.setOnClickListener(new BtnOnClickListener(2001));
        m_BtnLiveVoice.setOnClickListener(new BtnOnClickListener(2002));
        m_BtnRecordVideo.setOnClickListener(new BtnOnClickListener(2003));


        m_BtnStreamQua.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                openQualityPopupWindow(m_BtnStreamQua);
            }
        });

        m_BtnFullMax.setOnClickListener(new BtnOnClickListener(2102));



        // m_nReqRtc is still 0 during onCreate, so the stream open is always requested here.
        if (m_nReqRtc == 0)
            OnReqDevWebRtcInfo();

        Timehandler.postDelayed( runnable, 2000);

    }

    /**
     * 打开一个分辨率选择的PopupWindow
     *
     */
    private void openQualityPopupWindow(final View view) {
        // Builds a popup with three quality choices. hd sends level 2, gaoqing sends 1 and
        // liuchang sends 0 to the device over the current link handle. Each choice first dismisses
        // the popup.
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        final View popupView = inflater.inflate(R.layout.realplay_quality_items, new LinearLayout(this));
        Button hd = popupView.findViewById(R.id.hd);
        Button gaoqing = popupView.findViewById(R.id.gaoqing);
        final Button liuchang = popupView.findViewById(R.id.liuchang);
        //高清
        hd.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mQualityPopupWindow.dismiss();
                ExtendSdk.SetVideoQuali( mJnisdk_.Jni_IsConnectTurnOrDev(m_strIpPort), m_strDevId, 2);
            }
        });
        //高清
        gaoqing.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mQualityPopupWindow.dismiss();
                ExtendSdk.SetVideoQuali( mJnisdk_.Jni_IsConnectTurnOrDev(m_strIpPort), m_strDevId, 1);
            }
        });
        //流畅
        liuchang.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mQualityPopupWindow.dismiss();
                ExtendSdk.SetVideoQuali( mJnisdk_.Jni_IsConnectTurnOrDev(m_strIpPort), m_strDevId, 0);
            }
        });

        // A background drawable is set so the focusable popup can be dismissed by touching outside
        // it.
        mQualityPopupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        mQualityPopupWindow.setBackgroundDrawable(new BitmapDrawable());
        mQualityPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                if (null != mQualityPopupWindow && !NewDevVideoActivity.this.isFinishing()) {
                    try {
                        mQualityPopupWindow.dismiss();
                    }catch (Exception e){}

                }
            }
        });

        try {
            // Measures the popup with unspecified specs to learn its natural height before it is
            // shown. The offsets then place it above the anchor and shift it left by half the
            // anchor's width. For example, a popup 300 px high over a 100x120 button gives offsetY
            // -400 and offsetX -60.
            int widthSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);

            popupView.measure(widthSpec, heightSpec);

            int popHeight = popupView.getMeasuredHeight();

            int offsetY = -(popHeight+view.getHeight());
            int offsetX = -view.getWidth()/2;

            mQualityPopupWindow.showAsDropDown(view,offsetX,offsetY );
        } catch (Exception e) {
            e.printStackTrace();
            // If showing fails, the half-built popup is dismissed, unless the activity is already
            // finishing.
            if (null != mQualityPopupWindow && !NewDevVideoActivity.this.isFinishing()) {
                try {
                    mQualityPopupWindow.dismiss();
                }catch (Exception e1){}
            }
        }
    }

    public void OnHideOptContainer()
    {
        // Hides the control bar and lets the video container fill its parent, which is the
        // fullscreen layout.
        RelativeLayout optBar = findViewById(R.id.dev_video_new_Bar);
        optBar.setVisibility(View.GONE);



        RelativeLayout videoContainer = findViewById(R.id.dev_video_new_VideoContainer);
        // m_nVideoCtxHeight holds the container's height. OnShowOptContainer restores it,
        // so hide must run before show. Otherwise the field is still 0 and the container
        // collapses.
        this.m_nVideoCtxHeight = videoContainer.getLayoutParams().height;
        LinearLayout.LayoutParams objLayoutParams =  new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        videoContainer.setLayoutParams(objLayoutParams);


    }
    int m_nVideoCtxHeight;

    /**
     * Shows the control bar again and gives the container back the height that OnHideOptContainer
     * stored.
     */
    public void OnShowOptContainer() {

        RelativeLayout optBar = findViewById(R.id.dev_video_new_Bar);
        optBar.setVisibility(View.VISIBLE);



        RelativeLayout videoContainer = findViewById(R.id.dev_video_new_VideoContainer);

        LinearLayout.LayoutParams objLayoutParams =  new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, m_nVideoCtxHeight);
        videoContainer.setLayoutParams(objLayoutParams);


    }
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        switch (newConfig.orientation) {
            case Configuration.ORIENTATION_LANDSCAPE:
                break;
            case Configuration.ORIENTATION_PORTRAIT:
                break;
            default:
                break;
        }
    }


    private PopupWindow mQualityPopupWindow;
    private Toolbar toolbar;
    private String name = "";
    private int m_nReqRtc = 0;
    /**
     * Sets the toolbar title from the name extra once creation is done, but only when a toolbar
     * has been assigned.
     */
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);


        Log.i("wlb","name ---> "+ name);
        if (toolbar != null) {
            toolbar.setTitle(name);
        }
    }
    /**
     * Wires the back text view to the normal back action, which ends up in onDestroy.
     */
    private void setToolbar() {
        TextView btnBack = findViewById(R.id.dev_video_new_back);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
    }

    /**
     * Shows the waiting dialog only when device audio playback and talk-back are both on. Callers
     * set their own flag before calling, so the dialog appears when the second of the two is
     * switched on.
     */
    void IsNeedPreVoice(Context context)
    {
        if (m_HasPlayDevAudio == 0)
            return;
        if (m_nReqDevVoice == 0)
            return;

        WaitVoiceDlg dlg = new WaitVoiceDlg(context);
        dlg.show();

    }
    @Override
    protected void onResume()
    {

        super.onResume();

    }

    /**
     * The index of the chosen row is the quality level sent to the device. It is ignored while
     * m_nStreamQua is still -1 (no frame seen yet), when it equals the current level, or when the
     * link handle is below 100, which is treated as not connected.
     */
    private void showDialog(final String[] list) {
        AlertDialog.Builder builder = new AlertDialog.Builder(NewDevVideoActivity.this);
        builder.setTitle("视频质量");
        //    设置一个下拉的列表选择项
        builder.setItems(list, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {


                boolean isChangeStreamQua = false;
                if (m_nStreamQua == -1)
                    return;
                if (which == 0 && m_nStreamQua != which)
                    isChangeStreamQua = true;
                else if (which == 1 && m_nStreamQua != which)
                    isChangeStreamQua = true;
                else if (which == 2 && m_nStreamQua != which)
                    isChangeStreamQua = true;
                if (isChangeStreamQua == true)
                {
                    long nLinkDev  = mJnisdk_.Jni_IsConnectTurnOrDev(m_strIpPort);
                    if (nLinkDev < 100)
                    {
                        Log.d("tag","connected err "+m_strIpPort);
                        return;
                    }
                    ExtendSdk.SetVideoQuali( nLinkDev, m_strDevId,  which);
                }
            }
        });
        builder.show();
    }

    void OnReqDevWebRtcInfo()
    {



        Log.d("OnReqDevWebRtcInfo","OnReqDevWebRtcInfo:"+m_nReqRtc);
        Log.d("OnReqDevWebRtcInfo","****");
        Log.d("OnReqDevWebRtcInfo","****");
        NewDevVideoActivity  p2p = this;
        // Runs off the UI thread because it sleeps and blocks on native calls. m_nOpenRtcIng stays
        // 1 for its whole run, so onDestroy leaves closing to this thread.
        Thread threadReqWebRtc = new Thread("OpenRtc") {
            public void run() {
                m_nOpenRtcIng = 1;
                long nLinkDev  = mJnisdk_.Jni_IsConnectTurnOrDev(m_strIpPort);
                // m_strIpPort must have the form host|port. Without a "|" or with a non-numeric
                // port, split or parseInt throws and the thread dies with m_nOpenRtcIng still 1.
                String strIpInfo[] = m_strIpPort.split("\\|");
                int nPort = Integer.parseInt(strIpInfo[1]);

                int nTryNum = 0;

                // Retries the connect up to five times, 2 s apart. On the sixth pass nTryNum is 6
                // and the loop breaks, about 10 s in all. The open below is tried even if no link
                // was reached.
                while(nLinkDev < 100) {
                    //连接ip
                    nTryNum += 1;
                    if (nTryNum >  5)
                        break;
                    mJnisdk_.Jni_ConnectTurnOrDev(strIpInfo[0], nPort);


                    try {
                        sleep(2000);

                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    nLinkDev  = mJnisdk_.Jni_IsConnectTurnOrDev(m_strIpPort);


                }


                MiniNet2 miniNet2 = new MiniNet2();
                // Passes this activity as the listener, so frames and encoded data come back
                // through OnFrameData and OnPreDeFrame under m_strDevIdKey.
                int nRet = miniNet2.Jni_OpenDevRtcVideo(nLinkDev,m_strDevId,0,m_strDevIdKey,p2p);
                // Any result other than 1 is a failure. If the activity was destroyed meanwhile,
                // onDestroy skipped closing while m_nOpenRtcIng was 1, so the stream is closed
                // here, opened or not. Otherwise a failure's code goes to the UI handler as arg1.
                if(nRet != 1)
                {
                    if (m_nRtcUiDes == 1) {
                        miniNet2.Jni_CloseDevRtcAV(m_strDevIdKey);

                    }
                    else {

                        Message msg = new Message();
                        msg.what = nOpenRtc;
                        msg.arg1 = nRet;
                        UiMessagehandler_.sendMessage(msg);
                    }


                }
                else if (m_nRtcUiDes == 1)
                    miniNet2.Jni_CloseDevRtcAV(m_strDevIdKey);
                // Cleared last, so an onDestroy that runs after this point closes the stream
                // itself.
                m_nOpenRtcIng = 0;
            }
        };
        threadReqWebRtc.start();



    }




    @Override
    public void OnIceStatus(String status, int code)
    {



    }
    @Override
    public void onDestroy()
    {
        // Set first so that frame callbacks return early and the open thread, if still running,
        // closes the stream when its call returns.
        m_nRtcUiDes = 1;
        AppData appData= AppData.GetAppData();
        appData.DelIUiMessLis(this);
        MiniNet2 miniNet2 = new MiniNet2();
        // While the open thread is still running, closing is skipped here. That thread checks
        // m_nRtcUiDes after its open call and closes the stream itself.
        if(m_nOpenRtcIng == 0)
            miniNet2.Jni_CloseDevRtcAV(m_strDevIdKey);
        Log.d("tag","onDestroy1");
        appData.SetDevAVStatus(m_strDevId,1,0,0);
        Log.d("tag","onDestroy2");
        // Stops audio playback and microphone recording, then finishes any MP4 recording before
        // the timer is removed.
        PcmPlayManager.getInstance().stopPlay();
        PcmRecordManager.getInstance().stopRecording();

        OnCloseRecord();
        Timehandler.removeCallbacks(runnable);
        super.onDestroy();


        // The surface is released after super.onDestroy and the field is set to null, so a late
        // OnFrameData that passes its flag check still skips drawing.
        mVideoSurface_.surfaceDestroyed(null);
        mVideoSurface_ = null;


    }

    /**
     * Receives encoded frames only while recording has turned pre-decode callbacks on. Each frame
     * goes to the MP4 recorder when a handle exists. The timestamp is divided by 90, so 900000
     * becomes 10000.
     */
    @Override
    public int OnPreDeFrame(String strDevIdKey,int nFrmType, byte[] pData, int pDatalenth, int pts)
    {

        Log.e("OnPreDeFrame",strDevIdKey+pDatalenth);
        if(m_nfMp4Obj != 0)
            mJnisdk_.Jni_PutVideoStreamForMp4Obj(m_nfMp4Obj,1920,1080, pData, pDatalenth, pts/90, 0);
        return 0;
    }

    class VideoStreamYuv
    {
        public byte[] mY, mU, mV;
    }
    @Override
    public void OnFrameData(String strDevIdKey, int nFrmType, int nWidth, int nHeigth, byte[] pY, int YDatalenth, byte[] pU, int UDatalenth, byte[] pV, int VDatalenth)
    {
        // After onDestroy has started, frames are dropped before they touch the buffer, the
        // handler or the released surface.
        if(m_nRtcUiDes == 1)
            return;
        // Only the first frame sends HideWait, because m_nWaitVideo is cleared right after.
        if(m_nWaitVideo == 1)
        {
            Message  msg = new Message();
            msg.what = HideWait;
            UiMessagehandler_.sendMessage(msg);
            m_nWaitVideo = 0;
        }
        // Converts the three I420 planes into the shared RGB24 buffer, which every step below
        // reads.
        mJnisdk_.Jni_I420ToRgb24(pY,YDatalenth,pU,UDatalenth,pV,UDatalenth, mVideoPicOut_, mVideoPicOut_.length, nWidth, nHeigth);
        if (m_nSnapshoot == 1)
        {
            // The snapshot copies width x height x 3 bytes out of the shared buffer, because the
            // next frame overwrites it. For example, 1280x720 gives 2,764,800 bytes. The copy is
            // handed to the UI thread as a SaveJpeg message.
            int nlenth = nWidth * nHeigth * 3;
            byte [] jpgBuf = new byte[nlenth];
            System.arraycopy(mVideoPicOut_,0,jpgBuf,0,nlenth);
            Message msg = new Message();
            msg.what = SaveJpeg;
            msg.obj = jpgBuf;
            msg.arg1 = nWidth;
            msg.arg2 = nHeigth;
            UiMessagehandler_.sendMessage(msg);
            m_nSnapshoot = 0;
        }

        if( mVideoSurface_ != null)
            mVideoSurface_.update(mVideoPicOut_, nWidth, nHeigth);

        // The size is kept for the quality mapping. A message is sent only when the width changes,
        // so the quality icon refreshes on the first frame and after each resolution switch.
        m_nPicWidth = nWidth;
        m_nPicHeight = nHeigth;
        if (nWidth != m_nlstWidth)
        {
            m_nlstWidth = nWidth;
            Message  msg = new Message();
            msg.what = nChangePicWh;
            UiMessagehandler_.sendMessage(msg);

        }
    }


    /**
     * Frees the native MP4 writer if one exists and resets the handle to 0. A second call does
     * nothing.
     */
    void OnCloseRecord()
    {
        if (m_nfMp4Obj != 0)
            mJnisdk_.Jni_DeletefMp4Obj(m_nfMp4Obj);
        m_nfMp4Obj = 0;
    }
    /**
     * Packs RGB24 bytes into opaque ARGB ints. Each pixel's bytes are read as blue, green, red
     * from src[i] upward. The masks drop Java's sign extension, e.g. byte -1 shifted by 16 becomes
     * 0x00FF0000. src must hold at least w*h*3 bytes. The result is null if memory runs out.
     */
    public Bitmap RGB24ToARGB(byte[] src, int w, int h) {
        Bitmap bitmap = null;
        try {
            int len = src.length / 3;
            int[] colors = new int[len];
            for (int i = 0, j = 0; i < src.length; i += 3, j++) {
                colors[j] = 0xFF000000
                        | ((src[i + 2] << 16) & 0x00FF0000)
                        | ((src[i + 1] << 8) & 0x0000FF00)
                        | ((src[i]) & 0x000000FF);
            }
            bitmap = Bitmap.createBitmap(colors, w, h, Bitmap.Config.ARGB_8888);
        } catch (OutOfMemoryError e) {

        }
        return bitmap;
    }
    void OnSaveJpg(byte [] pData, int nWidth, int nHeigth)
    {

        try{
            // The file name comes from the device id, so each device has one snapshot name. Any
            // failure in building or saving the bitmap is caught, and the toast below still shows.
            File dest = AppData.GetAppData().openSnapFile("snapshot",m_strDevId+".jpg");
            Bitmap bitmap = RGB24ToARGB(pData, nWidth, nHeigth);
            if (bitmap!=null) {
                saveSnapFile(bitmap,true,dest);
                bitmap.recycle();
            }
        }catch (Exception e)
        {

        }

        // Places the toast near the screenshot button: the x offset is half the button's window x,
        // and the y offset is 200 px above its y. The button icon switched on click is then
        // restored.
        int [] location = new int[2];
        m_BtnScreenshot.getLocationInWindow(location);
        location[0] = location[0]/2;
        location[1] = location[1]-200;
        Toast toast = Toast.makeText(getApplicationContext(),R.string.dev_Screenshot, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.TOP,location[0] ,location[1]);
        toast.show();
        m_BtnScreenshot.setImageResource(R.mipmap.live_list_btn_screenshot);
    }

    /**
     * Writes the bitmap as JPEG at quality 100. I/O errors and a null file are caught and only
     * printed, so the caller gets no failure signal.
     */
    private void saveSnapFile(final Bitmap bitmap, final boolean saveToGallery, File destFile){

        try {
            FileOutputStream bos = new FileOutputStream(destFile);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
            bos.flush();
            bos.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }catch (NullPointerException e){
            e.printStackTrace();
        }

    }

    /**
     * Handles app-wide messages from AppData while this activity is registered. Codes 326, 303 and
     * 302 carry a fastjson object in msg.obj. Code 326 returns false, while 303, 302 and 301
     * return true.
     */
    @Override
    public boolean OnUIMessage(Message msg) {

        if (msg.what == 326)
        {

            JSONObject jsonObject = (JSONObject)msg.obj;
            AlarmMsg alarmMsg = new AlarmMsg();
            String strTip = jsonObject.getString("msg");
            alarmMsg.DevId = jsonObject.getString("DevId");
            alarmMsg.Id = -1;
            // The alarm fields arrive as strings and are parsed to int. A non-numeric value throws
            // NumberFormatException here.
            alarmMsg.AlarmId = Integer.parseInt(jsonObject.getString("AlaId"));
            alarmMsg.AlarmIndex =  Integer.parseInt(jsonObject.getString("AlaIndex"));
            alarmMsg.AlarmType =  Integer.parseInt(jsonObject.getString("AlaType"));

            alarmMsg.OccurTime =  jsonObject.getString("UTime");
            alarmMsg.OccurUnix = Integer.parseInt(jsonObject.getString("UTime"));
            alarmMsg.Value = jsonObject.getString("Value");
            alarmMsg.Handle = 0;


            // The newest alarm goes to the front, and the whole list is redrawn.
            DevMsgDatas.add(0,alarmMsg);
            DevMsgAdapter.notifyDataSetChanged();
            return  false;
        }
        else if (msg.what == 303)
        {

            JSONObject jsonObject = (JSONObject)msg.obj;
            int nStatus = jsonObject.getIntValue("status");
            // Only status 200 switches the talk-back icon to its active state. Other statuses
            // leave the UI as it is.
            if (nStatus == 200) {


                JSONObject jsonData = jsonObject.getJSONObject("data");

                long ssrc = jsonData.getLong("ssrc");

                m_BtnLiveVoice.setImageResource(R.mipmap.live_list_btn_voice_pre);

                mJnisdk_.Jni_GetDevAudioEnType(m_strSeries);




            }

            return true;
        }
        else if (msg.what == 302)
        {
            JSONObject jsonObject = (JSONObject)msg.obj;
            int nStatus = jsonObject.getIntValue("status");
            // On status 200 the sound button shows its active icon, and its tag moves from the
            // "AudioMute" set by HideWait to "AudioPlay".
            if (nStatus == 200) {



                m_BtnDevAudio.setImageResource(R.mipmap.live_list_btn_sound_pre);
                m_BtnDevAudio.setTag("AudioPlay");



            }
            return true;
        }


        if (msg.what == 300)
        {
            return false;
        }
        else if (msg.what == 301)
        {
            return true;
        }

        return false;
    }

    /**
     * One listener class serves every control. It branches on the code given at construction: 3000
     * and 3001 switch tabs, 1000 to 1003 are direction commands, 1010 to 1013 are lens commands,
     * 2000 to 2003 are snapshot, audio, talk-back and recording, 2101 is the quality dialog and
     * 2102 is fullscreen.
     */
    class BtnOnClickListener implements View.OnClickListener {

        int m_nEventType;
        public BtnOnClickListener(int nType)
        {
            m_nEventType = nType;
        }
        @Override
        public void onClick(View v) {

            if(m_nEventType == 3000)
            {
                RL_PtzCtc.setVisibility(View.VISIBLE);
                RL_MsgCtx.setVisibility(View.GONE);
                LL_Ctx.setBackgroundResource(R.mipmap.live_ptz_img_1);
                Tab1_Ptz.setBackgroundResource(R.color.white);
                Tab2_Msg.setBackgroundResource(R.color.common_tabbk);
                return;

            }
            else if (m_nEventType == 3001) {
                RL_PtzCtc.setVisibility(View.GONE);
                RL_MsgCtx.setVisibility(View.VISIBLE);
                LL_Ctx.setBackgroundResource(R.mipmap.live_ptz_img_2);
                Tab1_Ptz.setBackgroundResource(R.color.common_tabbk);
                Tab2_Msg.setBackgroundResource(R.color.white);
                return;
            }
            // Direction and lens codes first check that the device series supports them.
            // Unsupported ones show a toast and send nothing.
            if (m_nEventType == 1002 || m_nEventType == 1003 || m_nEventType == 1000 || m_nEventType == 1001) {
                boolean bPtzSup = ExtendSdk.isSupPtzCtl(m_strSeries);
                if (!bPtzSup) {
                    Toast toast = Toast.makeText(v.getContext(), "此设备不支持云台控制", Toast.LENGTH_LONG);
                    toast.show();
                    return;
                }
            }
            else if (m_nEventType == 1010 || m_nEventType == 1011 || m_nEventType == 1012 || m_nEventType == 1013) {
                boolean bPtzAf = ExtendSdk.isSupAf(m_strSeries);
                if (!bPtzAf) {
                    Toast toast = Toast.makeText(v.getContext(), "此设备不支持变焦", Toast.LENGTH_LONG);
                    toast.show();
                    return;
                }
            }

            if (m_nEventType == 2000)
            {
                // Only sets the flag. The next OnFrameData copies that frame, and OnSaveJpg
                // restores the icon.
                m_nSnapshoot = 1;
                m_BtnScreenshot.setImageResource(R.mipmap.live_list_btn_screenshot_pre);

            }
            else if (m_nEventType == 2001)
            {

                Log.d("tag","nDev_Audio ");
                long nLinkDev  = mJnisdk_.Jni_IsConnectTurnOrDev(m_strIpPort);
                int nAudioFmt = mJnisdk_.Jni_GetDevAudioEnType(m_strSeries);
                if (nAudioFmt  == 0) //不支持
                {
                    Toast toast = Toast.makeText(v.getContext(), R.string.dev_Nonsupport_Audio, Toast.LENGTH_LONG);
                    toast.show();
                    return;
                }
                // Turns playback on only if a link exists (handle 100 or above). The flag is set
                // before the thread starts. The thread checks it again before and after the
                // blocking audio load, so switching off in between keeps playback from starting.
                if(m_HasPlayDevAudio == 0) {
                    if (nLinkDev < 100) {
                        Log.d("tag", "connected err " + m_strIpPort);
                        return;
                    }
                    m_HasPlayDevAudio = 1;
                    IsNeedPreVoice(v.getContext());
                    final int nEnType = nAudioFmt;
                    Thread threadReqWebRtc = new Thread("OpenRtc") {
                        public void run() {

                            if (m_HasPlayDevAudio == 0)
                                return;
                            long nLinkDev  = mJnisdk_.Jni_IsConnectTurnOrDev(m_strIpPort);

                            MiniNet2 miniNet2 = new MiniNet2();
                            miniNet2.Jni_RtcVideoChnLoadAudio(nLinkDev,m_strDevId,m_strDevIdKey,1,nEnType );//直接打开

                            if (m_HasPlayDevAudio == 0)
                                return;
                            PcmPlayManager.getInstance().startPlay();
                        }
                    };
                    threadReqWebRtc.start();

                    m_BtnDevAudio.setImageResource(R.mipmap.live_list_btn_sound_pre);
                }
                else if (m_HasPlayDevAudio == 1)
                {
                    // Switching off stops local playback only. The audio channel loaded on the
                    // device is not closed here.
                    m_HasPlayDevAudio = 0;
                    PcmPlayManager.getInstance().stopPlay();
                    m_BtnDevAudio.setImageResource(R.mipmap.live_list_btn_sound);
                }
            }
            else if (m_nEventType == 2002)
            {



                int nAudioFmt = mJnisdk_.Jni_GetDevAudioEnType(m_strSeries);
                if (nAudioFmt  == 0) //不支持
                {
                    Toast toast = Toast.makeText(v.getContext(), R.string.dev_Nonsupport_Audio, Toast.LENGTH_LONG);
                    toast.show();
                    return;
                }

                // Turns talk-back on by opening the send channel on a background thread and then
                // starting microphone capture. Unlike 2001, there is no link check before
                // starting. Switching off only stops capture.
                if (m_nReqDevVoice == 0) {
                    m_nReqDevVoice = 1;
                    IsNeedPreVoice(v.getContext());
                    final int nEnType = nAudioFmt;
                    Thread threadReqWebRtc = new Thread("OpenRtc") {
                        public void run() {

                            long nLinkDev  = mJnisdk_.Jni_IsConnectTurnOrDev(m_strIpPort);
                            MiniNet2 miniNet2 = new MiniNet2();
                            miniNet2.Jni_RtcSendAudioToDevByVideoChn(nLinkDev, m_strDevId, m_strDevIdKey, nEnType);

                            PcmRecordManager.getInstance().startRecording();


                        }
                    };
                    threadReqWebRtc.start();

                    m_BtnLiveVoice.setImageResource(R.mipmap.live_list_btn_voice_pre);

                } else if (m_nReqDevVoice == 1) {
                    m_nReqDevVoice = 0;
                    m_BtnLiveVoice.setImageResource(R.mipmap.live_list_btn_voice_bg);
                    PcmRecordManager.getInstance().stopRecording();


                } else {
                    m_BtnLiveVoice.setImageResource(R.mipmap.live_list_btn_voice_bg);
                }
            }
            else if (m_nEventType == 2003)
            {

                // Stopping turns pre-decode callbacks off before deleting the writer. Starting
                // creates the writer before turning callbacks on, so OnPreDeFrame never gets a
                // frame without a handle.
                if (m_nfMp4Obj != 0)
                {

                    mJnisdk_.Jni_RtcPreDeFrameCallEnable(m_strDevIdKey,0);
                    OnCloseRecord();
                    m_BtnRecordVideo.setImageResource(R.mipmap.live_list_btn_video);
                }
                else
                {

                    m_BtnRecordVideo.setImageResource(R.mipmap.live_list_btn_video_pre);
                    //创建文件
                    String strPath = AppData.GetAppData().GetBasePath("RecordVideo") + m_strDevId+ ".mp4" ;
                    m_nfMp4Obj = mJnisdk_.Jni_CreateSavefMp4Obj(strPath);
                    mJnisdk_.Jni_RtcPreDeFrameCallEnable(m_strDevIdKey, 1);

                    mJnisdk_.Jni_GetDevVideoSSrc1(m_strDevId);
                }




            }
            else if (m_nEventType == 2101)
            {
                //视屏质量
                if(m_nStreamQua ==-1)
                    return ;

                // The row order matches quality levels 0, 1 and 2 used by showDialog and the width
                // mapping.
                final String[] list = new String[] {"流畅", "高清","HD"};



                showDialog(list);
            }
            else if(m_nEventType == 2102)
            {
                //全屏
                if (NewDevVideoActivity.this.getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {//横竖屏切换
                    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                            WindowManager.LayoutParams.FLAG_FULLSCREEN);
                    NewDevVideoActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);//横屏
                    m_nReqRtc = 1;
                    OnHideOptContainer();

                } else {

                    final WindowManager.LayoutParams attrs = NewDevVideoActivity.this.getWindow().getAttributes();
                    attrs.flags &= (~ android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN);
                    NewDevVideoActivity.this.getWindow().setAttributes(attrs);
                    NewDevVideoActivity.this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);


                    NewDevVideoActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);//竖屏
                    OnShowOptContainer();
                }

            }
            else if (m_nEventType == 1002)
            {
                // Direction codes map to command types: 1002 to 20, 1003 to 21, 1000 to 22 and
                // 1001 to 23. The value sent comes from GetPtzValue for the device series.
                int ncmdtype = 20;
                int nAct_cmd = ExtendSdk.GetPtzValue(m_strSeries,ncmdtype);

                long nLinkDev  = mJnisdk_.Jni_IsConnectTurnOrDev(m_strIpPort);
                mJnisdk_.Jni_Dev_ActiveCmd(nLinkDev,m_strDevId,ncmdtype,nAct_cmd);

            }
            else if ( m_nEventType == 1003)
            {
                int ncmdtype = 21;
                int nAct_cmd = ExtendSdk.GetPtzValue(m_strSeries,ncmdtype);

                long nLinkDev  = mJnisdk_.Jni_IsConnectTurnOrDev(m_strIpPort);
                mJnisdk_.Jni_Dev_ActiveCmd(nLinkDev,m_strDevId,ncmdtype,nAct_cmd);
            }
            else if ( m_nEventType == 1000)
            {
                int ncmdtype = 22;
                int nAct_cmd = ExtendSdk.GetPtzValue(m_strSeries,ncmdtype);

                long nLinkDev  = mJnisdk_.Jni_IsConnectTurnOrDev(m_strIpPort);
                mJnisdk_.Jni_Dev_ActiveCmd(nLinkDev,m_strDevId,ncmdtype,nAct_cmd);
            }
            else if ( m_nEventType == 1001)
            {
                int ncmdtype = 23;
                int nAct_cmd = ExtendSdk.GetPtzValue(m_strSeries,ncmdtype);
                long nLinkDev  = mJnisdk_.Jni_IsConnectTurnOrDev(m_strIpPort);
                mJnisdk_.Jni_Dev_ActiveCmd(nLinkDev,m_strDevId,ncmdtype,nAct_cmd);
            }
            else if ( m_nEventType == 1010)
            {
                // Lens codes send fixed command types with the value 100: 1010 sends 4, 1011 sends
                // 5, 1012 sends 3 and 1013 sends 2.
                long nLinkDev  = mJnisdk_.Jni_IsConnectTurnOrDev(m_strIpPort);
                mJnisdk_.Jni_Dev_ActiveCmd(nLinkDev,m_strDevId,4,100);
            }
            else if ( m_nEventType == 1011)
            {
                long nLinkDev  = mJnisdk_.Jni_IsConnectTurnOrDev(m_strIpPort);
                mJnisdk_.Jni_Dev_ActiveCmd(nLinkDev,m_strDevId,5,100);

            }
            else if ( m_nEventType == 1012)
            {
                long nLinkDev  = mJnisdk_.Jni_IsConnectTurnOrDev(m_strIpPort);
                mJnisdk_.Jni_Dev_ActiveCmd(nLinkDev,m_strDevId,3,100);
            }
            else if ( m_nEventType == 1013)
            {
                long nLinkDev  = mJnisdk_.Jni_IsConnectTurnOrDev(m_strIpPort);
                mJnisdk_.Jni_Dev_ActiveCmd(nLinkDev,m_strDevId,2,100);
            }
        }

    }
    /**
     * Gives direction buttons pressed feedback by swapping the rocker background on touch-down and
     * restoring it on touch-up. The type codes are the same as BtnOnClickListener's direction
     * codes.
     */
    class  PtzBtnTouchListener implements  View.OnTouchListener
    {

        int m_nPtzType = 0;
        public  PtzBtnTouchListener(int nType)
        {
            m_nPtzType = nType;

        }
        @Override
        public boolean onTouch(View v, MotionEvent event)
        {

            //1抬起,0按下
            if (event.getAction() == MotionEvent.ACTION_UP)
            {
                m_LLay_PTZ.setBackgroundResource(R.mipmap.yuntai_rocker_bg);

            } else if (event.getAction() == MotionEvent.ACTION_DOWN) {

                if (m_nPtzType == 1002)
                    m_LLay_PTZ.setBackgroundResource(R.mipmap.yuntai_rocker_bg_top);
                if (m_nPtzType == 1003)
                    m_LLay_PTZ.setBackgroundResource(R.mipmap.yuntai_rocker_bg_under);
                if (m_nPtzType == 1000)
                    m_LLay_PTZ.setBackgroundResource(R.mipmap.yuntai_rocker_bg_left);
                if (m_nPtzType == 1001)
                    m_LLay_PTZ.setBackgroundResource(R.mipmap.yuntai_rocker_bg_right);



            }
            //告诉系统不处理，还是派发
            return false;
        }
    }

}
