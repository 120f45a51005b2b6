/*
 * Shows live device video on a VideoSurface. connect first calls getDevParams, which posts the
 * serial number to the server and stores the device id, control server, key and auth values. On
 * success, it creates the MiniNet2 SDK, allocates a frame buffer and starts a background thread
 * running connectVideoStream. That thread connects to the control server, retrying if needed, and
 * then opens the video stream with this object as the listener. Each frame arrives in OnFrameData,
 * is converted into the shared mVideoBuffer and is posted to the main thread for drawing.
 * disconnect closes the stream by its key and drops the SDK.
 */
package com.garnevex.xxwulian.ui.frag;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.ixretro.sdk.base.IRtcIceLis;
import com.ixretro.sdk.base.MiniNet2;
import com.garnevex.extend.opengl.common.video.VideoSurface;
import com.garnevex.xxwulian.ui.ApiService;
import com.garnevex.xxwulian.ui.mycar.DevParamCallback;
import com.garnevex.xxwulian.ui.service.AppData;

import java.util.HashMap;
import java.util.Map;

public class FrontCameraManager implements IRtcIceLis {
    private VideoSurface mVideoSurface;
    private String m_strDevIdKey, m_strDevId, m_strSeries, m_strIpPort;
    /**
     * Sized 1920 * 1080 * 3 = 6,220,800 bytes, enough for one RGB24 frame up to 1920x1080. It is
     * written in OnFrameData and read later in the posted UI task.
     */
    private byte[] mVideoBuffer;
    /**
     * Used to run toasts and surface updates on the main thread from the connection and frame
     * callbacks.
     */
    private Handler mUiHandler = new Handler(Looper.getMainLooper());
    private MiniNet2 mRtcSdk;
    private Context context;
    private String authid;
    private String authcode;
    private ApiService apiService;
    private AppData appData;

    public FrontCameraManager(Context context, VideoSurface videoSurface) {
        this.context = context;
        this.mVideoSurface = videoSurface;
        this.appData = (AppData) context.getApplicationContext();
        this.apiService = new ApiService(context);

    }

