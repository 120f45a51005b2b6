/*
 * Robolectric tests for the older drive screens, AllCarVideo and CarVido. Before each test, setup
 * starts the stubs, boots the app through DriveFixture and calls paidDriver(1800). A typical test
 * drives a car and checks that VehicleApi's vehicles array marks it as claimed by
 * DriveFixture.UID, that a bitmap picture is shown, and that the expected control frames reached
 * the stub. It then ends the order and checks that the car is released. The shared-order tests let
 * the host run for several seconds with settle, so that timers such as the order end and the
 * drive-time label have time to fire.
 */
package com.garnevex.xxwulian.ui.frag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.garnevex.xxwulian.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.AppHost;
import stubs.Stubs;
import stubs.VehicleApi;
import stubs.VenueApi;

import java.util.Arrays;

/** B9: the older drive screens, started by intent. */
@RunWith(RobolectricTestRunner.class)
public class OldCarVideoTest {
    final AppHost host = new AppHost();

    @Before
    public void setUp() throws Exception {
        Stubs.startAll();
        DriveFixture.boot(host);
        DriveFixture.paidDriver(1800);
    }

    /**
     * Ends the order through the fixture, then checks that the first order's pay field is "a" and
     * that claimed_by is empty for the car at index car in the vehicles array. The index is the
     * car's position in the stub data: 1 for XV1002 and 3 for XV1004.
     */
    void endOrder(int car) throws Exception {
        DriveFixture.endOrder(host);
        assertEquals("a", VehicleApi.data.getJSONArray("orders").getJSONObject(0).getString("pay"));
        assertEquals("", VehicleApi.data.getJSONArray("vehicles").getJSONObject(car).getString("claimed_by"));
    }

    @Test
    public void allCarVideoDrivesAnExcavatorOnDeviceVideo() throws Exception {
        // carVideo builds the intent for XV1002. Its target class is then switched to AllCarVideo,
        // and the deviceType extra is set to "ch".
        DriveFixture.drive(host, DriveFixture.carVideo("XV1002").setClass(AppHost.app(), AllCarVideo.class).putExtra("deviceType", "ch"));
        assertEquals(DriveFixture.UID, VehicleApi.data.getJSONArray("vehicles").getJSONObject(1).getString("claimed_by"));
        assertTrue(DriveFixture.picture(host).startsWith("Bitmap"));
        // Touches the first ImageJoystickView at relative position 0.5, 1. The frames are then
        // compared as exact strings, and the assertion message prints every frame the stub saw.
        DriveFixture.touch(host, DriveFixture.control(host, ImageJoystickView.class, 0), 0.5f, 1f, true);
        assertTrue(VehicleApi.framesFor("XV1002").toString(),
                VehicleApi.framesFor("XV1002").containsAll(Arrays.asList("+F+T1002+xs#1-", "+F+T1002+ol-")));
        endOrder(1);
    }

    @Test
    public void allCarVideoOpensOnWebRtcVideo() throws Exception {
        // Sets deviceType to "ws" with type "share_a". XV1009 sits at index 6 in the vehicles
        // array, which is the index the claim is checked at.
        DriveFixture.drive(host, new Intent(AppHost.app(), AllCarVideo.class).putExtra("serial_number", "XV1009")
                .putExtra("type", "share_a").putExtra("deviceType", "ws"));
        assertTrue(host.top() instanceof AllCarVideo);
        assertEquals(DriveFixture.UID, VehicleApi.data.getJSONArray("vehicles").getJSONObject(6).getString("claimed_by"));
        // answered comes from WsCarVideoTest and looks for an answered signalling session from the
        // car's main camera peer.
        assertTrue(VehicleApi.sessions.toString(), WsCarVideoTest.answered("RHZL-00-CAR1-1009-00001009", "MainStream"));
        assertTrue(DriveFixture.picture(host).startsWith("Bitmap"));
        assertEquals(View.GONE, host.view("dev_video_new_ll_Wait").getVisibility());
    }

    /** Leaving AllCarVideo during a race stops its lap clock. */
    @Test
    public void allCarVideoStopsTheLapClockWhenLeftDuringARace() throws Exception {
        // Every check in this test is inside DriveFixture.leaveDuringARace.
        DriveFixture.leaveDuringARace(host, DriveFixture.carVideo("XV1001").setClass(AppHost.app(), AllCarVideo.class).putExtra("deviceType", "ch"));
    }

