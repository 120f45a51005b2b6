/*
 * Plays 16 kHz mono 16-bit audio pulled from the native SDK, through one lazily created shared
 * instance. startPlay starts a background thread that opens an AudioTrack and loops. Each pass
 * asks the SDK for 10 ms of samples and writes them to the track. The loop runs until stopPlay
 * clears the run flag and joins the thread. The track lives only for one thread run and is
 * released when the loop ends.
 */
package com.garnevex.xxwulian.ui.service;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import com.ixretro.sdk.base.MiniNet2;

import java.nio.ByteBuffer;

public class PcmPlayManager{
    private static PcmPlayManager instance;
    AudioTrack audioTrack;

    private Thread m_PcmPlayThread;
    /**
     * A value of 1 keeps the play loop going. The field is volatile so the thread sees stopPlay's
     * write of 0.
     */
    volatile int m_isRunIng = 0;

    MiniNet2 mJnisdk_ = null;


    private PcmPlayManager() {
        mJnisdk_ = new MiniNet2();
    }

    public static PcmPlayManager getInstance() {
        if (instance == null) {
            synchronized (PcmPlayManager.class) {
                if (instance == null) {
                    instance = new PcmPlayManager();
                }
            }
        }
        return instance;
    }

    public void startPlay() {

        // A thread already exists, so a repeated start is ignored.
        if (m_PcmPlayThread != null) {
            return;
        }

        m_isRunIng = 1;
        m_PcmPlayThread = new Thread(playPCMRecordRun);
        m_PcmPlayThread.start();
    }

    public void stopPlay() {

        if (m_PcmPlayThread == null) {
            return;
        }
        m_isRunIng = 0;
        // Waits for the thread, so a startPlay right after this cannot run beside the old one.
        try {
            m_PcmPlayThread.join();
        } catch (InterruptedException e) {
        }
        m_PcmPlayThread = null;
    }

    private Runnable playPCMRecordRun = new Runnable() {
        @Override
        public void run() {
            //初始化AudioTrack相关的
            final int bufferSize = AudioTrack.getMinBufferSize(16000,AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_16BIT );

            audioTrack = new AudioTrack(
                    AudioManager.STREAM_MUSIC,
                    16000,
                    AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_16BIT,
                    bufferSize,
                    AudioTrack.MODE_STREAM
            );

            //请求内存
            ByteBuffer.allocateDirect(320);
            try {
                byte[] tempBuffer = new byte[320];
                while (m_isRunIng == 1) {
                    audioTrack.play();// 开始播放
                    // 往track中写数据

                    int nSamples = mJnisdk_.Jni_Get_NeedMorePlayData(160, 2, 1, 16000, tempBuffer);
                    // The count is in samples. 160 samples × 2 bytes = 320, the whole
                    // buffer.
                    int nLen = nSamples*2;

                    // In stream mode, write blocks until the data is queued, which paces the loop:
                    // 320 bytes are 160 samples, or 10 ms at 16000 Hz.
                    int nWritten = audioTrack.write(tempBuffer, 0, nLen);
                    Log.d("PcmPlayManager", "playPCMRecord: len "+nLen+" buf:"+ nWritten);
                }

                m_isRunIng = 0;

            } catch (Exception e) {
                Log.e("PCM", "playPCMRecord: e : " + e);
            } finally {
                // This runs after the loop ends or an exception is thrown, so each run frees its
                // own track.
                audioTrack.release();
            }



        }

    };


}