    public void connect(String serialNumber) {
        getDevParams(serialNumber, new DevParamCallback() {
            @Override
            public void onSuccess() {
                mRtcSdk = new MiniNet2();
                try {
                    // If this allocation fails, the method returns before the thread starts, so no
                    // connection is attempted.
                    mVideoBuffer = new byte[1920 * 1080 * 3];
                } catch (OutOfMemoryError e) {
                    return;
                }

                // connectVideoStream blocks, sleeping up to 2 seconds per retry, so it runs off
                // the main thread.
                new Thread(() -> {
                    connectVideoStream();
                }).start();
            }

            @Override
            public void onFailure() {
                // The fields are blanked so that values from an earlier device are not reused.
                m_strDevIdKey = "";
                m_strDevId = "";
                m_strSeries = "";
                m_strIpPort = "";
                Toast.makeText(context, "获取设备参数失败", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void connectVideoStream() {
        long connectid = -1;
        // If the server gave no CtlServer, the method only logs and returns; the user sees no
        // message.
        if (m_strIpPort != null && !m_strIpPort.isEmpty()) {
            connectid = mRtcSdk.Jni_IsConnectTurnOrDev(m_strIpPort);
        } else {
            Log.e("VideoConnect3", "连接失败，错误码: null");
            return;
        }
        // A connection id below 100 is treated as not yet connected, which starts the retry path.
        if (connectid < 100) {
            MiniNet2 ixretro = new MiniNet2();
            // authId must be a decimal integer string; otherwise parseInt throws on this
            // background thread.
            ixretro.Jni_SetAuthInfo(Integer.parseInt(authid), authcode);
            // CtlServer is split on "|". For example, "host|8000" gives the host "host" and the
            // port 8000. A value without "|" makes ipPort[1] throw.
            String[] ipPort = m_strIpPort.split("\\|");
            int port = Integer.parseInt(ipPort[1]);

            // 最多重试 5 次，每次间隔 2 秒
            int counter = 0;
            // The counter allows five connect attempts, each followed by a 2-second wait, so the
            // loop waits at most about 10 seconds. It leaves as soon as the id reaches 100 or
            // more.
            while (connectid < 100) {
                counter++;
                if (counter > 5) {
                    break;
                }
                mRtcSdk.Jni_ConnectTurnOrDev(ipPort[0], port);
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                connectid = mRtcSdk.Jni_IsConnectTurnOrDev(m_strIpPort);
            }
        }

        // Any positive id goes on to open the video. An id of 0 or less ends the method without a
        // message.
        if (connectid > 0) {
            int ret = mRtcSdk.Jni_OpenDevRtcVideo(connectid, m_strDevId, 0, m_strDevIdKey, this);
            Log.e("VideoConnect1", "连接失败，错误码: " + ret);
            String errorMessage = "连接失败，错误码: " + m_strDevIdKey;
            Log.e("VideoConnect2", errorMessage);

            // The toast must run on the main thread. Only a return value other than 1 shows one.
            mUiHandler.post(() -> {
                Log.e("VideoConnect2", "连接 " + ret);
                if (ret != 1) {
                    Toast.makeText(context, "后摄连接失败，错误码：" + ret, Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    private void getDevParams(String devSerialNumber, DevParamCallback callback) {
        Map<String, String> params = new HashMap<>();
        params.put("serialNumber", devSerialNumber);
        params.put("type", "rear");
        Log.d("getDevSerialNumber--->", devSerialNumber);
        apiService.postRequest("user/car/get_devices_video.php", params, response -> {
            try {
                JSONObject jsonObject = JSON.parseObject(response);
                int code = jsonObject.getIntValue("code");
                // Here a code of 0 means success. The key appends "|1" to the device id, so "ABC"
                // becomes "ABC|1", and the same key is used to open and to close the stream.
                if (code == 0) {
                    m_strDevId = jsonObject.getString("DevId");
                    m_strSeries = jsonObject.getString("series");
                    m_strIpPort = jsonObject.getString("CtlServer");
                    m_strDevIdKey = m_strDevId + "|1";
                    authid = jsonObject.getString("authId");
                    authcode = jsonObject.getString("authCode");
                    Log.d("getDevParmersuccess--->", m_strDevId + "-" + m_strSeries + "-" + m_strIpPort);
                    callback.onSuccess();
                } else {
                    callback.onFailure();
                }
            } catch (Exception e) {
                // onSuccess runs inside the try, so an exception it throws also ends in onFailure.
                callback.onFailure();
            }
        }, error -> {
            Toast.makeText(context, "获取设备失败，请检查是否与车辆绑定", Toast.LENGTH_SHORT).show();
        });
    }

    public void disconnect() {
        if (mRtcSdk != null) {
            // The key must match the one used in Jni_OpenDevRtcVideo. A second call does nothing
            // because mRtcSdk is then null.
            mRtcSdk.Jni_CloseDevRtcAV(m_strDevIdKey);
            mRtcSdk = null;
        }
    }

    @Override
    public void OnIceStatus(String strDevId, int iStatus) {
    }

    @Override
    public void OnFrameData(String strDevId, int iFrameType, int iWidth, int iHeight, byte[] byDataY, int iStrideY, byte[] byDataU, int iStrideU, byte[] byDataV, int iStrideV) {
        // Converts the I420 Y, U and V planes into RGB24 in mVideoBuffer, then posts the redraw.
        // Every frame reuses this one buffer.
        mRtcSdk.Jni_I420ToRgb24(byDataY, iStrideY, byDataU, iStrideU, byDataV, iStrideV, mVideoBuffer, mVideoBuffer.length, iWidth, iHeight);
        mUiHandler.post(() -> {
            // The surface reference may be null, so the update is skipped in that case.
            if (mVideoSurface != null) {
                mVideoSurface.update(mVideoBuffer, iWidth, iHeight);
            }
        });
    }

    @Override
    public int OnPreDeFrame(String strDevId, int iFrameType, byte[] byData, int iFirstI, int iFirstP) {
        // Returns 0 for every frame without looking at its data.
        return 0;
    }
}
