/*
 * Rule tests for the drive screens. Driving needs a paid reservation. The black-screen test and
 * the countdown decide whether an order is opened or completed. Changing the vehicle releases the
 * car but keeps the order open. Each car type's controls send their own frames. Setup starts Stubs
 * and boots the app. Records are read back from VehicleApi.data, where car(i) is the i-th vehicle
 * (car(1) is XV1002 and car(4) is XV1007, as the tests use them). finger and armStick work the arm
 * stick in dp, and senders counts joystick sender threads still alive.
 */
package com.garnevex.xxwulian.ui.frag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.view.View;

import androidx.test.platform.app.InstrumentationRegistry;

import com.garnevex.xxwulian.ui.DeviceScreens;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubs.AppHost;
import stubs.Stubs;
import stubs.VehicleApi;

import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class DriveRulesTest {
    final AppHost host = new AppHost();

    @Before
    public void setUp() throws Exception {
        // Stubs.startAll comes before boot, because boot's login screen loads the global config.
        Stubs.startAll();
        DriveFixture.boot(host);
    }

    static JSONObject car(int i) throws Exception {
        return VehicleApi.data.getJSONArray("vehicles").getJSONObject(i);
    }

    /** A finger on the arm stick (car type 3) at (dx, dy) dp from its top left. */
    static void finger(AppHost host, View stick, int action, float dx, float dy) {
        // Offsets are in dp and are scaled by the display density. At density 2.0, a dx of 74
        // becomes 148 px.
        float d = stick.getResources().getDisplayMetrics().density;
        stick.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, dx * d, dy * d, 0));
        host.settle(100);
    }

    /** Threads of the joysticks' frame senders that are still alive. */
    static int senders() {
        return DeviceScreens.running(JoyYystickView.class).size();
    }

    /** The arm stick (car type 3) of XV1002 on WsCarVideo, with a finger down on it. */
    View armStick() throws Exception {
        DriveFixture.paidDriver(1800);
        DriveFixture.drive(host, DriveFixture.wsCarVideo("XV1002"));
        // The arm stick is the first ImageJoystickView, and the finger goes down 74 dp right of
        // its top left.
        View stick = DriveFixture.control(host, ImageJoystickView.class, 0);
        finger(host, stick, MotionEvent.ACTION_DOWN, 74, 0);
        return stick;
    }

    @Test
    public void drivingIsRefusedWithoutAPaidReservation() throws Exception {
        // There is no paidDriver call here. Without a reservation the screen only toasts, and
        // creates no order, no claim and no controls.
        DriveFixture.drive(host, DriveFixture.carVideo("XV1001"));
        assertEquals("请先预约并完成支付", ShadowToast.getTextOfLatestToast());
        assertEquals(0, VehicleApi.data.getJSONArray("orders").length());
        assertEquals("", car(0).optString("claimed_by"));
        // control returns null when no JoystickView was added to fl_video_container.
        assertNull(DriveFixture.control(host, JoystickView.class, 0));
    }

    @Test
    public void aBlackScreenReportReleasesTheCarWithoutAnOrder() throws Exception {
        DriveFixture.paidDriver(1800);
        // The screen is launched without passing the black-screen dialog, so the car is already
        // claimed but still under test. The report button is pressed instead of continuing.
        host.launch(DriveFixture.carVideo("XV1002"));
        host.settle(1000);
        assertEquals(DriveFixture.UID, car(1).getString("claimed_by"));
        host.dialogButton("报告故障").performClick();
        host.settle(1000);
        assertEquals("画面黑屏", VehicleApi.data.getJSONArray("faults").getJSONObject(0).getString("fault_reason"));
        // The fault records the reason, no order exists and the claim is cleared.
        assertEquals(0, VehicleApi.data.getJSONArray("orders").length());
        assertEquals("", car(1).getString("claimed_by"));
        assertNotEquals(CarVideo.class, host.top().getClass());
    }

    @Test
    public void leavingTheAppDuringTheBlackScreenTestStartsNoOrder() throws Exception {
        DriveFixture.paidDriver(1800);
        host.launch(DriveFixture.carVideo("XV1002"));
        host.settle(1000);
        // Pausing the activity during the black-screen test, as leaving the app does, must not
        // start an order.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(host.top());
        host.settle(1500);
        assertEquals(0, VehicleApi.data.getJSONArray("orders").length());
    }

    @Test
    public void changingTheVehicleDuringThePaidCountdownKeepsTheOrderOpen() throws Exception {
        // A 4-second reservation, so the 6000 of settling below outlasts the whole countdown.
        DriveFixture.paidDriver(4);
        DriveFixture.drive(host, DriveFixture.carVideo("XV1007"));
        host.view("btn_close").performClick();
        host.settle(300);
        host.view("btn_change_vehicle").performClick();
        host.settle(6000);
        // end stays 0 after leaving mid-countdown, so the order is still open even though the time
        // would have run out.
        assertEquals(0, VehicleApi.data.getJSONArray("orders").getJSONObject(0).getLong("end"));
    }

    @Test
    public void theCountdownCompletesTheOrderAtZero() throws Exception {
        DriveFixture.paidDriver(4);
        DriveFixture.drive(host, DriveFixture.carVideo("XV1007"));
        host.settle(6000);
        JSONObject order = VehicleApi.data.getJSONArray("orders").getJSONObject(0);
        assertEquals("a", order.getString("pay"));
        // At zero the order gets pay "a" and a confirm dialog. Confirming it clears XV1007's
        // claim.
        assertTrue(host.dialogButton("确定").isShown());
        host.dialogButton("确定").performClick();
        host.settle(1000);
        assertEquals("", car(4).getString("claimed_by"));
    }

    /** Each car type gets its own controls and frames: car stick (8), excavator arm (5), proportional stick (10). */
    @Test
    public void aJoystickMoveGivesTheFrameOfItsCarType() throws Exception {
        DriveFixture.paidDriver(1800);
        DriveFixture.drive(host, DriveFixture.carVideo("XV1008"));
        // Without a lift the stick stays pushed at its top centre, so the held push frame md#1900
        // is what must appear.
        DriveFixture.touch(host, DriveFixture.control(host, JoystickView.class, 0), 0.5f, 0f, false);
        assertTrue(VehicleApi.framesFor("XV1008").toString(), VehicleApi.framesFor("XV1008").contains("+F+T1008+md#1900-"));

        DriveFixture.drive(host, DriveFixture.carVideo("XV1003"));
        // For XV1003 the second ImageJoystickView (index 1) is pushed, and its frame is dx#1.
        DriveFixture.touch(host, DriveFixture.control(host, ImageJoystickView.class, 1), 0.5f, 0f, false);
        assertTrue(VehicleApi.framesFor("XV1003").toString(), VehicleApi.framesFor("XV1003").contains("+F+T1003+dx#1-"));

        DriveFixture.drive(host, DriveFixture.carVideo("XV1010"));
        // XV1010's proportional stick sends two values in one lf frame.
        DriveFixture.touch(host, DriveFixture.control(host, JoyYystickView.class, 0), 0.5f, 0f, false);
        assertTrue(VehicleApi.framesFor("XV1010").toString(), VehicleApi.framesFor("XV1010").contains("+F+T1010+lf#1900#1500-"));
    }

    @Test
    public void aCancelledArmDragStopsTheArm() throws Exception {
        View stick = armStick();
        // A cancelled gesture must end with ol as the last frame sent to XV1002.
        finger(host, stick, MotionEvent.ACTION_CANCEL, 74, 0);
        List<String> frames = VehicleApi.framesFor("XV1002");
        assertEquals(frames.toString(), "+F+T1002+ol-", frames.get(frames.size() - 1));
    }

    @Test
    public void anArmMovedBackThroughTheCentreMovesAgain() throws Exception {
        View stick = armStick();
        // The down at (74, 0) sends xs#2 once. Going to (74, 74) and back to (74, 0) must send it
        // a second time, so a direction reached again is not swallowed.
        finger(host, stick, MotionEvent.ACTION_MOVE, 74, 74);
        finger(host, stick, MotionEvent.ACTION_MOVE, 74, 0);
        assertEquals(VehicleApi.framesFor("XV1002").toString(), 2,
                VehicleApi.framesFor("XV1002").stream().filter("+F+T1002+xs#2-"::equals).count());
    }

    /** The released throttle stick centres steering at the car's own steering midpoint. */
    @Test
    public void aReleasedThrottleStickCentresTheSteering() throws Exception {
        // XV1007's steering midpoint is changed to 1450 before the screen opens, so the screen
        // starts with the changed setting.
        car(4).getJSONObject("settings").put("direction_mid", 1450);
        DriveFixture.paidDriver(1800);
        DriveFixture.drive(host, DriveFixture.wsCarVideo("XV1007"));
        host.settle(1000);
        // n marks the frames already sent, so only frames after the touch are checked.
        int n = VehicleApi.framesFor("XV1007").size();
        DriveFixture.touch(host, DriveFixture.control(host, JoyYystickView.class, 0), 0.5f, 0f, true);
        host.settle(1200);
        List<String> after = VehicleApi.framesFor("XV1007").subList(n, VehicleApi.framesFor("XV1007").size());
        // After release, the steering value in the lf frame must be 1450, never 1500.
        assertTrue(after.toString(), after.contains("+F+T1007+lf#1500#1450-"));
        assertFalse(after.toString(), after.contains("+F+T1007+lf#1500#1500-"));
    }

    @Test
    public void leavingTheScreenEndsItsJoysticksSenders() throws Exception {
        int before = senders();
        DriveFixture.paidDriver(1800);
        DriveFixture.drive(host, DriveFixture.wsCarVideo("XV1007"));
        // Opening XV1007 on WsCarVideo adds two sender threads, and leaving through change vehicle
        // must end both.
        assertEquals(before + 2, senders());
        host.view("btn_close").performClick();
        host.settle(300);
        host.view("btn_change_vehicle").performClick();
        host.settle(1000);
        assertEquals(before, senders());
    }

    @Test
    public void pressesAndReleasesReachTheVehicleInTheOrderOfTheTouches() throws Exception {
        DriveFixture.paidDriver(1800);
        DriveFixture.drive(host, DriveFixture.carVideo("XV1008"));
        View up = host.view("yy_fd_up");
        // Forty alternating downs and ups, 20 presses, with no settling in between.
        for (int i = 0; i < 40; i++) {
            up.dispatchTouchEvent(MotionEvent.obtain(0, 0, i % 2 == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_UP, 1, 1, 0));
        }
        host.settle(1000);
        // Each touch must give its own C1 frame, 40 in all. Even entries match frame 0 and odd
        // entries match frame 1, and the two differ, so no press or release was dropped or
        // reordered.
        List<String> c1 = VehicleApi.framesFor("XV1008").stream().filter(f -> f.contains("+C1#")).collect(Collectors.toList());
        assertEquals(40, c1.size());
        assertNotEquals(c1.get(0), c1.get(1));
        for (int i = 2; i < 40; i++) {
            assertEquals(c1.toString(), c1.get(i % 2), c1.get(i));
        }
    }

    @Test
    public void changingTheVehicleReleasesItAndKeepsTheOrder() throws Exception {
        DriveFixture.paidDriver(1800);
        DriveFixture.drive(host, DriveFixture.wsCarVideo("XV1002"));
        assertEquals(DriveFixture.UID, car(1).getString("claimed_by"));
        host.view("btn_close").performClick();
        host.settle(300);
        host.view("btn_change_vehicle").performClick();
        host.settle(1000);
        assertEquals("", car(1).getString("claimed_by"));
        // Changing the vehicle clears XV1002's claim but leaves the order's end at 0, and
        // WsCarVideo is no longer on top.
        assertEquals(0, VehicleApi.data.getJSONArray("orders").getJSONObject(0).getLong("end"));
        assertNotEquals(WsCarVideo.class, host.top().getClass());
    }
}