    @Test
    public void carVidoDrivesAnExcavatorOnTheMonitorSdk() throws Exception {
        DriveFixture.drive(host, new Intent(AppHost.app(), CarVido.class).putExtra("serial_number", "XV1004").putExtra("type", "share_a"));
        assertTrue(ShadowToast.showedToast("视频加载成功"));
        View wait = host.top().findViewById(R.id.dev_video_new_ll_Wait);
        // The wait view may be missing from CarVido's layout, so the check passes if it is either
        // null or not shown.
        assertTrue(wait == null || !wait.isShown());
        DriveFixture.touch(host, DriveFixture.control(host, ImageJoystickView.class, 0), 0.5f, 0f, true);
        assertTrue(VehicleApi.framesFor("XV1004").toString(),
                VehicleApi.framesFor("XV1004").containsAll(Arrays.asList("+F+T1004+xs#2-", "+F+T1004+ol-")));
        endOrder(3);
    }

    /** CarVido in the shared-order mode, on the race car with a rear camera. */
    void driveShared() {
        host.launch(new Intent(AppHost.app(), CarVido.class).putExtra("serial_number", "XV1001").putExtra("type", "share"));
    }

    static long dialogsShown() {
        // Counts only dialogs that are still showing, so dialogs shown and then dismissed earlier
        // are not counted.
        return ShadowDialog.getShownDialogs().stream().filter(Dialog::isShowing).count();
    }

    @Test
    public void carVidoStartsNoOrderWhenLeftDuringTheBlackScreenTest() throws Exception {
        host.launch(new Intent(AppHost.app(), CarVido.class).putExtra("serial_number", "XV1004").putExtra("type", "share_a"));
        host.settle(1000);
        // Pauses the activity one second after launch, then allows 1.5 s more. No order may appear
        // in the stub's orders array.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(host.top());
        host.settle(1500);
        assertEquals(0, VehicleApi.data.getJSONArray("orders").length());
    }

    @Test
    public void carVidoShowsOneResultDialogWhenTheOrderIsEnded() throws Exception {
        DriveFixture.drive(host, new Intent(AppHost.app(), CarVido.class).putExtra("serial_number", "XV1004").putExtra("type", "share_a"));
        // Taps close, then end order 300 ms later. After one second exactly one dialog must be
        // showing.
        host.view("btn_close").performClick();
        host.settle(300);
        host.view("btn_end_order").performClick();
        host.settle(1000);
        assertEquals(1, dialogsShown());
    }

    @Test
    public void carVidoShowsTheEndOfASharedOrderOnce() throws Exception {
        // Sets the first reservation to 4/60.0 minutes, about 0.067, which is four seconds. The
        // order therefore ends well inside the 9 s wait, and its end must show only one dialog.
        VenueApi.data.getJSONArray("reservations").getJSONObject(0).put("minutes", 4 / 60.0);
        driveShared();
        host.settle(9000);
        assertEquals(1, dialogsShown());
    }

    @Test
    public void carVidoConfirmingTheEndOfASharedOrderEndsTheSessionOnce() throws Exception {
        VenueApi.data.getJSONArray("reservations").getJSONObject(0).put("minutes", 4 / 60.0);
        driveShared();
        // Confirms the end dialog at 7 s, then pays again and drives the same car. After 11 s
        // more, XV1001 at index 0 must still be claimed, so ending the first session must not
        // release the second drive.
        host.settle(7000);
        host.dialogButton("确定").performClick();
        host.settle(1000);
        DriveFixture.paidDriver(1800);
        driveShared();
        host.settle(11000);
        assertEquals(DriveFixture.UID, VehicleApi.data.getJSONArray("vehicles").getJSONObject(0).getString("claimed_by"));
    }

    @Test
    public void carVidoCountsTheDrivingTimeOfASharedOrderInRealTime() throws Exception {
        driveShared();
        host.settle(12000);
        // The stub's start time is in milliseconds, so dividing the difference by 1000 gives
        // seconds. The label's first six characters are dropped before the number is parsed, and
        // the two values may differ by up to 3. For example, 12 real seconds passes with a shown
        // value from 9 to 15.
        long real = (System.currentTimeMillis() - VehicleApi.data.getJSONArray("orders").getJSONObject(0).getLong("start")) / 1000;
        String shown = ((TextView) host.view("btn_start_time")).getText().toString();
        assertTrue(real + " s, shown " + shown, Math.abs(real - Integer.parseInt(shown.substring(6))) <= 3);
    }

    @Test
    public void carVidoKeepsOneRearPlayerWhenTheRearWindowIsResized() throws Exception {
        driveShared();
        host.settle(2000);
        // Taps btn_sfff three times, 300 ms apart, to resize the rear window. The rear container
        // must then hold exactly one child whose content description is the rear camera's peer id.
        for (int i = 0; i < 3; i++) {
            host.view("btn_sfff").performClick();
            host.settle(300);
        }
        ViewGroup rear = host.top().findViewById(R.id.second_video_container);
        int players = 0;
        for (int i = 0; i < rear.getChildCount(); i++) {
            players += "RHZL-00-BACK-1001-00001001".equals(String.valueOf(rear.getChildAt(i).getContentDescription())) ? 1 : 0;
        }
        assertEquals(1, players);
    }
}
