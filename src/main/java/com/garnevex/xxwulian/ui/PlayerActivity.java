/*
 * Plays a media file through the native player and draws its frames on a VideoSurface. onCreate
 * builds a stream string and opens it in a player that calls back into this activity. The stream
 * string is either a local path, or for a remote file an "ipc:" string holding the connection
 * result, device id and path. OnFrame converts each I420 frame to RGB24 in one shared buffer and
 * pushes it to the surface. The first frame hides the waiting animation and starts a thread that
 * polls the playback position, which a main-thread runnable shows once a second.
 */
package com.garnevex.xxwulian.ui;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.ixretro.sdk.base.IPlayerCall;
import com.ixretro.sdk.base.MediaInfo;
import com.ixretro.sdk.base.MiniNet2;
import com.garnevex.extend.opengl.common.video.VideoSurface;
import com.garnevex.xxwulian.R;

public class PlayerActivity extends AppCompatActivity implements IPlayerCall {
    private Toolbar toolbar;
    byte[] mVideoPicOut_ = null;
    VideoSurface mVideoSurface_ = null;
    /**
     * 1 while waiting for the first frame and 0 once one has arrived; the polling thread loops
     * only while it is 0.
     */
    int m_nWaitVideo = 1;    ///第一帧视频到来是否隐藏等待图标
    TextView m_txt_tip;

    //静态变量
    static int nHideWait = 1;
    ImageView  m_nImagevWait;
    String  m_strIpPort; //ip
    String  m_strDevId;
    String  m_strFilePath;
    int m_nPlayerId; // 播放器id
    MiniNet2 m_Sdkbase; // 接口


    /**
     * Written by the polling thread and read on the UI thread by runnable; it stays null until the
     * first poll.
     */
    MediaInfo info;  //播放信息
    TextView time;

    Handler handler = new Handler(); //延时器

