/*
 * Exercises the live-video screens under Robolectric: each test signs in, launches a screen for
 * one device and checks it through view state after host.settle. Controls are read back in several
 * ways: by the icon resource a button shows (icon), the kb/s rate label (rate), button tags, the
 * command log DeviceMedia keeps per device, and the first JSON line of the recorded file
 * (recording). Audio output is watched through a ShadowAudioTrack listener. One test cuts the
 * device link before launching, so the screens are left while they are still opening.
 */
package com.garnevex.xxwulian.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.AudioTrack;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.garnevex.xxwulian.R;
import com.garnevex.xxwulian.ui.model.DevInfoModel;
import com.garnevex.xxwulian.ui.videot.NewDevVideoActivity;
import com.ixretro.sdk.base.MiniNet2;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import stubs.AppHost;
import stubs.DeviceMedia;
import stubs.Stubs;

@RunWith(RobolectricTestRunner.class)
public class LiveVideoTest {
    final AppHost host = new AppHost();

    @Before
    public void setUp() throws Exception {
        Stubs.startAll();
        MediaUser.signIn(host);
    }

    void tap(String id) {
        host.view(id).performClick();
        // Each tap waits 300 ms so that the click's work runs before the next check.
        host.settle(300);
    }

    void press(String id) {
        View v = host.view(id);
        long t = SystemClock.uptimeMillis();
        // Sends a down and an up event 100 ms apart at (1,1) through dispatchTouchEvent, so touch
        // listeners see both edges. Unlike tap, it does not settle afterwards.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    int rate(String id) {
        // Strips the unit and parses the rest; for example "1536kb/s" gives 1536. Any other text
        // throws NumberFormatException.
        return Integer.parseInt(((TextView) host.view(id)).getText().toString().replace("kb/s", ""));
    }

    int icon(String id) {
        // Robolectric records the resource each drawable was loaded from, so icons can be compared
        // with R.mipmap ids.
        return shadowOf(((ImageView) host.view(id)).getDrawable()).getCreatedFromResId();
    }

    JSONObject recording() throws Exception {
        byte[] b = Files.readAllBytes(MediaUser.storage("RecordVideo/CAM0000000001.mp4").toPath());
        int n = 0;
        // Only the bytes before the first newline are parsed as JSON.
        while (b[n] != '\n') {
            n++;
        }
        return new JSONObject(new String(b, 0, n, StandardCharsets.UTF_8));
    }

    @Test
    public void liveVideoWithItsControls() throws Exception {
        host.launch(MediaUser.screen(WebP2pRtcActivity.class, "CAM0000000001"));
        host.settle(2500);
        assertEquals(View.GONE, host.view("ll_Wait").getVisibility());
        // Right after opening, the stream runs above 1000 kb/s; after the R.id.liuchang choice
        // further down, it must run below that.
        assertTrue(rate("txt_p2ptip") > 1000);
        assertEquals(R.mipmap.live_list_btn_hd, icon("BtnStreamQua"));

        tap("BtnDevAudio");
        assertEquals("AudioPlay", host.view("BtnDevAudio").getTag());
        tap("BtnLiveVoice");
        assertEquals(R.mipmap.live_list_btn_voice_pre, icon("BtnLiveVoice"));
        tap("BtnLiveVoice");
        tap("BtnDevAudio");
        assertEquals(R.mipmap.live_list_btn_sound, icon("BtnDevAudio"));

        tap("BtnScreenshot");
        assertTrue(MediaUser.storage("snapshot/CAM0000000001.jpg").length() > 0);

        tap("BtnStreamQua");
        // Clicks R.id.liuchang in the most recent popup window, which is the one the quality
        // button opened.
        shadowOf(AppHost.app()).getLatestPopupWindow().getContentView().findViewById(R.id.liuchang).performClick();
        host.settle(2500);
        assertEquals(R.mipmap.live_list_btn_flu, icon("BtnStreamQua"));
        assertTrue(rate("txt_p2ptip") < 1000);

        tap("BtnFullMax");
        assertEquals(View.GONE, host.view("OptContainer").getVisibility());
        // In full screen the option bar is gone, but the full-screen button stays visible so the
        // user can switch back.
        assertTrue(host.view("BtnFullMax").isShown());
        tap("BtnFullMax");
        assertEquals(View.VISIBLE, host.view("OptContainer").getVisibility());

        tap("Ptz_BtnTop");
        tap("Ptz_BtnLeft");
        tap("ImgBtn_ZoomAdd");
        tap("ImgBtn_AfSub");
        press("up");
        press("lock");
        // press does not settle on its own, so this wait lets both presses reach the device log.
        host.settle(300);
        // Each tap logs one ActiveCmd, in the order tapped. Each press logs a KeySwitchIo pair: 1
        // on down, then 0 on up.
        assertEquals(Arrays.asList("ActiveCmd 20 100", "ActiveCmd 22 200", "ActiveCmd 4 100", "ActiveCmd 2 100",
                "KeySwitchIo 510 1", "KeySwitchIo 510 0", "KeySwitchIo 513 1", "KeySwitchIo 513 0"), DeviceMedia.commands("CAM0000000001"));

        // An alarm of type 5 must appear under the message tab, showing its type text.
        DeviceMedia.raiseAlarm("CAM0000000001", 5);
        host.settle(500);
        tap("Tab2_Msg");
        assertEquals(View.VISIBLE, host.view("RL_MsgCtx").getVisibility());
        assertEquals("人形检测", ((TextView) host.view("strAlarmType")).getText().toString());
    }

