/*
 * Shows one device's live video over an RTC session and gives the user controls for that device.
 * onCreate reads the device address, id and series from the intent and builds the views, and
 * OnReqDevWebRtcInfo opens the session on a background thread with this activity as the frame
 * listener. Decoded frames arrive in OnFrameData off the UI thread, are converted to RGB and
 * drawn, and reach other views only through messages posted to UiMessagehandler_. Clicks go
 * through BtnOnClickListener, keyed by an event code, to send pan/tilt, zoom, audio, talk,
 * recording, quality and GPIO commands through MiniNet2 and ExtendSdk. Two volatile flags decide
 * who closes the session: onDestroy when no open is in progress, otherwise the opening thread.
 */
package com.garnevex.xxwulian.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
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
import androidx.recyclerview.widget.LinearLayoutManager;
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
import com.garnevex.xxwulian.ui.model.DevInfoModel;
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

public class WebP2pRtcActivity extends BaseActivity implements IRtcIceLis, IUIMessage {

    /**
     * Called for messages that AppData passes to listeners added with AddIUiMessLis, which
     * onCreate does and onDestroy undoes. message.obj is a JSONObject in every handled case. Code
     * 326 adds an alarm to the list and returns false. Codes 303 and 302 switch the talk or sound
     * icon to its active image only when "status" is 200, and return true. Code 301 returns true
     * with no action. Any other code returns false.
     */
    @Override
    public boolean OnUIMessage(Message message) {
        if (message.what == 326) {
            JSONObject jAMsg = (JSONObject) message.obj;
            AlarmMsg alarmMsg = new AlarmMsg();

            String stMsg = jAMsg.getString("msg");
            alarmMsg.DevId = jAMsg.getString("DevId");
            alarmMsg.Id = -1;

            // Integer.parseInt throws NumberFormatException when a field is missing or not
            // numeric, and that exception leaves this handler before the alarm is added.
            alarmMsg.AlarmId = Integer.parseInt(jAMsg.getString("AlaId"));
            alarmMsg.AlarmIndex = Integer.parseInt(jAMsg.getString("AlaIndex"));
            alarmMsg.AlarmType = Integer.parseInt(jAMsg.getString("AlaType"));
            alarmMsg.OccurTime = jAMsg.getString("UTime");
            // UTime is kept both as text and as a number, but onBindView rebuilds OccurTime from
            // OccurUnix each time the row is drawn.
            alarmMsg.OccurUnix = Integer.parseInt(jAMsg.getString("UTime"));
            alarmMsg.Value = jAMsg.getString("Value");

            alarmMsg.Handle = 0;


            // Inserting at index 0 puts the newest alarm at the top. The list is shared by
            // reference with DevMsgAdapter, so notifyDataSetChanged is enough to redraw it.
            DevMsgDatas.add(0, alarmMsg);
            DevMsgAdapter.notifyDataSetChanged();
            return false;
        } else if (message.what == 303) {
            JSONObject jDevData = (JSONObject) message.obj;

            int nRet = jDevData.getIntValue("status");
            // Any status other than 200 leaves the icon unchanged, but the message still counts as
            // handled.
            if (nRet == 200) {
                JSONObject jVoice = jDevData.getJSONObject("data");
                long unRtpSsrc = jVoice.getLong("ssrc");
                m_BtnLiveVoice.setImageResource(R.mipmap.live_list_btn_voice_pre);
                mJnisdk_.Jni_GetDevAudioEnType(m_strSeries);
            }
            return true;
        } else if (message.what == 302)
        {
            JSONObject jDevData = (JSONObject) message.obj;
            int nRet = jDevData.getIntValue("status");
            if (nRet == 200)
            {
                m_BtnDevAudio.setImageResource(R.mipmap.live_list_btn_sound_pre);
                m_BtnDevAudio.setTag("AudioPlay");
            }
            return true;
        } else if (message.what == 301) {
            return true;
        }
        return false;
    }

    /**
     * One listener class serves every button. The event code fixed at construction picks the
     * branch: 3000/3001 switch tabs, 1000–1003 pan and tilt, 1010–1013 zoom and focus, 2000
     * snapshot, 2001 device sound, 2002 talk, 2003 recording, 2101 quality dialog and 2102 full
     * screen.
     */
    class BtnOnClickListener implements View.OnClickListener {
        int m_nEventType;

        public BtnOnClickListener(int nEventType) {
            m_nEventType = nEventType;

        }

