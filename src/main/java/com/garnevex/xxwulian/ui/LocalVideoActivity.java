package com.garnevex.xxwulian.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;

import com.ixretro.sdk.base.MiniNet2;
import com.ixretro.sdk.base.OpenRtcOutInfo;
import com.garnevex.extend.opengl.common.video.VideoSurface;
import com.garnevex.xxwulian.R;
import com.garnevex.xxwulian.ui.service.AppData;
import com.garnevex.xxwulian.ui.service.IVideoListener;

/**
 * Opens a LAN device's RTC video and shows the frames AppData delivers through IVideoListener on
 * a VideoSurface; when destroyed it unregisters itself from AppData by device id and closes it.
 */
public class LocalVideoActivity extends Activity implements IVideoListener {
    // 接口示例
    MiniNet2 mJnisdk_ = null;
    // 接口返回结果
    OpenRtcOutInfo mOutInfo_ = null;

    VideoSurface mVideoSurface_ = null;

    String mStrDevIdKey = null;
    // 输出rgb视频缓冲区
    byte[] mVideoPicOut_ = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        /* 隐藏标题栏 */
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_local_video);
        // 初始化数据
        AppData.GetAppData();
        try {
            // One fixed RGB output buffer, allocated once. If memory runs out the activity
            // finishes and returns, so nothing after this runs.
            mVideoPicOut_ = new byte[15600000];
        } catch (OutOfMemoryError ex) {
            finish();
            return;
        }
        mJnisdk_ = new MiniNet2(); //实例化SDK

        Intent it = getIntent();
        String strDevInfo = it.getStringExtra("StreamInfo");
        mStrDevIdKey = it.getStringExtra("DevId");
        mOutInfo_ = new OpenRtcOutInfo();          //新建一个 OpenRtcOutInfo 对象
        mVideoSurface_ = findViewById(R.id.VideoSurface);
        AppData.GetAppData().AddVideoLis(mStrDevIdKey, this);
        final long lPtrNetConnect = mJnisdk_.Jni_IsConnectTurnOrDev(AppData.GetAppData().GetDevInfo(mStrDevIdKey, 0).GetIpPort());
        new Thread("OpenRtc") {
            @Override
            public void run() {
                mJnisdk_.Jni_OpenDevRtcVideo(lPtrNetConnect, mStrDevIdKey, 0, mStrDevIdKey + "|1", AppData.GetAppData());
            }
        }.start();

        Log.d("openRtc", "1");
    }



    @Override
    public void onDestroy() {
        // Removal is keyed by the "DevId" extra read in onCreate, so mStrDevIdKey must keep that
        // value.
        AppData.GetAppData().RemoveVideoLis(mStrDevIdKey, this);    // 删除回调
        mJnisdk_.Jni_CloseDevRtcAV(mStrDevIdKey + "|1");
        super.onDestroy();
    }


    /**
     * 视频回调
     * @param dev_id
     * @param nWidth
     * @param nHeight
     * @param stream_id
     * @param y
     * @param yOffset
     * @param u
     * @param uOffset
     * @param v
     * @param vOffset
     */
    @Override
    public void OnFrame(String dev_id , int nWidth, int nHeight, int stream_id, byte[] y, int yOffset,
                        byte[] u, int uOffset, byte[] v, int vOffset) {

        // Frames are ignored while mVideoSurface_ is null.
        if (mVideoSurface_ == null) {
            return;
        }
        mJnisdk_.Jni_I420ToRgb24(y, yOffset, u, uOffset, v, vOffset, mVideoPicOut_, mVideoPicOut_.length, nWidth, nHeight);
        mVideoSurface_.update(mVideoPicOut_, nWidth,nHeight);
    }

    /**
     * 视频帧数据
     */
    class VideoStreamYuv {
        public byte[] mY;
        public byte[] mU;
        public byte[] mV;
    }
}