    Thread mGetPlayerTime = new Thread(new Runnable() {
        @Override
        public void run() {
            // The loop ends as soon as onDestroy sets m_nWaitVideo back to 1.
            while (m_nWaitVideo == 0) {
                try {
                    Thread.sleep(500L);
                } catch (Exception ex) {
                }
                // A new MediaInfo is assigned on each pass and then filled by the native call with
                // the current and total seconds.
                info = new MediaInfo();
                m_Sdkbase.Jni_Player_GetMediaInfo(m_nPlayerId, info); // 获取播放到哪秒
                String strTemp = String.format("%s/%s",
                        PlayerTimeFormat(info.CurTime),
                        PlayerTimeFormat(info.TotalTime));
                Log.d("CurTime", strTemp);
            }
        }
    });


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_play_video);
        Intent it = getIntent();
        m_strIpPort = it.getStringExtra("IpPort");
        m_strDevId = it.getStringExtra("DevId");
        m_strFilePath = it.getStringExtra("FilePath");
        int nRemoteFile = it.getIntExtra("RomoteFile", 0);
        m_Sdkbase = new MiniNet2();

        time = findViewById(R.id.time);
        mVideoSurface_ = this.findViewById(R.id.VideoSurface);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        this.setToolbar();
        try {
            // The RGB24 output buffer is allocated once and reused for every frame; if the
            // allocation fails, the activity finishes before any player is created, so m_nPlayerId
            // stays 0.
            mVideoPicOut_ = new byte[15600000];
        } catch (OutOfMemoryError ex) {
            finish();
            return;
        }
        handler.postDelayed(runnable, 1000);
        String deviceStreamInfo;
        if (nRemoteFile == 1) {
            long nRet = m_Sdkbase.Jni_IsConnectTurnOrDev(m_strIpPort);
            // Only a result above 100 is embedded in the "ipc:" string; otherwise an empty stream
            // string is passed to OpenMedia.
            if (nRet > 100) {
                deviceStreamInfo = "ipc:" + nRet + "|" + m_strDevId + "|" + m_strFilePath;
            } else {
                deviceStreamInfo = "";
            }
        } else {
            deviceStreamInfo = m_strFilePath;
        }
        Log.i("wlb", "fileName ---> " + deviceStreamInfo);
        m_nImagevWait = findViewById(R.id.iv_Wait);
        m_txt_tip = findViewById(R.id.txt_tip);

        // Example: "/sdcard/rec/a.mp4" gives position 11 and the tip "<devId>----a.mp4". If there
        // is no slash at index 1 or later, a backslash is tried, and a last separator at index 0
        // or 1 shows no tip.
        int nFindPos = m_strFilePath.lastIndexOf("/");
        if (nFindPos < 1)
            nFindPos = m_strFilePath.lastIndexOf("\\");
        if (nFindPos > 1) {
            String strTempFileName = m_strFilePath.substring(nFindPos + 1).trim();
            strTempFileName = m_strDevId + "----" + strTempFileName;
            m_txt_tip.setText(strTempFileName);
        }
        AnimationDrawable ad = (AnimationDrawable) m_nImagevWait.getDrawable(); // 加载播放等待图标
        ad.start(); // 播放等待图标
        // This activity is registered as the IPlayerCall that receives frames and events for the
        // new player id.
        m_nPlayerId = m_Sdkbase.Jni_Player_CreatePlayer(this);
        m_Sdkbase.Jni_Player_OpenMedia(m_nPlayerId, deviceStreamInfo, "");

    }

    @Override
    public void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (toolbar != null) {
            toolbar.setTitle(R.string.dev_hisVideo);//设置Toolbar标题
        }
    }

    private void setToolbar() {
        toolbar = this.findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    @Override
    public void onDestroy() {
        m_nWaitVideo = 1;
        // The player is deleted only when m_nPlayerId is non-zero; it stays 0 when onCreate ended
        // early.
        if (m_nPlayerId != 0)
            m_Sdkbase.Jni_Player_DelPlayer(m_nPlayerId);
        super.onDestroy();
        handler.removeCallbacks(runnable); //销毁延时器
    }

    /**
     * Formats seconds as hh:mm:ss, padding each part to two digits. For example, 3725 gives 1 hour
     * with 125 seconds left, then 2 minutes and 5 seconds, so "01:02:05".
     */
    String PlayerTimeFormat(int iSeconds) {
        String strTime = "";

        int iTmp;

        iTmp = iSeconds / 3600;

        int iSecTmp = iSeconds - iTmp * 3600;

        if (iTmp < 10) {
            strTime = "0" + iTmp + ":";
        } else {
            strTime = iTmp + ":";
        }

        iTmp = iSecTmp / 60;

        if (iTmp < 10) {
            strTime += "0" + iTmp + ":";
        } else {
            strTime += iTmp + ":";
        }

        iTmp = iSecTmp - iTmp * 60;

        if (iTmp < 10) {
            strTime += "0" + iTmp;
        } else {
            strTime += iTmp;
        }

        return strTime;
    }


    @Override
    public void OnRenderBk(int render_id) {

    }

    @Override
    public void OnPlayErr(String err, int render_id) {

    }

    @Override
    public void OnFrame(int stream_type, int nWidth, int nHeight, byte[] y, int yOffset, byte[] u, int uOffset, byte[] v, int vOffset, int render_id) {
        Log.d("sss", "ylen:" + y.length + ";ulen" + u.length + ";vlen:" + v.length);
        if (mVideoSurface_ == null) {
            return;
        }

        // The full buffer length is passed as capacity; the converted frame then goes to the
        // surface with its width and height.
        m_Sdkbase.Jni_I420ToRgb24(y, yOffset, u, uOffset, v, vOffset, mVideoPicOut_, mVideoPicOut_.length, nWidth, nHeight);
        mVideoSurface_.update(mVideoPicOut_, nWidth, nHeight);
        // Only the first frame posts the hide message, because m_nWaitVideo is then set to 0; this
        // keeps mGetPlayerTime from being started twice.
        if (m_nWaitVideo == 1) {
            Message m = new Message();
            m.what = nHideWait;
            UiMessagehandler_.sendMessage(m);
            m_nWaitVideo = 0;
        }
    }

    @Override
    public void OnShowTipStr(String tip_str) {

    }

    /**
     * Reschedules itself after each run; the text update is sent to the UI thread and is skipped
     * until info is first set.
     */
    Runnable runnable = new Runnable() {

        @Override
        public void run() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (info != null) {
                        time.setText(PlayerTimeFormat(info.CurTime) + "/" + PlayerTimeFormat(info.TotalTime));
                    }
                }
            });
            handler.postDelayed(this, 1000);
        }
    };

    /**
     * Created on the main thread, so it runs there. It stops and hides the waiting animation, then
     * starts the position-polling thread, which a Thread allows only once.
     */
    Handler UiMessagehandler_ = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == nHideWait && m_nImagevWait != null) {
                AnimationDrawable ad = (AnimationDrawable) m_nImagevWait.getDrawable();
                ad.stop();
                m_nImagevWait.setVisibility(View.GONE);
                mGetPlayerTime.start();
            }
        }
    };
}