        @Override
        public void onClick(final View v) {
            // The two tabs show one panel, hide the other, and swap backgrounds so that the
            // selected tab is white.
            if (m_nEventType == 3000) {

                RL_PtzCtc.setVisibility(View.VISIBLE);
                RL_MsgCtx.setVisibility(View.GONE);
                LL_Ctx.setBackgroundResource(R.mipmap.live_ptz_img_1);
                Tab1_Ptz.setBackgroundResource(R.color.white);
                Tab2_Msg.setBackgroundResource(R.color.common_tabbk);

                return;
            } else if (m_nEventType == 3001) {

                RL_PtzCtc.setVisibility(View.GONE);
                RL_MsgCtx.setVisibility(View.VISIBLE);
                LL_Ctx.setBackgroundResource(R.mipmap.live_ptz_img_2);
                Tab1_Ptz.setBackgroundResource(R.color.common_tabbk);
                Tab2_Msg.setBackgroundResource(R.color.white);

                return;
            } else if ((m_nEventType == 1002 || m_nEventType == 1003 || m_nEventType == 1000 || m_nEventType == 1001) && ExtendSdk.isSupPtzCtl(m_strSeries) == false) {
                Toast.makeText(v.getContext(), "此设备不支持云台控制", Toast.LENGTH_LONG).show();
                return;
            } else if ((m_nEventType == 1010 || m_nEventType == 1011 || m_nEventType == 1012 || m_nEventType == 1013) && ExtendSdk.isSupAf(m_strSeries) == false) {
                Toast.makeText(v.getContext(), "此设备不支持变焦", Toast.LENGTH_LONG).show();
                return;
            } else if (m_nEventType == 2000) {
                // This only raises a flag. The next OnFrameData copies that frame and posts
                // SaveJpeg, and OnSaveJpg later restores the normal icon.
                m_nSnapshoot = 1;
                m_BtnScreenshot.setImageResource(R.mipmap.live_list_btn_screenshot_pre);
            } else if (m_nEventType == 2001) {
                Log.d("tag", "nDev_Audio ");
                // Throughout this class a handle below 100 is treated as "not connected".
                long lPtrNetConnect = mJnisdk_.Jni_IsConnectTurnOrDev(m_strIpPort);
                int nEnType = mJnisdk_.Jni_GetDevAudioEnType(m_strSeries);

                // An encoding type of 0 ends the click with a no-audio toast, both when starting
                // and when stopping.
                if (nEnType == 0) {
                    Toast.makeText(v.getContext(), R.string.dev_Nonsupport_Audio, Toast.LENGTH_LONG).show();
                    return;
                }
                if (m_HasPlayDevAudio == 0) {
                    if (lPtrNetConnect < 100) {
                        Log.d("tag", "connected err " + m_strIpPort);
                        return;
                    }

                    // The flag is set before the thread starts, so a second tap during setup takes
                    // the stop branch instead of starting twice.
                    m_HasPlayDevAudio = 1;
                    IsNeedPreVoice(v.getContext());

                    new Thread("OpenRtc") {
                        @Override
                        public void run() {
                            // The flag is checked again before and after the blocking native load.
                            // A stop tap during setup then keeps PcmPlayManager from starting
                            // playback afterwards.
                            if (m_HasPlayDevAudio == 0)
                                return;
                            long lPtrNetConnect = mJnisdk_.Jni_IsConnectTurnOrDev(m_strIpPort);
                            MiniNet2 jnisdk = new MiniNet2();
                            jnisdk.Jni_RtcVideoChnLoadAudio(lPtrNetConnect, m_strDevId, m_strDevIdKey, 1, nEnType);
                            if (m_HasPlayDevAudio == 0)
                                return;
                            PcmPlayManager.getInstance().startPlay();
                        }
                    }.start();

                    m_BtnDevAudio.setImageResource(R.mipmap.live_list_btn_sound_pre);
                } else {
                    if (m_HasPlayDevAudio == 1) {
                        m_HasPlayDevAudio = 0;

                        PcmPlayManager.getInstance().stopPlay();
                        m_BtnDevAudio.setImageResource(R.mipmap.live_list_btn_sound);
                        //显示关闭
                    }
                }
            } else if (m_nEventType == 2002) {

                // Talk toggle: m_nReqDevVoice is 0 when off and 1 when on.
                int nEnType = mJnisdk_.Jni_GetDevAudioEnType(m_strSeries);

                if (nEnType == 0) {
                    Toast.makeText(v.getContext(), R.string.dev_Nonsupport_Audio, Toast.LENGTH_LONG).show();
                    return;
                }
                if (m_nReqDevVoice == 0) {
                    m_nReqDevVoice = 1;
                    // The wait dialog appears only if device sound is already playing, because
                    // IsNeedPreVoice needs both flags at 1.
                    IsNeedPreVoice(v.getContext());

                    new Thread("OpenRtc") {
                        @Override
                        public void run() {
                            long lPtrNetConnect = mJnisdk_.Jni_IsConnectTurnOrDev(m_strIpPort);
                            MiniNet2 jnisdk = new MiniNet2();
                            // The send channel to the device is opened first, and microphone
                            // capture through PcmRecordManager starts after that on the same
                            // thread.
                            jnisdk.Jni_RtcSendAudioToDevByVideoChn(lPtrNetConnect, m_strDevId, m_strDevIdKey, nEnType);

                            PcmRecordManager.getInstance().startRecording();
                        }
                    }.start();

                    m_BtnLiveVoice.setImageResource(R.mipmap.live_list_btn_voice_pre);
                } else if (m_nReqDevVoice == 1) {
                    m_nReqDevVoice = 0;
                    m_BtnLiveVoice.setImageResource(R.mipmap.live_list_btn_voice_bg);
                    PcmRecordManager.getInstance().stopRecording();
                } else {
                    m_BtnLiveVoice.setImageResource(R.mipmap.live_list_btn_voice_bg);
                }
            } //录像
            else if (m_nEventType == 2003) {
                // A non-zero m_nfMp4Obj means a recording is running. Stopping first turns off the
                // pre-decode frame callback and then lets OnCloseRecord delete the object and zero
                // the handle.
                if (m_nfMp4Obj != 0) {
                    mJnisdk_.Jni_RtcPreDeFrameCallEnable(m_strDevIdKey, 0);
                    OnCloseRecord();
                    m_BtnRecordVideo.setImageResource(R.mipmap.live_list_btn_video);
                } else {
                    m_BtnRecordVideo.setImageResource(R.mipmap.live_list_btn_video_pre);
                    // The file name depends only on the device id, for example DevId "A1" gives
                    // "A1.mp4" under the RecordVideo base path, so each new recording of a device
                    // uses the same name.
                    String AviPath = AppData.GetAppData().GetBasePath("RecordVideo") + m_strDevId + ".mp4";
                    m_nfMp4Obj = mJnisdk_.Jni_CreateSavefMp4Obj(AviPath);
                    // The MP4 object exists before the callback is turned on, so OnPreDeFrame has
                    // a target from the first frame it receives.
                    mJnisdk_.Jni_RtcPreDeFrameCallEnable(m_strDevIdKey, 1);
                    mJnisdk_.Jni_GetDevVideoSSrc1(m_strDevId);
                }
            } //质量
            else if (m_nEventType == 2101) {
                // m_nStreamQua stays -1 until the first frame width sets it through nChangePicWh,
                // so no dialog appears before video has arrived.
                if (m_nStreamQua == -1)
                    return;
                String[] items = new String[]{"流畅", "高清", "HD"};
                showDialog(items);
            } else if (m_nEventType == 2102) {
                // Toggles by the requested orientation. Entering full screen sets the fullscreen
                // flag, switches to landscape and hides the controls. Leaving clears the flags,
                // switches to portrait and restores the controls at their saved height.
                if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    // onCreate asks for the stream only while m_nReqRtc is 0.
                    m_nReqRtc = 1;
                    OnHideOptContainer();
                } else {
                    WindowManager.LayoutParams attrs = getWindow().getAttributes();
                    attrs.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
                    getWindow().setAttributes(attrs);
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    OnShowOptContainer();
                }
            } else if (m_nEventType == 1002)//上
            {
                // The flag comes from ExtendSdk for this series and direction, and the connection
                // handle is looked up again on every click.
                int nflag = ExtendSdk.GetPtzValue(m_strSeries, 20);//20上 21下 22左 23右
                long lPtrNetConnect = mJnisdk_.Jni_IsConnectTurnOrDev(m_strIpPort);
                mJnisdk_.Jni_Dev_ActiveCmd(lPtrNetConnect, m_strDevId, 20, nflag);
            } else if (m_nEventType == 1003)//下
            {
                int nflag = ExtendSdk.GetPtzValue(m_strSeries, 21);//20上 21下 22左 23右
                long lPtrNetConnect = mJnisdk_.Jni_IsConnectTurnOrDev(m_strIpPort);
                mJnisdk_.Jni_Dev_ActiveCmd(lPtrNetConnect, m_strDevId, 21, nflag);

            } else if (m_nEventType == 1000)//左
            {

                int nflag = ExtendSdk.GetPtzValue(m_strSeries, 22);//20上 21下 22左 23右
                long lPtrNetConnect = mJnisdk_.Jni_IsConnectTurnOrDev(m_strIpPort);
                mJnisdk_.Jni_Dev_ActiveCmd(lPtrNetConnect, m_strDevId, 22, nflag);
            } else if (m_nEventType == 1001)//右
            {
                int nflag = ExtendSdk.GetPtzValue(m_strSeries, 23);//20上 21下 22左 23右
                long lPtrNetConnect = mJnisdk_.Jni_IsConnectTurnOrDev(m_strIpPort);
                mJnisdk_.Jni_Dev_ActiveCmd(lPtrNetConnect, m_strDevId, 23, nflag);
            } else if (m_nEventType == 1010) { //变焦加
                long lPtrNetConnect = mJnisdk_.Jni_IsConnectTurnOrDev(m_strIpPort);
                // Zoom and focus send command codes 4, 5, 3 and 2, each with the fixed value 100.
                mJnisdk_.Jni_Dev_ActiveCmd(lPtrNetConnect, m_strDevId, 4, 100);
            } else if (m_nEventType == 1011) //变焦减
            {
                long lPtrNetConnect = mJnisdk_.Jni_IsConnectTurnOrDev(m_strIpPort);
                mJnisdk_.Jni_Dev_ActiveCmd(lPtrNetConnect, m_strDevId, 5, 100);
            } else if (m_nEventType == 1012) //焦距加
            {
                long lPtrNetConnect = mJnisdk_.Jni_IsConnectTurnOrDev(m_strIpPort);
                mJnisdk_.Jni_Dev_ActiveCmd(lPtrNetConnect, m_strDevId, 3, 100);
            } else if (m_nEventType == 1013) //焦距减
            {
                long lPtrNetConnect = mJnisdk_.Jni_IsConnectTurnOrDev(m_strIpPort);
                mJnisdk_.Jni_Dev_ActiveCmd(lPtrNetConnect, m_strDevId, 2, 100);
            }
        }
    }

    class VideoStreamYuv {
        public byte[] mY;
        public byte[] mU;
        public byte[] mV;
    }

    /**
     * Highlights the pressed side of the joystick background on ACTION_DOWN and restores the plain
     * background on ACTION_UP. Returning false leaves the event to the view, so the same button's
     * BtnOnClickListener still sends the move command on click.
     */
    class PtzBtnTouchListener implements View.OnTouchListener {
        int m_nPtzType;

        public PtzBtnTouchListener(int nPtzType) {
            m_nPtzType = nPtzType;
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                m_LLay_PTZ.setBackgroundResource(R.mipmap.yuntai_rocker_bg);
            } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                if (m_nPtzType == 1002)//上
                {
                    m_LLay_PTZ.setBackgroundResource(R.mipmap.yuntai_rocker_bg_top);
                }
                if (m_nPtzType == 1003)//下
                {
                    m_LLay_PTZ.setBackgroundResource(R.mipmap.yuntai_rocker_bg_under);
                }
                if (m_nPtzType == 1000)//左
                {
                    m_LLay_PTZ.setBackgroundResource(R.mipmap.yuntai_rocker_bg_left);
                }
                if (m_nPtzType == 1001)//右
                {
                    m_LLay_PTZ.setBackgroundResource(R.mipmap.yuntai_rocker_bg_right);
                }
            }
            return false;
        }
    }

    /**
     * These are the message codes handled by UiMessagehandler_. Background callbacks post them
     * there instead of touching views directly.
     */
    static int HideWait = 1;
    static int SaveJpeg = 2;
    static int nChangePicWh = 3;
    static int nOpenRtc = 5;
    ImageView m_nImagevWait = null;
    LinearLayout ll_Wait = null;

    Button m_PtzBtnTop;
    Button m_PtzBtnDown;
    Button m_PtzBtnLeft;
    Button m_PtzBtnRight;
    LinearLayout m_LLay_PTZ;
    RelativeLayout m_RL_Zoom;
    RelativeLayout m_RL_AFFocus;
    ImageButton m_ImgBtn_AfAdd;
    ImageButton m_ImgBtn_AfSub;
    ImageButton m_ImgBtn_ZoomAdd;
    ImageButton m_ImgBtn_ZoomSub;
    ImageButton m_BtnDevAudio;
    ImageButton m_BtnLiveVoice;
    ImageView m_BtnScreenshot;
    ImageButton m_BtnRecordVideo;
    ImageButton m_BtnStreamQua;
    ImageButton m_BtnFullMax;
    TextView m_TxtP2ptip;

    RelativeLayout Tab1_Ptz;//云台控制
    RelativeLayout Tab2_Msg;//报警信息
    RelativeLayout RL_PtzCtc;
    RelativeLayout RL_MsgCtx;
    LinearLayout LL_Ctx;

    RecyclerView DevMsgList;
    RecyclerView.Adapter DevMsgAdapter;
    /**
     * The same list object is handed to the adapter in onCreate. Items are added at the front in
     * OnUIMessage.
     */
    List<AlarmMsg> DevMsgDatas = new ArrayList<AlarmMsg>();
    /**
     * -1 means unknown. Otherwise it is 0, 1 or 2, taken from the latest frame width, using the
     * same numbering as the quality dialog items.
     */
    int m_nStreamQua = -1;
    static int G_nAudioRateHz = 16000;
    static int G_nAudioChn = 1;

    /**
     * Set to 1 while the opening thread runs. onDestroy does not close the session while it is 1
     * and leaves the close to that thread.
     */
    volatile int m_nOpenRtcIng = 0;
    /**
     * Set to 1 at the start of onDestroy. OnFrameData and the opening thread read it from other
     * threads, so it is volatile.
     */
    volatile int m_nRtcUiDes = 0;
    MiniNet2 mJnisdk_ = null;
    WebP2pRtcActivity m_RtcActivity;
    OpenRtcOutInfo mOutInfo_ = null;

    VideoSurface mVideoSurface_ = null;


    /**
     * Session key of the form DevId + "|1", for example "A1|1". It is used for open, close, speed
     * and frame-callback calls.
     */
    String m_strDevIdKey = null;
    private PopupWindow mQualityPopupWindow;

    String m_strIpPort;
    String m_strDevId;
    String m_strSeries;
    /**
     * Shared RGB24 target that every frame is converted into. It is allocated once in onCreate.
     */
    byte[] mVideoPicOut_ = null;
    int m_nP2pType = 0;
    /**
     * 1 until the first frame arrives, which hides the wait animation and starts the speed
     * display.
     */
    int m_nWaitVideo = 1;
    static String tag = "P2pRtcAc";
    int m_nDialogueId;
    int m_nSnapshoot = 0;
    int m_nReqDevVoice = 0;
    /**
     * Native MP4 writer handle. 0 means no recording is running.
     */
    int m_nfMp4Obj = 0;
    /**
     * Width of the last frame. A change posts nChangePicWh.
     */
    int m_nlstWidth = 0;
    int m_HasPlayDevAudio = 0;
    int m_HasSendAudioToDev = 0;
    int m_nIsLocalDev = 0;

    private Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_local_video);

        // Keeps the screen on while this activity is in front.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        AppData mAppData = AppData.GetAppData();
        setToolbar();
        int uiOptions = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        getWindow().getDecorView().setSystemUiVisibility(uiOptions);

        Display display = getWindowManager().getDefaultDisplay();
        int width = display.getWidth();
        int height = display.getHeight();

        // Sizes the video box to 16:9 from the display width, for example 1080 * 9 / 16 = 607.
        height = (width * 9) / 16;
        RelativeLayout pLayout = findViewById(R.id.VideoContainer);

        LinearLayout.LayoutParams lParam = (LinearLayout.LayoutParams) pLayout.getLayoutParams();
        lParam.height = height;
        pLayout.setLayoutParams(lParam);
        try {
            // 15,600,000 bytes hold 5,200,000 RGB24 pixels, for example 6,220,800 bytes for
            // 1920x1080. If the allocation fails, the activity finishes before any listener,
            // session or timer is set up.
            mVideoPicOut_ = new byte[15600000];
        } catch (OutOfMemoryError e) {
            finish();
            return;
        }
        mJnisdk_ = new MiniNet2();

        Intent intent = getIntent();
        m_strIpPort = intent.getStringExtra("IpPort");
        m_strDevId = intent.getStringExtra("DevId");
        m_strSeries = intent.getStringExtra("Series");
        name = intent.getStringExtra("name");
        m_nIsLocalDev = intent.getIntExtra("IsLocalDev", 0);
        Log.i("wlb", "m_strIpPort ---> "+m_strIpPort);
        Log.i("wlb", "m_strDevId ---> "+m_strDevId);
        Log.i("wlb", "m_strSeries ---> "+m_strSeries);
        Log.i("wlb", "name ---> "+name);
        // The second argument is 0 for a local device and 1 otherwise.
        DevInfoModel devinfo = AppData.GetAppData().GetDevInfo(m_strDevId, m_nIsLocalDev == 1 ? 0 : 1);
        mVideoSurface_ = findViewById(R.id.VideoSurface);

        m_nImagevWait = findViewById(R.id.iv_Wait);
        ll_Wait = findViewById(R.id.ll_Wait);
        m_PtzBtnTop = findViewById(R.id.Ptz_BtnTop);
        m_PtzBtnDown = findViewById(R.id.Ptz_BtnBottom);
        m_PtzBtnLeft = findViewById(R.id.Ptz_BtnLeft);
        m_PtzBtnRight = findViewById(R.id.Ptz_BtnRight);
        m_LLay_PTZ = findViewById(R.id.LLay_PTZ);
        m_RL_Zoom = findViewById(R.id.RL_Zoom);
        m_RL_AFFocus = findViewById(R.id.RL_AFFocus);
        m_ImgBtn_AfAdd = findViewById(R.id.ImgBtn_AfAdd);
        m_ImgBtn_AfSub = findViewById(R.id.ImgBtn_AfSub);
        m_ImgBtn_ZoomAdd = findViewById(R.id.ImgBtn_ZoomAdd);
        m_ImgBtn_ZoomSub = findViewById(R.id.ImgBtn_ZoomSub);

        Tab1_Ptz = findViewById(R.id.Tab1_Ptz);
        Tab2_Msg = findViewById(R.id.Tab2_Msg);

        Tab1_Ptz.setOnClickListener(new BtnOnClickListener(3000));
        Tab2_Msg.setOnClickListener(new BtnOnClickListener(3001));
        RL_PtzCtc = findViewById(R.id.RL_PtzCtc);
        RL_MsgCtx = findViewById(R.id.RL_MsgCtx);
        LL_Ctx = findViewById(R.id.LL_Ctx);


        DevMsgList = findViewById(R.id.devmsglist);

        DevMsgList.setLayoutManager(new LinearLayoutManager(this));
        DevMsgAdapter = new CommentAdapter.Builder()
                .setDatas(DevMsgDatas)
                .setLayoutId(R.layout.item_msg)
                .bindView(new CommentAdapter.BindView() {

                    @Override
                    public void onBindView(CommentAdapter.MyViewHolder viewHolder, Object obj) {

                        AlarmMsg devmsg = (AlarmMsg) obj;

                        TextView strTip = viewHolder.itemView.findViewById(R.id.strTip);
                        strTip.setText("区域ID:" + devmsg.AlarmId);

                        TextView strdate = viewHolder.itemView.findViewById(R.id.strdate);
                        // OccurTime is rebuilt from OccurUnix on every bind. Characters 0–9 are
                        // shown as the date and everything from index 11 as the time, so a string
                        // shorter than 11 characters would make substring throw.
                        devmsg.OccurTime = ExtendSdk.GetUtcString(devmsg.OccurUnix);
                        strdate.setText(devmsg.OccurTime.substring(0, 10));


                        TextView strTime = viewHolder.itemView.findViewById(R.id.strTime);
                        strTime.setText(devmsg.OccurTime.substring(11));
                        TextView strAlarmType = viewHolder.itemView.findViewById(R.id.strAlarmType);
                        strAlarmType.setText(ExtendSdk.GetMsgTypeString(devmsg.AlarmId));

                        TextView btnEdit = viewHolder.itemView.findViewById(R.id.btnEdit);
                        // The tag carries the row's AlarmMsg, so the click handler reads the alarm
                        // from the view that was clicked and not from a captured variable.
                        btnEdit.setTag(devmsg);
                        btnEdit.setBackgroundColor( ContextCompat.getColor(WebP2pRtcActivity.this,R.color.greeco));
                        btnEdit.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                AlarmMsg alarmMsg = (AlarmMsg) v.getTag();
                                AlarmMsgDialog alarmMsgDialog = new AlarmMsgDialog(v.getContext());
                                alarmMsgDialog.mstrDevId = alarmMsg.DevId;
                                alarmMsgDialog.m_nMsgId = alarmMsg.AlarmId;
                                alarmMsgDialog.m_nOccurUnix = alarmMsg.OccurUnix;
                                alarmMsgDialog.m_strOccurTime = alarmMsg.OccurTime;
                                alarmMsgDialog.show();
                            }
                        });

                    }
                })
                .create();
        DevMsgList.setAdapter(DevMsgAdapter);

        // When GetAf() is 0, the zoom buttons get plain icons greyed by a zero-saturation filter
        // and no click listener, and the focus row is hidden. Otherwise all four zoom and focus
        // buttons get their command listeners.
        if (devinfo.GetAf() == 0) {
            m_ImgBtn_ZoomAdd.setBackground(null);
            m_ImgBtn_ZoomSub.setBackground(null);
            m_ImgBtn_ZoomAdd.setImageResource(R.mipmap.add_group);
            m_ImgBtn_ZoomSub.setImageResource(R.mipmap.sub_group);
            m_RL_AFFocus.setVisibility(View.GONE);
            ColorMatrix cm = new ColorMatrix();
            cm.setSaturation(0);
            ColorMatrixColorFilter colorMatrixColorFilter = new ColorMatrixColorFilter(cm);
            m_ImgBtn_ZoomSub.setColorFilter(colorMatrixColorFilter);
            m_ImgBtn_ZoomAdd.setColorFilter(colorMatrixColorFilter);
        } else {
            m_ImgBtn_ZoomAdd.setOnClickListener(new BtnOnClickListener(1010));
            m_ImgBtn_ZoomSub.setOnClickListener(new BtnOnClickListener(1011));
            m_ImgBtn_AfAdd.setOnClickListener(new BtnOnClickListener(1012));
            m_ImgBtn_AfSub.setOnClickListener(new BtnOnClickListener(1013));
        }
        m_BtnDevAudio = findViewById(R.id.BtnDevAudio);
        m_BtnLiveVoice = findViewById(R.id.BtnLiveVoice);
        m_BtnScreenshot = findViewById(R.id.BtnScreenshot);
        m_BtnRecordVideo = findViewById(R.id.BtnRecordVideo);
        m_BtnStreamQua = findViewById(R.id.BtnStreamQua);
        m_BtnFullMax = findViewById(R.id.BtnFullMax);





        // The wait image's drawable must be an AnimationDrawable or this cast throws. The
        // animation runs until the HideWait message stops it.
        AnimationDrawable animationDrawable = (AnimationDrawable) m_nImagevWait.getDrawable();
        //  开始动画
        animationDrawable.start();

        // Kept so that the anonymous opening thread can pass this activity to the native open call
        // as its frame listener.
        m_RtcActivity = this;
        m_strDevIdKey = m_strDevId + "|" + 1;
        m_TxtP2ptip = findViewById(R.id.txt_p2ptip);



        mAppData.AddIUiMessLis(this);
        // Each direction button gets two listeners: a touch listener for the highlight and a click
        // listener for the command.
        m_PtzBtnTop.setOnTouchListener(new PtzBtnTouchListener(1002));
        m_PtzBtnTop.setOnClickListener(new BtnOnClickListener(1002));

        m_PtzBtnDown.setOnTouchListener(new PtzBtnTouchListener(1003));
        m_PtzBtnDown.setOnClickListener(new BtnOnClickListener((1003)));


        m_PtzBtnLeft.setOnTouchListener(new PtzBtnTouchListener(1000));
        m_PtzBtnLeft.setOnClickListener(new BtnOnClickListener(1000));

        m_PtzBtnRight.setOnTouchListener(new PtzBtnTouchListener(1001));
        m_PtzBtnRight.setOnClickListener(new BtnOnClickListener(1001));


        m_BtnScreenshot.setOnClickListener(new BtnOnClickListener(2000));
        m_BtnDevAudio.setOnClickListener(new BtnOnClickListener(2001));
        m_BtnLiveVoice.setOnClickListener(new BtnOnClickListener(2002));
        m_BtnRecordVideo.setOnClickListener(new BtnOnClickListener(2003));
        // The quality button opens the popup. The popup sends its choice directly rather than
        // going through code 2101.
        m_BtnStreamQua.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openQualityPopupWindow(m_BtnStreamQua);
            }
        });
        m_BtnFullMax.setOnClickListener(new BtnOnClickListener(2102));




        if (m_nReqRtc == 0)
            OnReqDevWebRtcInfo();

        // The speed display first runs after 2 seconds and then reschedules itself every second.
        Timehandler.postDelayed(runnable, 2000);

        btnTouch();
    }

    /**
     * The four image views act as momentary switches. ACTION_DOWN swaps the image and sends
     * SetKeyGpioSwitch with value 1 for codes 510–513, and ACTION_UP sends 0 and restores the
     * image. Returning true consumes each gesture, and the connection handle is looked up again on
     * every event.
     */
    private void btnTouch(){
        ImageView up = findViewById(R.id.up);
        up.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()){
                    case MotionEvent.ACTION_DOWN://按下
                        Log.i("wlb", "ACTION_DOWN");
                        up.setImageResource(R.drawable.up);
                        ExtendSdk.SetKeyGpioSwitch(mJnisdk_.Jni_IsConnectTurnOrDev(m_strIpPort), m_strDevId, 510, 1, 0);
                        break;
                    case MotionEvent.ACTION_UP://抬起
                        Log.i("wlb", "ACTION_UP");
                        up.setImageResource(R.drawable.up2);
                        ExtendSdk.SetKeyGpioSwitch(mJnisdk_.Jni_IsConnectTurnOrDev(m_strIpPort), m_strDevId, 510, 0, 0);
                        break;
                }
                return true;
            }
        });

        ImageView down = findViewById(R.id.down);
        down.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()){
                    case MotionEvent.ACTION_DOWN://按下
                        Log.i("wlb", "ACTION_DOWN2");
                        down.setImageResource(R.drawable.down);
                        ExtendSdk.SetKeyGpioSwitch(mJnisdk_.Jni_IsConnectTurnOrDev(m_strIpPort), m_strDevId, 511, 1, 0);
                        break;
                    case MotionEvent.ACTION_UP://抬起
                        Log.i("wlb", "ACTION_UP2");
                        down.setImageResource(R.drawable.down2);
                        ExtendSdk.SetKeyGpioSwitch(mJnisdk_.Jni_IsConnectTurnOrDev(m_strIpPort), m_strDevId, 511, 0, 0);
                        break;
                }
                return true;
            }
        });

        ImageView pause = findViewById(R.id.pause);
        pause.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()){
                    case MotionEvent.ACTION_DOWN://按下
                        Log.i("wlb", "ACTION_DOWN3");
                        pause.setImageResource(R.drawable.pause);
                        ExtendSdk.SetKeyGpioSwitch(mJnisdk_.Jni_IsConnectTurnOrDev(m_strIpPort), m_strDevId, 512, 1, 0);
                        break;
                    case MotionEvent.ACTION_UP://抬起
                        Log.i("wlb", "ACTION_UP3");
                        pause.setImageResource(R.drawable.pause2);
                        ExtendSdk.SetKeyGpioSwitch(mJnisdk_.Jni_IsConnectTurnOrDev(m_strIpPort), m_strDevId, 512, 0, 0);
                        break;
                }
                return true;
            }
        });

        ImageView lock = findViewById(R.id.lock);
        lock.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()){
                    case MotionEvent.ACTION_DOWN://按下
                        Log.i("wlb", "ACTION_DOWN4");
                        lock.setImageResource(R.drawable.lock);
                        ExtendSdk.SetKeyGpioSwitch(mJnisdk_.Jni_IsConnectTurnOrDev(m_strIpPort), m_strDevId, 513, 1, 0);
                        break;
                    case MotionEvent.ACTION_UP://抬起
                        Log.i("wlb", "ACTION_UP4");
                        lock.setImageResource(R.drawable.lock2);
                        ExtendSdk.SetKeyGpioSwitch(mJnisdk_.Jni_IsConnectTurnOrDev(m_strIpPort), m_strDevId, 513, 0, 0);
                        break;
                }
                return true;
            }
        });
    }

    /**
     * 打开清晰度的popupWindow
     */
    private void openQualityPopupWindow(View anchorView) {
        // 清晰度选择框的view
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Each button dismisses the popup and sends quality 2, 1 or 0 straight to
        // ExtendSdk.SetVideoQuali. It does not check m_nStreamQua or the connection the way
        // showDialog does.
        View view = inflater.inflate(R.layout.realplay_quality_items, new LinearLayout(this));
        // 高清
        Button hdQualityBtn = view.findViewById(R.id.hd);
        hdQualityBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mQualityPopupWindow.dismiss();
                ExtendSdk.SetVideoQuali(mJnisdk_.Jni_IsConnectTurnOrDev(m_strIpPort), m_strDevId, 2);
            }
        });
        // 超清
        Button superQuality = view.findViewById(R.id.gaoqing);
        superQuality.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mQualityPopupWindow.dismiss();
                ExtendSdk.SetVideoQuali(mJnisdk_.Jni_IsConnectTurnOrDev(m_strIpPort), m_strDevId, 1);
            }
        });
        // 流畅
        Button fluentQualityBtn = view.findViewById(R.id.liuchang);
        fluentQualityBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mQualityPopupWindow.dismiss();
                ExtendSdk.SetVideoQuali(mJnisdk_.Jni_IsConnectTurnOrDev(m_strIpPort), m_strDevId, 0);
            }
        });

        // The last argument makes the popup focusable.
        mQualityPopupWindow = new PopupWindow(view,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT, true);
        mQualityPopupWindow.setBackgroundDrawable(new BitmapDrawable());
        mQualityPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                if (mQualityPopupWindow != null && !WebP2pRtcActivity.this.isFinishing()) {
                    try {
                        mQualityPopupWindow.dismiss();
                    } catch (Exception e) {
                    }
                }
            }
        });
        try {
            // The content has not been laid out yet, so it is measured with UNSPECIFIED specs to
            // get its natural height before it is shown.
            int widthSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            mQualityPopupWindow.getContentView().measure(widthSpec, heightSpec);// 测量弹出窗口
            int popupHeight =  mQualityPopupWindow.getContentView().getMeasuredHeight();
            // showAsDropDown places the popup below its anchor by default, and this offset moves
            // it up by the anchor height plus its own height. For example, an anchor 120 px high
            // and 80 px wide with a 300 px popup gives y -420 and x -40, putting the popup above
            // the button and shifted left by half the button width.
            int y_off = -(anchorView.getHeight() + popupHeight);
            mQualityPopupWindow.showAsDropDown(anchorView, -(anchorView.getWidth()/2), y_off);
        } catch (Exception e) {
            e.printStackTrace();
            if (mQualityPopupWindow != null && !WebP2pRtcActivity.this.isFinishing()) {
                try {
                    mQualityPopupWindow.dismiss();
                } catch (Exception e2) {
                }
            }
        }
    }

    int m_nVideoCtxHeight = 0;

    /**
     * Saves the video box height before replacing its layout with MATCH_PARENT. OnShowOptContainer
     * restores that saved height, so it only gives the right size after this has run at least
     * once. Without that, m_nVideoCtxHeight is 0 and the box gets zero height.
     */
    public void OnHideOptContainer() {
        LinearLayout OptContainer = findViewById(R.id.OptContainer);

        OptContainer.setVisibility(View.GONE);
        RelativeLayout OptBar = findViewById(R.id.opt_Bar);
        OptBar.setVisibility(View.GONE);
        RelativeLayout VideoContainer = findViewById(R.id.VideoContainer);
        m_nVideoCtxHeight = VideoContainer.getLayoutParams().height;
        VideoContainer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
    }

    public void OnShowOptContainer() {
        LinearLayout OptContainer = findViewById(R.id.OptContainer);
        OptContainer.setVisibility(View.VISIBLE);
        RelativeLayout OptBar = findViewById(R.id.opt_Bar);
        OptBar.setVisibility(View.VISIBLE);
        RelativeLayout VideoContainer = findViewById(R.id.VideoContainer);
        VideoContainer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, m_nVideoCtxHeight));
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {


        super.onConfigurationChanged(newConfig);
    }
    private String name = "";
    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // name was read from the intent in onCreate, which runs before this.
        Log.i("wlb", "name ---> " + name);
        if (toolbar != null){
            toolbar.setTitle(name);
        }
    }
    private void setToolbar(){
        // The text view in the header acts as the back button.
        TextView back = findViewById(R.id.rtcvideo_scene_back);
        back.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        onBackPressed();
                                    }
                                }
        );
    }


    /**
     * Shows WaitVoiceDlg only when both device sound and talk are on. Each caller sets its own
     * flag first, so the dialog appears when the other feature was already active.
     */
    void IsNeedPreVoice(Context context) {
        if (m_HasPlayDevAudio == 0)
            return;

        if (m_nReqDevVoice == 0)
            return;

        new WaitVoiceDlg(context).show();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }


    /**
     * The item index, which is 0, 1 or 2, is sent as the quality value. It uses the same numbering
     * as m_nStreamQua. For example, at width 1280 m_nStreamQua is 1: picking index 1 returns
     * without sending, and picking 2 sends 2.
     */
    private void showDialog(String[] items) {
        final AlertDialog.Builder builder;

        builder = new AlertDialog.Builder(this);

        builder.setTitle("视频质量");


        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                if (m_nStreamQua == -1)
                    return;

                boolean isChangeStreamQua = false;
                if (which == 0 && m_nStreamQua != which)
                    isChangeStreamQua = true;
                else if (which == 1 && m_nStreamQua != which)
                    isChangeStreamQua = true;
                else if (which == 2 && m_nStreamQua != which)
                    isChangeStreamQua = true;

                if (isChangeStreamQua == false)  //当前已经是该状态就直接退出
                    return;

                // The dialog item is sent only if the connection handle is at least 100. Otherwise
                // the choice is logged and dropped.
                long lPtrNetConnect = mJnisdk_.Jni_IsConnectTurnOrDev(m_strIpPort);
                if (lPtrNetConnect < 100) {
                    Log.d("tag", "connected err " + m_strIpPort);
                    return;
                }
                ExtendSdk.SetVideoQuali(lPtrNetConnect, m_strDevId, which);

            }
        });

        builder.show();
    }

    void OnReqDevWebRtcInfo() {

        Log.d("OnReqDevWebRtcInfo", "OnReqDevWebRtcInfo:" + m_nReqRtc);
        Log.d("OnReqDevWebRtcInfo", "****");
        Log.d("OnReqDevWebRtcInfo", "****");
        // The open runs on its own thread because it blocks for connect retries and the native
        // open.
        new Thread("OpenRtc") {
            @Override
            public void run() {

                m_nOpenRtcIng = 1;
                long lPtrNetConnect = mJnisdk_.Jni_IsConnectTurnOrDev(m_strIpPort);
                // m_strIpPort must look like "host|port". strs[1] is parsed as the port and is
                // used only for reconnecting, while the lookup uses the whole string. A value
                // without "|" or with a non-numeric port throws on this thread.
                String[] strs = m_strIpPort.split("\\|");
                int nTryNum = 0;
                int nPort = Integer.parseInt(strs[1]);
                // Tries at most five connects. nTryNum goes 1 to 5, and the check at 5 breaks.
                // Each try is followed by a 2-second sleep and a new lookup, and the open is
                // attempted afterwards whatever handle results.
                while (lPtrNetConnect < 100) {
                    if (nTryNum > 4)
                        break;
                    nTryNum++;
                    mJnisdk_.Jni_ConnectTurnOrDev(strs[0], nPort);
                    try {
                        Thread.sleep(2000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    lPtrNetConnect = mJnisdk_.Jni_IsConnectTurnOrDev(m_strIpPort);
                }
                MiniNet2 jnisdk = new MiniNet2();
                // Passing m_RtcActivity registers this activity for OnFrameData, OnIceStatus and
                // OnPreDeFrame on this session key. A return of 1 means the open succeeded.
                int nRet = jnisdk.Jni_OpenDevRtcVideo(lPtrNetConnect, m_strDevId, 0, m_strDevIdKey, m_RtcActivity);
                if (nRet != 1) {

                    // If the activity was destroyed during the open, this thread does the close
                    // because onDestroy skipped it. Otherwise the error code goes to the UI
                    // thread, which shows a toast and closes the session.
                    if (m_nRtcUiDes == 1)
                        jnisdk.Jni_CloseDevRtcAV(m_strDevIdKey);
                    else {
                        Message message = new Message();
                        message.what = nOpenRtc;
                        message.arg1 = nRet;
                        UiMessagehandler_.sendMessage(message);
                    }
                } else if (m_nRtcUiDes == 1) {
                    // Opened after the activity was destroyed: onDestroy left the close to here.
                    jnisdk.Jni_CloseDevRtcAV(m_strDevIdKey);
                }

                // Cleared only after the open and any close have finished.
                m_nOpenRtcIng = 0;
            }
        }.start();

    }


    /**
     * Deletes the writer if one exists and zeros the handle, so later calls and OnPreDeFrame see
     * no recording.
     */
    void OnCloseRecord() {
        if (m_nfMp4Obj != 0)
            mJnisdk_.Jni_DeletefMp4Obj(m_nfMp4Obj);
        m_nfMp4Obj = 0;
    }

    @Override
    public void onDestroy() {
        // Set first, so the frame callback and the opening thread see the shutdown before anything
        // is torn down.
        m_nRtcUiDes = 1;
        AppData mAppData = AppData.GetAppData();
        mAppData.DelIUiMessLis(this);
        MiniNet2 jnisdk = new MiniNet2();
        // The close happens here only when no open is in progress. Otherwise the opening thread
        // closes after its open returns.
        if (m_nOpenRtcIng == 0)
            jnisdk.Jni_CloseDevRtcAV(m_strDevIdKey);
        Log.d("tag", "onDestroy1");
        mAppData.SetDevAVStatus(m_strDevId, 1, 0, 0);
        Log.d("tag", "onDestroy2");
        PcmPlayManager.getInstance().stopPlay();
        PcmRecordManager.getInstance().stopRecording();

        OnCloseRecord();
        Timehandler.removeCallbacks(runnable);
        super.onDestroy();

        // The surface is torn down after super.onDestroy. The field is then nulled, and
        // OnFrameData checks for null before drawing.
        mVideoSurface_.surfaceDestroyed(null);
        mVideoSurface_ = null;
    }

    /**
     * Runs on the UI thread through the SaveJpeg message. It turns the copied RGB24 frame into a
     * bitmap, writes it as DevId.jpg in the snapshot folder and recycles it. Any exception is
     * ignored, and the toast and icon reset still run.
     */
    void OnSaveJpg(byte[] jpgBuf, int nWidth, int nHeight) {
        try {
            File jpegFile = AppData.GetAppData().openSnapFile("snapshot", m_strDevId + ".jpg");
            Bitmap bitmap = RGB24ToARGB(jpgBuf, nWidth, nHeight);
            if (bitmap != null) {
                saveSnapFile(bitmap, true, jpegFile);
                bitmap.recycle();
            }

        } catch (Exception e) {

        }
        int[] location = new int[2];
        m_BtnScreenshot.getLocationInWindow(location);
        // For example, a button at window position (600, 1500) puts the toast at TOP with offsets
        // (300, 1300).
        location[0] = location[0] / 2;
        location[1] = location[1] - 200;
        Toast toast = Toast.makeText(getApplicationContext(), R.string.dev_Screenshot, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.TOP, location[0], location[1]);
        toast.show();
        m_BtnScreenshot.setImageResource(R.mipmap.live_list_btn_screenshot);
    }

    //RGB数据转ARGB
    public Bitmap RGB24ToARGB(byte[] buf, int w, int h) {// buf:RGB24的数据数组
        // Each group of 3 bytes becomes one opaque int: the first byte goes into bits 0–7, the
        // second into 8–15 and the third into 16–23. buf must hold at least w*h*3 bytes, for
        // example 2,764,800 bytes for 1280x720, which gives 921,600 ints. Only OutOfMemoryError
        // returns null. Other errors, such as a buffer too small for createBitmap, reach the
        // caller.
        try {
            int size = buf.length;
            int[] ColorBuf = new int[size / 3];        // RGB数据中一个颜色信息需3个byte表示，而ARGB数据中只用一个int（4个byte）表示，所以ARGB数组的个数应该为RGB数据的1/3
            int R, G, B, A;
            A = 0xFF000000;
            R = G = B = 0;
            int ColorBufIndex = 0;
            for (int i = 0; i < size; ) {
                // byte & 0xFF表示byte数值在0-255之间的整数
                B = buf[i++] & 0x000000FF;
                G = (buf[i++] << 8) & 0x0000FF00;
                R = (buf[i++] << 16) & 0x00FF0000;
                ColorBuf[ColorBufIndex++] = A | R | G | B;
            }
            Bitmap mat = Bitmap.createBitmap(ColorBuf, w, h, Bitmap.Config.ARGB_8888);    // 根据ARGB数组创建Bitmap
            return mat;
        } catch (OutOfMemoryError e) {
            return null;
        }
    }

    private void saveSnapFile(Bitmap bmp, boolean isJpeg, File jpegFile) {
        try {
            FileOutputStream out = new FileOutputStream(jpegFile);
            // The bitmap is written as a JPEG at quality 100.
            bmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
            out.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    int m_nSpeedTicks = 0;


    @Override
    public void OnFrameData(String strDevId, int type, int width, int height, byte[] dataY, int strideY, byte[] dataU, int strideU, byte[] dataV, int strideV) {
        if (m_nRtcUiDes == 1)
            return;

        // Only the first frame posts HideWait. The flag also turns on the speed display in the
        // timer.
        if (m_nWaitVideo == 1) {
            Message message = new Message();
            message.what = HideWait;
            UiMessagehandler_.sendMessage(message);
            m_nWaitVideo = 0;
        }

        // Every frame is converted into the one shared buffer, and all later steps here read from
        // it.
        mJnisdk_.Jni_I420ToRgb24(dataY, strideY, dataU, strideU, dataV, strideU, mVideoPicOut_, mVideoPicOut_.length, width, height);
        if (m_nSnapshoot == 1) {
            // Copies exactly width*height*3 bytes, for example 2,764,800 for 1280x720. The UI
            // thread then gets its own copy, because the next frame overwrites mVideoPicOut_.
            int nJpgLen = width * height * 3;
            byte[] jpgBuf = new byte[nJpgLen];
            System.arraycopy(mVideoPicOut_, 0, jpgBuf, 0, nJpgLen);

            Message message = new Message();
            message.what = SaveJpeg;
            message.obj = jpgBuf;
            message.arg1 = width;
            message.arg2 = height;
            UiMessagehandler_.sendMessage(message);

            // Cleared after posting, so each tap saves exactly one frame.
            m_nSnapshoot = 0;
        }

        if (mVideoSurface_ != null)
            mVideoSurface_.update(mVideoPicOut_, width, height);
        // These values are read later on the UI thread by the nChangePicWh handler.
        m_nPicWidth = width;
        m_nPicHeight = height;
        // Only a change in width posts nChangePicWh. A change in height alone does not.
        if (width != m_nlstWidth) {
            m_nlstWidth = width;
            Message message = new Message();
            message.what = nChangePicWh;
            UiMessagehandler_.sendMessage(message);
        }
    }


    @Override
    public void OnIceStatus(String sdevid, int type) {
    }

    @Override
    public int OnPreDeFrame(String strDevId, int type, byte[] frameData, int nLen, int pts) {
        Log.e("OnPreDeFrame", strDevId + nLen);
        if (m_nfMp4Obj != 0) {

            mJnisdk_.Jni_PutVideoStreamForMp4Obj(m_nfMp4Obj, 1920, 1080, frameData, nLen, pts / 90, 0);
        }

        return 0;
    }

    int m_nPicWidth = 0;
    int m_nPicHeight = 0;

    /**
     * A Handler created with no looper argument binds to the thread that builds it. Field
     * initialisers run while the activity is constructed on the main thread, so every message here
     * is handled on the UI thread.
     */
    Handler UiMessagehandler_ = new Handler() {
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            // The first frame stops the wait animation, hides the wait panel and sets every
            // control to its idle icon.
            if (msg.what == HideWait) {
                if (m_nImagevWait == null)
                    return;
                AnimationDrawable animat = (AnimationDrawable) m_nImagevWait.getDrawable();
                animat.stop();
                ll_Wait.setVisibility(View.GONE);
                m_BtnDevAudio.setImageResource(R.mipmap.live_list_btn_sound);
                m_BtnScreenshot.setImageResource(R.mipmap.live_list_btn_screenshot);
                m_BtnLiveVoice.setImageResource(R.mipmap.live_list_btn_voice_bg);
                m_BtnRecordVideo.setImageResource(R.mipmap.live_list_btn_video);

                m_BtnDevAudio.setTag("AudioMute");
                return;
            }

            if (msg.what == SaveJpeg) {
                OnSaveJpg((byte[]) msg.obj, msg.arg1, msg.arg2);
                return;
            }

            if (msg.what == nChangePicWh) {

                // Maps frame width to a quality level: for example 640 gives 0, 1280 gives 1 and
                // 1920 gives 2. The dialog compares its choice against this level.
                if (m_nPicWidth <= 800) {
                    m_nStreamQua = 0;
                    m_BtnStreamQua.setImageResource(R.mipmap.live_list_btn_flu);
                } else if (m_nPicWidth <= 1400) {
                    m_nStreamQua = 1;
                    m_BtnStreamQua.setImageResource(R.mipmap.live_list_btn_hd);
                } else if (m_nPicWidth > 1400) {
                    m_nStreamQua = 2;
                    m_BtnStreamQua.setImageResource(R.mipmap.live_btn_hd2);
                }

                return;
            }

            if (msg.what == nOpenRtc) {

                // Known open error codes get a fixed message, and any other code shows as "错误
                // code: N". The session for this key is closed after the toast.
                String strTip = "错误 code: " + msg.arg1;

                if (msg.arg1 == 10)
                    strTip = "视频流已经打开";
                else if (msg.arg1 == 12)
                    strTip = "解析错误";
                else if (msg.arg1 == 13)
                    strTip = "网络错误";
                else if (msg.arg1 == 15)
                    strTip = "请求超时";
                else if (msg.arg1 == 300)
                    strTip = "设备离线";
                else if (msg.arg1 == 201)
                    strTip = "rtc连接限制";
                else if (msg.arg1 == 17)
                    strTip = "sdp 解析错误";
                else if (msg.arg1 == 18)
                    strTip = "获取candi错误";

                Toast toast = Toast.makeText(getApplicationContext(), strTip, Toast.LENGTH_LONG);
                toast.show();
                new MiniNet2().Jni_CloseDevRtcAV(m_strDevIdKey);
                return;
            }

        }
    };


    /**
     * 0 until the full-screen button sets it to 1. onCreate opens the stream only while it is 0.
     */
    private int m_nReqRtc = 0;

    Handler Timehandler = new Handler();
    Runnable runnable = new Runnable() {
        public void run() {
            // The receive speed is shown only after the first frame. The runnable reposts itself
            // every second until onDestroy removes it.
            if (m_nWaitVideo == 0) {

                String strS = mJnisdk_.Jni_GetRtcRecSpeed(m_strDevIdKey) + "kb/s";
                m_TxtP2ptip.setText(strS);
                m_nSpeedTicks++;
            }
            Timehandler.postDelayed(this, 1000);
        }
    };

}
