/*
 * Helpers for the UI tests that need a signed-in device-cloud user. signIn puts the first user in
 * DeviceCloud.data into AppData and fills its remote device list from the devices that user owns.
 * screen builds the Intent a device screen opens with, from that device's record in DeviceMedia.
 * storage resolves a path under the app's folder on external storage, and drag sends a horizontal
 * swipe. Tests call signIn in their setup before opening screens built by screen.
 */
package com.garnevex.xxwulian.ui;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.os.Environment;

import com.alibaba.fastjson.JSON;
import com.garnevex.xxwulian.R;
import com.garnevex.xxwulian.ui.model.DevInfoModel;
import com.garnevex.xxwulian.ui.service.AppData;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import stubs.AppHost;
import stubs.DeviceCloud;
import stubs.DeviceMedia;

/** The device-cloud user 13800000000 signed in, as the login path leaves AppData. */
class MediaUser {
    static AppData signIn(AppHost host) throws Exception {
        // Sets Robolectric's external storage state, so checks of
        // Environment.getExternalStorageState report it as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Clearing firstTime skips the privacy-consent dialog that StartTest shows on a first
        // launch. commit writes it synchronously, before the launch below reads it.
        AppHost.app().getSharedPreferences("MyPrefsFile", 0).edit().putBoolean("firstTime", false).commit();
        AppData app = (AppData) AppHost.app();
        JSONObject u = DeviceCloud.data.getJSONArray("users").getJSONObject(0);
        // As UserLoginActivity.OnLogin sets them.
        app.SetAuthInfo(String.valueOf(u.get("AuthId")), u.getString("AuthCode"));
        app.SetUserId(u.getLong("uid"));
        app.SetUserName(u.getString("Name"));
        host.launch(new Intent(app, UserLoginActivity.class));
        // As AppData.ReqUserDevList's reply fills the remote device map.
        List<DevInfoModel> devs = new ArrayList<>();
        JSONArray all = DeviceCloud.data.getJSONArray("devices");
        for (int i = 0; i < all.length(); i++) {
            // Only devices whose owner equals the user's uid go into the list. Each record is
            // re-parsed with fastjson because DevInfoModel is built from that library's JSON
            // object.
            if (all.getJSONObject(i).getLong("owner") == u.getLong("uid")) {
                devs.add(new DevInfoModel(JSON.parseObject(all.getJSONObject(i).toString())));
            }
        }
        app.SetRemoteDevs(devs);
        host.settle(1500);
        return app;
    }

    /** A finger pressed, moved dx pixels and lifted. */
    static void drag(View v, int dx) {
        long t = SystemClock.uptimeMillis();
        // All three events share down time t, with event times t, t+50 and t+100, at y 10. With dx
        // -300 the finger goes from x 200 to x -100.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 200, 10, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 200 + dx, 10, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 200 + dx, 10, 0));
    }

    static Intent screen(Class<?> c, String devId) throws Exception {
        JSONObject d = DeviceMedia.cloudDev(devId);
        // The extras come from the device's cloud record: CtlServer becomes IpPort, series becomes
        // Series and DevName becomes name.
        return new Intent(AppHost.app(), c).putExtra("IpPort", d.getString("CtlServer")).putExtra("DevId", devId)
                .putExtra("Series", d.getString("series")).putExtra("name", d.getString("DevName")).putExtra("IsLocalDev", 0);
    }

    static File storage(String path) {
        // The result is <external storage>/<app_name>/<path>. For example,
        // storage("Down/CAM0000000001/clip_20s.mp4") is where SdCardTest expects a finished
        // download.
        return new File(Environment.getExternalStorageDirectory(), AppHost.app().getString(R.string.app_name) + "/" + path);
    }
}
