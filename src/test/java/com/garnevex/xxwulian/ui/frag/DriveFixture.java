package com.garnevex.xxwulian.ui.frag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garnevex.xxwulian.R;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowToast;

import stubs.AccountApi;
import stubs.AppHost;
import stubs.VehicleApi;
import stubs.VenueApi;

/**
 * Test-only state for the drive screens: the app holds a login token, and that user's reservation
 * for venue "1" is paid for some seconds of driving. The account
 * and venue stand-ins keep users and reservations.
 */
public class DriveFixture {
    public static final String UID = "1";

    public static void paidDriver(long seconds) throws Exception {
        AppHost.app().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE).edit().putString("Token", AccountApi.tokenFor(UID)).commit();
        VenueApi.data.getJSONArray("reservations").put(new JSONObject().put("uid", UID).put("venue_id", "1")
                .put("minutes", seconds / 60.0).put("status", "开始驾驶"));
    }

    /** Boots the app as its start does (the login screen loads the global config and opens the video websocket). */
    public static void boot(AppHost host) {
        AppHost.app().getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE).edit().putBoolean("firstTime", false).commit();
        host.launch(new Intent(AppHost.app(), com.garnevex.xxwulian.ui.UserLoginActivity.class));
        host.settle(1500);
    }

    /** CarVideo with the extras a list entry gives it: the camera of venues.json's device-video car (XV1002). */
    public static Intent carVideo(String serial) {
        return new Intent(AppHost.app(), CarVideo.class).putExtra("serial_number", serial).putExtra("type", "share_a")
                .putExtra("m_strDevIdKey", "CH00001002|1").putExtra("m_strDevId", "CH00001002").putExtra("m_strSeries", "CH")
                .putExtra("m_strIpPort", "control.example|6363").putExtra("authid", "1002").putExtra("authcode", "auth1002");
    }

    /** What the screen's main video draws, as Robolectric's canvas describes it ("" while it shows no picture). */
    public static String picture(AppHost host) {
        Canvas c = new Canvas();
        host.view("dev_video_new_VideoSurface").draw(c);
        return shadowOf(c).getDescription();
    }

    /** WsCarVideo with the extras a list entry gives it. */
    public static Intent wsCarVideo(String serial) {
        return new Intent(AppHost.app(), WsCarVideo.class).putExtra("serial_number", serial).putExtra("type", "share_a");
    }

    /** Opens a drive screen and passes its black-screen test. */
    public static void drive(AppHost host, Intent intent) {
        host.launch(intent);
        host.settle(1000);
        host.dialogButton("继续测试").performClick();
        host.settle(1500);
    }

    /** Starts a race on XV1001's drive screen, then leaves by changing the vehicle: the lap clock stands still. */
    public static void leaveDuringARace(AppHost host, Intent intent) throws Exception {
        drive(host, intent);
        VehicleApi.passLap("XV1001");
        host.settle(700);
        assertTrue(ShadowToast.showedToast("竞速开始")); // a late reply of another request may toast after it
        TextView clock = (TextView) host.view("btn_top");
        host.view("btn_close").performClick();
        host.settle(300);
        host.view("btn_change_vehicle").performClick();
        host.settle(1000);
        String shown = clock.getText().toString();
        host.settle(500);
        assertEquals(shown, clock.getText().toString());
    }

    /** Ends the order from the drive screen: close, end the order, confirm. */
    public static void endOrder(AppHost host) {
        host.view("btn_close").performClick();
        host.settle(300);
        host.view("btn_end_order").performClick();
        host.settle(1000);
        host.dialogButton("确定").performClick();
        host.settle(1000);
    }

    /** The n-th control of the given kind that the screen added for its car type. */
    public static <T extends View> T control(AppHost host, Class<T> kind, int n) {
        ViewGroup root = host.top().findViewById(R.id.fl_video_container);
        for (int i = 0; i < root.getChildCount(); i++) {
            if (kind.isInstance(root.getChildAt(i)) && n-- == 0) {
                return kind.cast(root.getChildAt(i));
            }
        }
        return null;
    }

    /** A finger goes down at (x, y) of the view's size and lifts again. */
    public static void touch(AppHost host, View v, float x, float y, boolean lift) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x * v.getWidth(), y * v.getHeight(), 0));
        if (lift) {
            host.settle(100);
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x * v.getWidth(), y * v.getHeight(), 0));
        }
        host.settle(500);
    }
}
