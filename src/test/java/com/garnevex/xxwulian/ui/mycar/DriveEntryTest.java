/*
 * Robolectric tests for starting a drive from a venue's car list. Each test sets login and paid
 * reservations through VenueUser, opens a venue and taps a car row's start button. It then reads
 * the intent that VenueUser.started returns for the expected drive screen, or the toast or dialog
 * shown instead. For WsCarVideo the tests check a serial number and type. For CarVideo they check
 * the device id, the address with port, and the auth id.
 */
package com.garnevex.xxwulian.ui.mycar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.garnevex.xxwulian.R;
import com.garnevex.xxwulian.ui.UserLoginActivity;
import com.garnevex.xxwulian.ui.frag.CarVideo;
import com.garnevex.xxwulian.ui.frag.WsCarVideo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubs.AppHost;
import stubs.Stubs;

@RunWith(RobolectricTestRunner.class)
public class DriveEntryTest {
    final AppHost host = new AppHost();

    @Before
    public void setUp() throws Exception {
        Stubs.startAll();
        VenueUser.started();
    }

    /**
     * Returns the start button in row n of the venue's car list.
     */
    View car(int n) {
        return VenueUser.item(host.view("recycler_view"), n, R.id.button_start);
    }

    @Test
    public void aPaidReservationStartsTheDriveScreenFromTheVenueList() throws Exception {
        VenueUser.login("1");
        VenueUser.paid("1", "1");
        VenueUser.openVenue(host, "1");
        // With a paid reservation for venue "1", the third car's start button is hidden.
        assertEquals(View.GONE, car(2).getVisibility());
        car(0).performClick();
        Intent ws = VenueUser.started(WsCarVideo.class, 2000);
        assertNotNull(ws);
        assertEquals("XV1001", ws.getStringExtra("serial_number"));
        assertEquals("share_a", ws.getStringExtra("type"));

        car(1).performClick();
        Intent ch = VenueUser.started(CarVideo.class, 2000);
        assertNotNull(ch);
        // These three extras are the values the CarVideo intent is expected to carry for XV1002.
        assertEquals("CH00001002|1", ch.getStringExtra("m_strDevIdKey"));
        assertEquals("control.example|6363", ch.getStringExtra("m_strIpPort"));
        assertEquals("1002", ch.getStringExtra("authid"));
    }

    @Test
    public void drivingIsRefusedWithoutAPaidReservationAndAsksToLogInWhenLoggedOut() throws Exception {
        VenueUser.login("1");
        VenueUser.openVenue(host, "2");
        car(0).performClick();
        host.settle(1000);
        assertEquals("请先预约并支付套餐", ShadowToast.getTextOfLatestToast());
        // No settle comes before this assert, so the refusal toast for the third car must be shown
        // synchronously on the tap.
        car(2).performClick();
        assertEquals("车辆暂未开启围观模式", ShadowToast.getTextOfLatestToast());

        // Clearing AppPrefs removes the stored token, so the same tap now leads to the login
        // dialog.
        AppHost.app().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE).edit().clear().commit();
        car(0).performClick();
        host.settle(1000);
        host.dialogButton("去登录").performClick();
        host.settle(500);
        assertTrue(host.top() instanceof UserLoginActivity);
    }

    @Test
    public void sharedCardsShowTheRulesAndAFreeOrRightPasswordCarDrives() throws Exception {
        VenueUser.login("1");
        VenueUser.paid("1", "2");
        VenueUser.openVenue(host, "2");
        // The first shared car shows its rules in an AlertDialog, and confirming starts WsCarVideo
        // for XV2001.
        car(0).performClick();
        host.settle(1000);
        assertEquals("免费车辆，每次限时十分钟", shadowOf((AlertDialog) AppHost.dialog()).getMessage().toString());
        host.dialogButton("确认驾驶").performClick();
        assertEquals("XV2001", VenueUser.started(WsCarVideo.class, 2000).getStringExtra("serial_number"));

        // The second car asks for a password. A wrong one gives a toast, and the right one starts
        // WsCarVideo for XV2002.
        car(1).performClick();
        ((TextView) host.view("password_input")).setText("1111");
        host.dialogButton("驾驶").performClick();
        host.settle(1000);
        assertEquals("密码错误", ShadowToast.getTextOfLatestToast());

        car(1).performClick();
        ((TextView) host.view("password_input")).setText("2468");
        host.dialogButton("驾驶").performClick();
        assertEquals("XV2002", VenueUser.started(WsCarVideo.class, 2000).getStringExtra("serial_number"));
    }
}
