package com.garnevex.xxwulian.ui.mycar;

/**
 * Answer of a get_devices_video.php request: the device parameters were read, or not.
 */
public interface DevParamCallback {
    void onSuccess();

    void onFailure();
}
