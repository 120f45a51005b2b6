/*
 * Robolectric tests of the CarVideo drive screen against VehicleApi's data. Each test boots the
 * app, gives the driver a paid reservation and opens the screen through DriveFixture. It then
 * checks the frames the car receives, the car's claim, the order record, lap timing, and the
 * camera, sound and talk-back buttons. Three tests deal with the control socket: in one the car's
 * side closes it, and in two controlPort points at 1 while the screen opens, so the first
 * connection fails and a retry must reach the real port once it is restored.
 */
package com.garnevex.xxwulian.ui.frag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.garnevex.xxwulian.ui.SocketClient;
import com.garnevex.xxwulian.ui.service.AppData;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.AppHost;
import stubs.Stubs;
import stubs.VehicleApi;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class CarVideoTest {
    final AppHost host = new AppHost();

    @Before
    public void setUp() throws Exception {
        Stubs.startAll();
    }

    /** B7: a paid driver takes a race car with a rear camera, drives it, laps it and ends the order. */
    @Test
    public void drivesARaceCarAndEndsTheOrder() throws Exception {
        DriveFixture.boot(host);
        // 1800 seconds is a 30-minute reservation, which is why the clock shown starts with
        // 00:29:.
        DriveFixture.paidDriver(1800);
        DriveFixture.drive(host, DriveFixture.carVideo("XV1001"));
        JSONObject car = VehicleApi.data.getJSONArray("vehicles").getJSONObject(0);
        JSONObject order = VehicleApi.data.getJSONArray("orders").getJSONObject(0);
        assertEquals(DriveFixture.UID, car.getString("claimed_by"));
        assertTrue(((TextView) host.view("btn_start_time")).getText().toString().startsWith("00:29:"));

        // A touch at the horizontal centre of the stick's top edge, then lifted. The expected
        // frames below include md#1900 and md#1500 for this push and release.
        DriveFixture.touch(host, DriveFixture.control(host, JoystickView.class, 0), 0.5f, 0f, true);
        host.view("btn_hight").performClick();
        host.settle(500);
        assertTrue(VehicleApi.framesFor("XV1001").containsAll(Arrays.asList(
                "+F+T1001+OM#1500-", "+F+T1001+md#1900-", "+F+T1001+md#1500-", "+F+T1001+C1#2000-")));
        // The rear camera's peer must have an answered session. On failure the message prints
        // every session.
        assertTrue(VehicleApi.sessions.toString(), VehicleApi.sessions.values().stream().anyMatch(s ->
                s.optString("peer").equals("RHZL-00-BACK-1001-00001001") && s.optString("state").equals("answered")));

        // The first lap pass starts the race. The second submits a time, which lands in scores
        // under this car's serial number.
        VehicleApi.passLap("XV1001");
        host.settle(700);
        assertEquals("竞速开始", ShadowToast.getTextOfLatestToast());
        VehicleApi.passLap("XV1001");
        host.settle(1000);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("成绩已提交：00:0"));
        assertEquals("XV1001", VehicleApi.data.getJSONArray("scores").getJSONObject(0).getString("serial_number"));

        DriveFixture.endOrder(host);
        // Ending the order sets its pay to "a", clears the car's claim and leaves CarVideo.
        assertEquals("a", order.getString("pay"));
        assertEquals("", car.getString("claimed_by"));
        assertNotEquals(CarVideo.class, host.top().getClass());
    }

    /** B7: ending the order shows its result once, so one confirm closes the screen. */
    @Test
    public void endingTheOrderShowsOneResultDialog() throws Exception {
        DriveFixture.boot(host);
        DriveFixture.paidDriver(1800);
        DriveFixture.drive(host, DriveFixture.carVideo("XV1002"));
        host.view("btn_close").performClick();
        host.settle(300);
        host.view("btn_end_order").performClick();
        host.settle(1000);
        // Exactly one dialog is showing after the order ends. A second one would need another
        // confirm before the screen closed.
        assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(Dialog::isShowing).count());
    }

    /** The car's side closes the control socket (it restarts): the next frames reach it on a new connection. */
    @Test
    public void framesReachTheCarAgainAfterItClosedTheControlSocket() throws Exception {
        DriveFixture.boot(host);
        DriveFixture.paidDriver(1800);
        DriveFixture.drive(host, DriveFixture.carVideo("XV1001"));
        // dropControl closes the car's side of the control socket. frames is cleared so that only
        // frames sent afterwards count.
        VehicleApi.dropControl();
        VehicleApi.frames.clear();
        DriveFixture.touch(host, DriveFixture.control(host, JoystickView.class, 0), 0.5f, 0f, true);
        // The release frame md#1500 must reach XV1001, which can only happen over a new
        // connection.
        assertTrue(VehicleApi.frames.toString(), VehicleApi.framesFor("XV1001").contains("+F+T1001+md#1500-"));
        DriveFixture.endOrder(host);
    }

    /** Opens the drive screen while the control host can't be reached; returns the host's port. */
    int driveWhileUnreachable(String serial) throws Exception {
        // Closing the shared SocketClient connection first makes the screen open a new one, and
        // that one uses controlPort.
        SocketClient.getInstance().closeConnection();
        DriveFixture.boot(host);
        DriveFixture.paidDriver(1800);
        int port = AppData.GetAppData().controlPort;
        // Port 1 is not the control host's port, so the screen's first connection attempts fail.
        AppData.GetAppData().controlPort = 1;
        DriveFixture.drive(host, DriveFixture.carVideo(serial));
        return port;
    }

    /** A car whose controls send nothing until touched: only the retry connects it. */
    @Test
    public void theControlSocketIsRetriedUntilTheCarIsReachable() throws Exception {
        int port = driveWhileUnreachable("XV1002");
        // The first wait lets attempts fail on port 1, and before counts the control connections
        // made so far.
        host.settle(4500);
        int before = VehicleApi.controls.size();
        AppData.GetAppData().controlPort = port;
        host.settle(5500);
        // Exactly one new control connection appears after the real port is restored. The retry
        // connects once and opens no duplicates, even though the controls send nothing.
        assertEquals(before + 1, VehicleApi.controls.size());
        DriveFixture.endOrder(host);
    }

    @Test
    public void aFrameSentBeforeTheRetryReachesTheCar() throws Exception {
        int port = driveWhileUnreachable("XV1001");
        // The port is restored just before the touch, with no wait for a retry. Within the
        // following 3000 of settling, the md#1900 push frame must still reach the car.
        AppData.GetAppData().controlPort = port;
        VehicleApi.frames.clear();
        DriveFixture.touch(host, DriveFixture.control(host, JoystickView.class, 0), 0.5f, 0f, true);
        host.settle(3000);
        assertTrue(VehicleApi.frames.toString(), VehicleApi.framesFor("XV1001").contains("+F+T1001+md#1900-"));
        DriveFixture.endOrder(host);
    }

    /** B7: the car's camera shows its frames; its sound and the talk-back toggle. */
    @Test
    public void showsTheCarsCameraWithSoundAndTalk() throws Exception {
        DriveFixture.boot(host);
        DriveFixture.paidDriver(1800);
        DriveFixture.drive(host, DriveFixture.carVideo("XV1002"));
        host.settle(1000);
        // The wait overlay is hidden, and the video surface draws a bitmap according to
        // Robolectric's canvas description.
        assertEquals(View.GONE, host.view("dev_video_new_ll_Wait").getVisibility());
        assertTrue(DriveFixture.picture(host).startsWith("Bitmap"));

        // RECORD_AUDIO is granted before the mic button is clicked.
        shadowOf(AppHost.app()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Each row holds a button id and the text it must show after the first and after the
        // second click, so two clicks switch it on and back.
        for (String[] b : new String[][]{{"btn_sound", "\uE8B8", "\uECA9"}, {"btn_mic", "\uE697", "\uE698"}}) {
            for (int on = 1; on <= 2; on++) {
                host.view(b[0]).performClick();
                host.settle(300);
                assertEquals(b[on], ((TextView) host.view(b[0])).getText().toString());
            }
        }
    }
}
