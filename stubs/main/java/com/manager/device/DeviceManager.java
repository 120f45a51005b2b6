// Stand-in for the XM FunSDK DeviceManager (vendor SDK with native libraries, not on Maven
// Central): device login and monitor players, answered on the main thread like the SDK's own
// callbacks. A device id that is present logs in.
package com.manager.device;

import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;

import com.manager.device.media.monitor.MonitorManager;

public class DeviceManager {
    private static DeviceManager sInstance;
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public interface OnDevManagerListener {
        void onSuccess(String devId, int msgId, Object result);

        void onFailed(String devId, int msgId, String jsonName, int errorId);
    }

    public static synchronized DeviceManager getInstance() {
        if (sInstance == null) {
            sInstance = new DeviceManager();
        }
        return sInstance;
    }

    public void loginDev(String devId, OnDevManagerListener listener) {
        mHandler.post(() -> {
            if (devId == null || devId.isEmpty()) {
                listener.onFailed(devId, 0, "LoginDev", -99992);
            } else {
                listener.onSuccess(devId, 0, null);
            }
        });
    }

    public MonitorManager createMonitorPlayer(ViewGroup container, String devId) {
        return new MonitorManager(container, devId);
    }
}
