/*
 * Tests of dialog-package fragments, each shown on its own by launching Host with the fragment's
 * class name in the frag extra. Host instantiates that class through the fragment factory and adds
 * it to the content view synchronously, so views can be looked up as soon as add returns. The
 * tests drive the fragments through host.step commands (tap, type, grant, set) and check toasts,
 * AppData state and which activity ends up on top. openCam3 is shared by the two LAN-list tests.
 */
package com.garnevex.xxwulian.ui.dlg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.garnevex.xxwulian.R;
import com.garnevex.xxwulian.ui.DeviceScreens;
import com.garnevex.xxwulian.ui.WebP2pRtcActivity;
import com.garnevex.xxwulian.ui.service.AppData;
import com.yxing.ScanCodeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import stubs.AppHost;

/** The fragments no screen of the app hosts, each added by a plain host activity. */
@RunWith(RobolectricTestRunner.class)
public class FragmentHostTest extends DeviceScreens {

    public static class Host extends FragmentActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // On re-creation the fragment manager restores the fragment itself, so it is only
            // added on the first create. Adding it again would stack a second copy in the
            // container.
            if (savedInstanceState == null) {
                // commitNow attaches the fragment before onCreate returns, so its views exist once
                // the launch finishes.
                getSupportFragmentManager().beginTransaction().add(android.R.id.content, getSupportFragmentManager().getFragmentFactory()
                        .instantiate(getClassLoader(), getIntent().getStringExtra("frag"))).commitNow();
            }
        }
    }

    void add(Class<?> frag) {
        host.launch(new Intent(AppHost.app(), Host.class).putExtra("frag", frag.getName()));
    }

    String text(String id) {
        return ((TextView) host.view(id)).getText().toString();
    }

    @Test
    public void userLoginFragLogsInToTheDeviceCloud() throws Exception {
        // Clearing the auth info first means AuthId 5001 can only come from this login.
        AppData.GetAppData().SetAuthInfo("", "");
        add(UserLoginFrag.class);
        host.step("tap login_submit");
        // Tapping submit with both fields empty only raises this toast.
        assertEquals("用户名和密码不能为空", ShadowToast.getTextOfLatestToast());
        host.step("type accountEt 13800000000");
        host.step("type pwdEt 123456");
        host.step("tap login_submit");
        host.settle(1500);
        assertEquals("登录成功", ShadowToast.getTextOfLatestToast());
        assertEquals("5001", AppData.GetAppData().GetAuthId());
        // The login also fills the remote device list, so CAM0000000001 can be looked up
        // afterwards.
        assertNotNull(AppData.GetAppData().GetDevInfo("CAM0000000001", 1));
    }

    @Test
    public void userLoginFragLeftBeforeTheReplyComesDoesNotCrash() throws Exception {
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler was = Thread.getDefaultUncaughtExceptionHandler();
        // Exceptions on any thread are collected in crashes instead of ending the run. The
        // previous handler is restored in finally.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> crashes.add(e));
        try {
            add(UserLoginFrag.class);
            host.step("type accountEt 13800000000");
            host.step("type pwdEt 123456");
            // performClick sends the login, and the fragment is removed at once, so the reply
            // arrives after the fragment is gone.
            host.view("login_submit").performClick();
            FragmentManager fm = ((FragmentActivity) host.top()).getSupportFragmentManager();
            fm.beginTransaction().remove(fm.getFragments().get(0)).commitNow();
            host.settle(1500);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(was);
        }
        // No thread may have thrown while that late reply was handled.
        assertEquals(List.of(), crashes);
    }

    @Test
    public void appSettingFragSwitchesToggle() throws Exception {
        add(AppSettingFrag.class);
        // Each of the three checkboxes must flip its state on a tap, whatever state it started in.
        for (String id : new String[]{"clear", "clear_two", "choise_broadcast"}) {
            boolean was = ((CheckBox) host.view(id)).isChecked();
            host.step("tap " + id);
            assertEquals(!was, ((CheckBox) host.view(id)).isChecked());
        }
    }

    @Test
    public void bindDevFragTakesTheMacFromAScan() throws Exception {
        add(BindDevFrag.class);
        host.step("tap scanadd_confirm");
        // Confirming before any MAC is known gives the mac_is_nall toast.
        assertEquals(AppHost.app().getString(R.string.mac_is_nall), ShadowToast.getTextOfLatestToast());
        // Grants camera and image permissions, then sets the scan result under
        // ScanCodeActivity.SCAN_SETTING before the scan is started.
        host.step("grant android.permission.CAMERA android.permission.READ_MEDIA_IMAGES android.permission.READ_MEDIA_VISUAL_USER_SELECTED");
        host.step("set " + ScanCodeActivity.SCAN_SETTING + " 3C:6A:2C:10:00:03");
        host.step("tap scanadd_scan");
        host.settle(1000);
        // After the scan, Host is on top again and the scanned MAC fills scanadd_devicemac.
        assertTrue(host.top() instanceof Host);
        assertEquals("3C:6A:2C:10:00:03", text("scanadd_devicemac"));
    }

    @Test
    public void qrCodeDevFragShowsTheCodeAndKeepsTheWifi() throws Exception {
        add(QRCodeDevFrag.class);
        host.step("type wifiname 家里WiFi");
        host.step("type wifipsd 12345678");
        host.step("tap confirm");
        assertNotNull(((ImageView) host.view("erweima")).getDrawable());
        // Confirming shows the code image and hides the input area top_layout.
        assertEquals(View.GONE, host.view("top_layout").getVisibility());
        // A second instance on a new Host shows the Wi-Fi name and password typed before, so the
        // values outlive the first fragment.
        add(QRCodeDevFrag.class);
        assertEquals("家里WiFi", text("wifiname"));
        assertEquals("12345678", text("wifipsd"));
    }

    @Test
    public void localDevListFragListsLanDevicesAndOpensOnesVideo() throws Exception {
        add(LocalDevListFrag.class);
        host.settle(500);
        openCam3(list("localdevlistview"));
    }

    @Test
    public void localDevListFragSearchesAgainWhenItsViewComesBack() throws Exception {
        add(LocalDevListFrag.class);
        host.settle(500);
        FragmentManager fm = ((FragmentActivity) host.top()).getSupportFragmentManager();
        // Replacing the fragment with a blank one on the back stack destroys its view, and popping
        // it back re-creates the view. The list only fills if that new view searches the LAN
        // again.
        fm.beginTransaction().replace(android.R.id.content, new Fragment()).addToBackStack(null).commit();
        fm.executePendingTransactions();
        fm.popBackStackImmediate();
        host.settle(500);
        openCam3(list("localdevlistview"));
    }

    /** Picks CAM0000000003 in the LAN list and checks that its video opens. */
    void openCam3(ListView list) {
        // The LAN list holds two devices. The loop finds CAM0000000003's row by its txtDevId text
        // instead of assuming a position.
        assertEquals(2, list.getCount());
        int n = 0;
        while (!"CAM0000000003".contentEquals(((TextView) list.getChildAt(n).findViewById(R.id.txtDevId)).getText())) {
            n++;
        }
        // Clicking the row at its position must open WebP2pRtcActivity with DevId set to the
        // picked device.
        list.performItemClick(list.getChildAt(n), n, 0);
        host.settle(500);
        assertTrue(host.top() instanceof WebP2pRtcActivity);
        assertEquals("CAM0000000003", host.top().getIntent().getStringExtra("DevId"));
    }
}