    @Test
    public void recordingStopsAndStartsAgain() throws Exception {
        host.launch(MediaUser.screen(WebP2pRtcActivity.class, "CAM0000000001"));
        host.settle(1500);
        tap("BtnRecordVideo");
        assertEquals(R.mipmap.live_list_btn_video_pre, icon("BtnRecordVideo"));
        host.settle(1500);
        tap("BtnRecordVideo");
        assertEquals(R.mipmap.live_list_btn_video, icon("BtnRecordVideo"));
        // Both recordings go to the same file, so each one is read right after its own stop.
        JSONObject first = recording();
        assertEquals(1280, first.getInt("w"));
        assertTrue(first.getInt("frames") >= 10);

        tap("BtnRecordVideo");
        assertEquals(R.mipmap.live_list_btn_video_pre, icon("BtnRecordVideo"));
        host.settle(500);
        tap("BtnRecordVideo");
        JSONObject second = recording();
        // The second run lasts 500 ms against the first run's 1500 ms, so it must hold fewer
        // frames, though more than zero.
        assertTrue(second.getInt("frames") > 0 && second.getInt("frames") < first.getInt("frames"));
    }

    @Test
    public void otherLiveScreensByIntent() throws Exception {
        host.launch(MediaUser.screen(NewDevVideoActivity.class, "CAM0000000002"));
        host.settle(2500);
        assertEquals(View.GONE, host.view("dev_video_new_ll_Wait").getVisibility());
        assertTrue(rate("dev_video_new_p2ptip") > 0);
        host.top().onBackPressed();
        host.settle(300);

        host.launch(new Intent(AppHost.app(), localDevListActivity.class));
        ListView lan = (ListView) host.view("locadevlistview");
        // Laying the list out at 1080x1920 gives it rows for the pick step to click.
        lan.layout(0, 0, 1080, 1920);
        host.step("pick locadevlistview 0");
        DevInfoModel dev = (DevInfoModel) lan.getItemAtPosition(0);
        // The local screen gets the device id, plus a StreamInfo JSON holding the device's Rtsp
        // address.
        host.launch(new Intent(AppHost.app(), LocalVideoActivity.class).putExtra("DevId", dev.GetDevId())
                .putExtra("StreamInfo", "{\"Rtsp\":\"" + dev.GetRtsp() + "\"}"));
        host.settle(500);
        View surface = host.view("VideoSurface");
        // Drawing the surface onto a bitmap of its own size lets the shadow canvas record each
        // draw call.
        Canvas shown = new Canvas(Bitmap.createBitmap(surface.getWidth(), surface.getHeight(), Bitmap.Config.ARGB_8888));
        surface.draw(shown);
        // The surface drew a frame onto the canvas.
        assertTrue(shadowOf(shown).getDescription().contains(" at (0,0) with height=" + surface.getHeight()));
        host.top().finish();
        host.settle(300);
    }

    @Test
    public void soundTurnedOffAndOnAgainPlaysOnceAndIsFreedWhenOff() throws Exception {
        // A copy-on-write list lets the listener add tracks while the test reads the list.
        List<AudioTrack> tracks = new CopyOnWriteArrayList<>();
        ShadowAudioTrack.OnAudioDataWrittenListener speaker = (track, data, format) -> {
            // Each track is kept once, however many writes it receives.
            if (!tracks.contains(track)) {
                tracks.add(track);
            }
        };
        ShadowAudioTrack.addAudioDataListener(speaker);
        try {
            host.launch(MediaUser.screen(WebP2pRtcActivity.class, "CAM0000000001"));
            host.settle(1500);
            tap("BtnDevAudio");
            host.settle(1500);
            // Sound is switched off and back on without settling, so the second track comes from a
            // quick toggle.
            host.view("BtnDevAudio").performClick();
            host.view("BtnDevAudio").performClick();
            host.settle(1500);
            tap("BtnDevAudio");
            host.settle(300);
            // There must be one track for each period the sound was on, and every one of them
            // released by the end.
            assertEquals(2, tracks.size());
            for (AudioTrack t : tracks) {
                assertEquals(AudioTrack.STATE_UNINITIALIZED, t.getState());
            }
        } finally {
            // The listener is registered globally, so it is removed even when an assertion fails.
            ShadowAudioTrack.removeAudioDataListener(speaker);
        }
    }

    @Test
    public void leavingWhileTheVideoOpensClosesIt() throws Exception {
        MiniNet2 sdk = new MiniNet2();
        // This is the device's control-server link from its cloud record; each round below
        // disconnects the connection found for it.
        String link = DeviceMedia.cloudDev("CAM0000000001").getString("CtlServer");
        Object[][] screens = {{WebP2pRtcActivity.class, "CAM0000000001", "ll_Wait"},
                {NewDevVideoActivity.class, "CAM0000000002", "dev_video_new_ll_Wait"}};
        for (Object[] s : screens) {
            // The device link is down, so the screen is left while its video is still being opened.
            sdk.Jni_DisconTurnOrDev(sdk.Jni_IsConnectTurnOrDev(link));
            host.launch(MediaUser.screen((Class<?>) s[0], (String) s[1]));
            host.top().onBackPressed();
            host.settle(3000);
        }
        // Afterwards each screen must still open normally and hide its wait view.
        for (Object[] s : screens) {
            host.launch(MediaUser.screen((Class<?>) s[0], (String) s[1]));
            host.settle(1500);
            assertEquals(View.GONE, host.view((String) s[2]).getVisibility());
            host.top().onBackPressed();
            host.settle(300);
        }
    }
}
