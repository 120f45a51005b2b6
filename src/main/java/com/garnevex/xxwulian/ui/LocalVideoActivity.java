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
 * Shows frames delivered through IVideoListener on a VideoSurface and unregisters itself from
 * AppData by device id when destroyed.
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
    protected void onCreate(Bundle paramBundle) {
        super.onCreate(paramBundle);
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

        Log.d("openRtc", "1");
    }



    @Override
    public void onDestroy() {
        // Removal is keyed by the "DevId" extra read in onCreate, so mStrDevIdKey must keep that
        // value.
        AppData.GetAppData().RemoveVideoLis(mStrDevIdKey, this);    // 删除回调
        super.onDestroy();
    }


    /**
     * 视频回调
     * @param dev_id
     * @param stream_id
     * @param nWidth
     * @param nHeight
     * @param y
     * @param yOffset
     * @param u
     * @param uOffset
     * @param v
     * @param vOffset
     */
    @Override
    public void OnFrame(String dev_id ,int stream_id , int nWidth, int nHeight, byte[] y, int yOffset,
                        byte[] u, int uOffset, byte[] v, int vOffset) {

        // Frames are ignored while mVideoSurface_ is null.
        if (mVideoSurface_ == null) {
            return;
        }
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
