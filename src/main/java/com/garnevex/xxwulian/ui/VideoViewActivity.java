/*
 * Plays the media file named by the "FilePath" intent extra, with the screen kept on. MultiPlayer
 * decodes the file and delivers each frame as separate Y, U and V planes. OnFrame converts them
 * through MiniNet2 into the single preallocated RGB24 buffer and hands that buffer to the
 * VideoSurface. The first frame, or any wait callback from the player, sends a message to
 * UiMessagehandler_, which hides the loading spinner on the main thread; onDestroy releases the
 * player.
 */
package com.garnevex.xxwulian.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.ixretro.sdk.base.MiniNet2;
import com.garnevex.extend.opengl.common.video.VideoSurface;
import com.garnevex.extend.player.MultiPlayer;
import com.garnevex.xxwulian.R;

public class VideoViewActivity extends AppCompatActivity {

    VideoSurface mVideoSurface_;
    byte[] mVideoPicOut_ = null;
    MiniNet2 m_Sdkbase;

    TextView txtDateTip;
    ProgressBar pgb_loading;
    private MultiPlayer m_MultiPlayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must come before setContentView, or Android throws when the feature is requested.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_videoview);
        setToolbar();
        m_Sdkbase = new MiniNet2();

        Intent intent = getIntent();
        String strMP4Path = intent.getStringExtra("FilePath");

        mVideoSurface_ = this.findViewById(R.id.igv_imageView);
        pgb_loading = this.findViewById(R.id.pgb_loading);
        txtDateTip = this.findViewById(R.id.txtDateTip);

        pgb_loading.setVisibility(View.VISIBLE);
        txtDateTip.setVisibility(View.GONE);

        //保持屏幕常亮
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setToolbar();

        try{
            // The buffer holds 15,600,000 bytes. At 3 bytes per RGB24 pixel that covers 5,200,000
            // pixels, so a 1920×1080 frame (6,220,800 bytes) fits.
            mVideoPicOut_ = new byte[1560*10000];
        }catch (OutOfMemoryError ee){
            // This ends the screen before the player is created or any file is opened.
            finish();
            return;
        }


        m_MultiPlayer = new MultiPlayer();

        m_MultiPlayer.setOnGetNextUrlListener(new MultiPlayer.OnGetNextUrlListener() {
            @Override
            public String OnGetNextUrl() {
                return "";
            }
        });

        //获取视频
        m_MultiPlayer.setOnFrameListener(new MultiPlayer.OnFrameListener() {
            @Override
            public void OnFrame(
                    int nFrameType,
                    int nWidth, int nHeight,
                    byte[] pDataY, int nSpanY,
                    byte[] pDataU, int nSpanU,
                    byte[] pDataV, int nSpanV,
                    int nFrameNumber) {
                    VideoViewActivity.this.OnFrame(nFrameType, nWidth, nHeight, pDataY, nSpanY, pDataU, nSpanU, pDataV, nSpanV, nFrameNumber);
                // m_nWaitVideo lets only the first decoded frame send the message that hides the
                // loading bar.
                if(m_nWaitVideo == 1){
                    Message msg = new Message();
                    msg.what = 0x00;
                    // The handler moves HideWait onto the main thread, since views may only be
                    // changed there.
                    UiMessagehandler_.sendMessage(msg);

                    m_nWaitVideo = 0;
                }
               }
        });

        m_MultiPlayer.setOnPlayerWaitListener(new MultiPlayer.OnPlayerWaitListener() {
            @Override
            public void OnPlayerWait(int nPlayerStatus) {
                Message msg = new Message();
                msg.what = 0x00;
                UiMessagehandler_.sendMessage(msg);
            }
        });

        m_MultiPlayer.setOnPlayerTickListener(new MultiPlayer.OnPlayerTickListener() {
            @Override
            public void OnPlayerTick(int nPlayPos) {

            }
        });

        //设置视频文件路径　
        m_MultiPlayer.OpenMedia(strMP4Path);

    }

    int m_nWaitVideo = 1;
    //消息处理队列
    Handler UiMessagehandler_ = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            //隐藏加载
            HideWait();
        }
    };

    //隐藏加载
    void HideWait(){
        pgb_loading.setVisibility(View.GONE);
    }

    //收到解码后的视频帧
    public void OnFrame(int nFrameType,
                        int nWidth,int nHeight, //视频帧宽高
                        byte[]pDataY,int nSpanY,
                        byte[] pDataU, int nSpanU,
                        byte[] pDataV, int nSpanV,
                        int nFrameNumber) {
        // Frames that arrive while the surface view is missing are dropped.
        if(mVideoSurface_ == null)
            return;

        //I420转RGB24后显示
        m_Sdkbase.Jni_I420ToRgb24(pDataY,nSpanY,pDataU,nSpanU,pDataV,nSpanV,
                mVideoPicOut_,
                mVideoPicOut_.length,nWidth,nHeight);

        // The same buffer is reused for every frame, so each new frame's pixels overwrite the
        // previous frame's before the surface gets them.
        mVideoSurface_.update(mVideoPicOut_,nWidth,nHeight);
    }

    @Override
    protected void onDestroy() {
        // Null when the frame buffer could not be allocated.
        if (m_MultiPlayer != null)
            m_MultiPlayer.OnDestroy();
        super.onDestroy();
    }

    /**
     * The back control runs onBackPressed, which by default finishes this activity and so leads to
     * onDestroy.
     */
    private void setToolbar(){
        TextView back = findViewById(R.id.nav_Jpg_back);
        //左图标
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //退出当前页
                onBackPressed();
            }
        });
    }
}
