/*
 * Robolectric tests for WsCarVideo, the drive screen whose video comes over WebRTC through a
 * signalling server that VehicleApi stubs. The stub records sessions with peer, source and state
 * fields, and the tests check those records along with the control frames the stub received. Each
 * test boots through DriveFixture and calls paidDriver(1800) before opening the screen.
 */
package com.garnevex.xxwulian.ui.frag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.garnevex.xxwulian.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.AppHost;
import stubs.Stubs;
import stubs.VehicleApi;

@RunWith(RobolectricTestRunner.class)
public class WsCarVideoTest {
    final AppHost host = new AppHost();

    @Before
    public void setUp() throws Exception {
        Stubs.startAll();
    }

    /**
     * True if any recorded session matches the given peer and source exactly and its state is
     * "answered". optString returns "" for a missing field, so records without one of these fields
     * never match. OldCarVideoTest uses this too.
     */
    static boolean answered(String peer, String source) {
        return VehicleApi.sessions.values().stream().anyMatch(s -> s.optString("peer").equals(peer)
                && s.optString("source").equals(source) && s.optString("state").equals("answered"));
    }

    /** B8: the camera's WebRTC video over the signalling server, the launch button, the stream switch, the end of the order. */
    @Test
    public void drivesWithWebRtcVideo() throws Exception {
        DriveFixture.boot(host);
        DriveFixture.paidDriver(1800);
        DriveFixture.drive(host, DriveFixture.wsCarVideo("XV1009"));
        assertTrue(VehicleApi.sessions.toString(), answered("RHZL-00-CAR1-1009-00001009", "MainStream"));
        assertEquals(View.GONE, host.view("dev_video_new_ll_Wait").getVisibility());

        // Touches the launch button at its centre. The stub must get one frame at once and another
        // frame with a different value within 3 s.
        DriveFixture.touch(host, host.view("btn_launch_ly"), 0.5f, 0.5f, false);
        assertTrue(VehicleApi.framesFor("XV1009").contains("+F+XV1009+C6#2000-"));
        host.settle(3000);
        assertTrue(VehicleApi.framesFor("XV1009").contains("+F+XV1009+C6#1000-"));

        // Taps the stream switch twice, one second apart. Afterwards the stub must hold an
        // answered SubStream session for the same peer.
        host.view("btn_viodo").performClick();
        host.settle(1000);
        host.view("btn_viodo").performClick();
        host.settle(1500);
        assertTrue(VehicleApi.sessions.toString(), answered("RHZL-00-CAR1-1009-00001009", "SubStream"));

        DriveFixture.endOrder(host);
        JSONObject order = VehicleApi.data.getJSONArray("orders").getJSONObject(0);
        assertEquals("a", order.getString("pay"));
        // Index 6 is XV1009, so the car must be released when the order ends.
        assertEquals("", VehicleApi.data.getJSONArray("vehicles").getJSONObject(6).getString("claimed_by"));
    }

    /** The back-camera button, tapped as the screen opens (before the vehicle's status reply), leaves it running. */
    @Test
    public void theBackCameraButtonBeforeTheStatusReply() throws Exception {
        DriveFixture.boot(host);
        DriveFixture.paidDriver(1800);
        // Only create is run, so the tap lands before the screen has started or received the
        // vehicle's status reply. The test passes if the screen is not finishing.
        WsCarVideo screen = Robolectric.buildActivity(WsCarVideo.class, DriveFixture.wsCarVideo("XV1001")).create().get();
        screen.findViewById(R.id.btn_bk).performClick();
        assertFalse(screen.isFinishing());
    }

    /** Leaving the screen during a race stops its lap clock. */
    @Test
    public void leavingDuringARaceStopsTheLapClock() throws Exception {
        DriveFixture.boot(host);
        DriveFixture.paidDriver(1800);
        DriveFixture.leaveDuringARace(host, DriveFixture.wsCarVideo("XV1001"));
    }

    /** The screen is left while the signalling server is away; its goodbye goes out once the websocket is back. */
    @Test
    public void leavingWhileTheWebsocketReconnectsClosesTheSessionWhenItIsBack() throws Exception {
        DriveFixture.boot(host);
        DriveFixture.paidDriver(1800);
        DriveFixture.drive(host, DriveFixture.wsCarVideo("XV1009"));
        // Cuts the stub's signalling link and ends the order half a second later. Within 5 s the
        // stub must record a MainStream session in the "closed" state.
        VehicleApi.dropSignalling();
        host.settle(500);
        DriveFixture.endOrder(host);
        host.settle(5000);
        assertTrue(VehicleApi.sessions.toString(), VehicleApi.sessions.values().stream().anyMatch(s ->
                s.optString("source").equals("MainStream") && s.optString("state").equals("closed")));
    }
}
