package com.garnevex.xxwulian.ui.service;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import com.ixretro.sdk.base.MiniNet2;

/**
 * Process-wide singleton. Captures 16 kHz mono 16-bit PCM in 320-byte reads and hands each read to
 * MiniNet2.
 */
public class PcmRecordManager {
    private static PcmRecordManager instance;
    volatile boolean isRecording = false;
    AudioRecord audioRecord = null;
    int bufferSize = 0;
    int nMinBufferSize = 0;
    int audiochn = 1;
    int sampleRateInHz = 16000;
    int channelConfig = AudioFormat.CHANNEL_IN_MONO; //单声道
    int audioFormat = AudioFormat.ENCODING_PCM_16BIT; //量化位数

    Thread m_PcmThread = null;
    String TAG = "AudioRecordManager";

    MiniNet2 mSdk = new MiniNet2();

    private PcmRecordManager() {
        sampleRateInHz = 16000;
        // The recorder gets at least getMinBufferSize, or it fails to initialize.
        nMinBufferSize = AudioRecord.getMinBufferSize(sampleRateInHz, channelConfig, audioFormat);
        // Reads are 1 channel × 320 = 320 bytes = 160 samples, which is 10 ms at 16000 Hz.
        bufferSize = audiochn*320;
        audioRecord = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, sampleRateInHz, channelConfig, audioFormat, Math.max(nMinBufferSize, bufferSize));
    }

    public static PcmRecordManager getInstance() {
        if (instance == null) {
            synchronized (PcmRecordManager.class) {
                if (instance == null) {
                    instance = new PcmRecordManager();
                }
            }
        }
        return instance;
    }

    public void startRecording() {
        // Only after onDestroy. The rebuilt recorder uses MIC as its source, not
        // VOICE_COMMUNICATION as in the constructor.
        if (audioRecord == null) {
            audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRateInHz, channelConfig, audioFormat, Math.max(nMinBufferSize, bufferSize));
        }

        // Only one capture thread at a time. A repeated call is ignored.
        if (m_PcmThread != null) {
            return;
        }

        m_PcmThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    byte[] buffer = new byte[bufferSize];
                    audioRecord.startRecording();
                    while (isRecording) {
                        // 读取音频数据
                        int bufferReadResult = audioRecord.read(buffer, 0, bufferSize);

                        // Bytes to samples: 320 / 1 / 2 = 160.
                        int samples =  bufferReadResult/audiochn/2;

                        //bufferReadResult 有效数据个数
                        mSdk.Jni_RecordedDataIsAvailable(buffer, samples, 2, 1, sampleRateInHz,150,0,0);
                    }

                    // Reached only when the loop ends normally. A thrown error skips stop().
                    audioRecord.stop();
                } catch (Throwable t) {
                    Log.e(TAG, "Recording Failed");
                }

            }
        });
        // Set before the start, so a stopRecording right after this is not undone by the thread.
        isRecording = true;
        m_PcmThread.start();
    }

    public void stopRecording() {
        if (m_PcmThread == null) {
            return;
        }
        isRecording = false;
        // Waits for the thread to finish its current read and stop, so a startRecording right
        // after this cannot run beside it.
        try {
            m_PcmThread.join();
        } catch (InterruptedException e) {
        }
        m_PcmThread = null;
    }

    /**
     * Call after stopRecording. A second call throws NullPointerException because audioRecord is
     * already null.
     */
    public void onDestroy() {
        audioRecord.release();
        audioRecord = null;
    }
}
