/*
 * Drives the history-video screen under Robolectric: each test signs in, launches HisVideoActivity
 * for one device, lets time pass with host.settle and reads the playback clock back from
 * tv_time_txt through shown(). Playback is moved on the trv_time ruler, either by a plain drag or
 * by seek(), which first places the ruler so that the drag lands on a chosen second of the day.
 * recording() writes files into the device's card folder before launch, so playback order across
 * an hour boundary can be checked.
 */
package com.garnevex.xxwulian.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import com.garnevex.extend.widget.TimeRuleView;
import com.garnevex.xxwulian.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import stubs.AppHost;
import stubs.Stubs;

@RunWith(RobolectricTestRunner.class)
public class HisVideoTest {
    /**
     * JUnit builds a new instance for each test, so each test gets its own host.
     */
    final AppHost host = new AppHost();

    @Before
    public void setUp() throws Exception {
        Stubs.startAll();
        // The stubs are started before the sign-in, and every test begins signed in.
        MediaUser.signIn(host);
    }

    int shown() {
        // Parses the label as H:M:S into seconds of the day; for example "01:02:03" gives 3*1 +
        // 2*60 + 1*3600 = 3723. A label without three colon-separated fields throws.
        String[] t = ((TextView) host.view("tv_time_txt")).getText().toString().split(":");
        return Integer.parseInt(t[0]) * 3600 + Integer.parseInt(t[1]) * 60 + Integer.parseInt(t[2]);
    }

    @Test
    public void playsTodayMovesOnTheTimelineAndSnapshots() throws Exception {
        host.launch(MediaUser.screen(HisVideoActivity.class, "CAM0000000001"));
        host.settle(1500);
        assertEquals(View.GONE, host.view("iv_Wait").getVisibility());
        int t1 = shown();
        host.settle(1500);
        assertTrue(shown() > t1);

        TimeRuleView rule = (TimeRuleView) host.view("trv_time");
        // seek() treats the ruler's full width as 7200 seconds, so a drag of an eighth of the
        // width moves playback back about 900 seconds.
        MediaUser.drag(rule, rule.getWidth() / 8);
        host.settle(1500);
        int t2 = shown();
        // The expected jump is about 900 seconds; the check allows only 600 of it, to leave some
        // slack.
        assertTrue(t2 < t1 - 600);
        host.settle(1500);
        assertTrue(shown() > t2);

        host.view("BtnScreenshot").performClick();
        host.settle(500);
        assertTrue(MediaUser.storage("snapshot/CAM0000000001.jpg").length() > 0);
    }

    @Test
    public void timelineWithoutRecordingsSaysSo() throws Exception {
        host.launch(MediaUser.screen(HisVideoActivity.class, "CAM0000000002"));
        host.settle(1000);
        TimeRuleView rule = (TimeRuleView) host.view("trv_time");
        MediaUser.drag(rule, rule.getWidth() / 8);
        host.settle(500);
        // A drag onto a stretch with no recording for this device shows the no-video toast and
        // leaves the wait icon hidden.
        assertEquals(AppHost.app().getString(R.string.dev_NoHisVideo), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, host.view("iv_Wait").getVisibility());
    }

    /** The device recorded sec seconds from hour:min:sec today (a file as its card keeps it). */
    static void recording(String devId, int hour, int min, int sec, int len) throws Exception {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, min);
        c.set(Calendar.SECOND, sec);
        // The name is built from the start time and the length; for example 20:59:57 for 4 s gives
        // yyyyMMdd205957_0_4.mp4.
        String name = new SimpleDateFormat("yyyyMMddHHmmss").format(c.getTime()) + "_0_" + len + ".mp4";
        // Files sit under one folder per date (the first eight characters of the name) and one per
        // hour (the next two).
        File f = new File("target/media-sd/" + devId + "/mnt/sd/record/" + name.substring(0, 8) + "/" + name.substring(8, 10) + "/" + name);
        f.getParentFile().mkdirs();
        // The body is a single JSON line holding width, height, length in seconds and tint, ended
        // by a newline.
        Files.write(f.toPath(), ("{\"w\":640,\"h\":360,\"sec\":" + len + ",\"tint\":1}\n").getBytes(StandardCharsets.UTF_8));
    }

    /** The ruler dragged so that it stops at t seconds of the day. */
    void seek(int t) {
        TimeRuleView rule = (TimeRuleView) host.view("trv_time");
        int dx = rule.getWidth() / 8;
        // Puts the ruler dx's worth of time past t, so the drag brings it back to t. With width
        // 800, dx is 100 and 100*7200/800 = 900, so for t = 3661 the ruler is first set to 4561.
        rule.setCurrentTime(t + (int) ((float) dx * 7200 / rule.getWidth()));
        MediaUser.drag(rule, dx);
    }

    @Test
    public void afterAnHoursLastFileComesTheNextHoursFirst() throws Exception {
        // h is 20 before noon and 3 from noon on, so h + 1 stays inside the same day either way.
        int h = Calendar.getInstance().get(Calendar.HOUR_OF_DAY) < 12 ? 20 : 3;
        // With h = 20 the files are: 20:59:57 for 4 s, which runs past the hour to 21:00:01; then
        // 21:00:00 for 20 s; then 21:01:00 for 3 s.
        recording("CAM0000000002", h, 59, 57, 4);
        recording("CAM0000000002", h + 1, 0, 0, 20);
        recording("CAM0000000002", h + 1, 1, 0, 3);
        host.launch(MediaUser.screen(HisVideoActivity.class, "CAM0000000002"));
        host.settle(1000);
        // The day's last file plays to its end, then a file before it.
        seek((h + 1) * 3600 + 61);
        host.settle(4000);
        // h:59:58 falls in the 4-second file that starts at h:59:57, the last file of hour h.
        seek(h * 3600 + 3598);
        host.settle(6000);
        // Six seconds later the clock must be inside the 20-second file that starts at
        // (h+1):00:00.
        assertTrue(shown() >= (h + 1) * 3600 && shown() < (h + 1) * 3600 + 20);
    }

    @Test
    public void dayWithoutRecordingsStopsTheShownDay() throws Exception {
        host.launch(MediaUser.screen(HisVideoActivity.class, "CAM0000000001"));
        host.settle(1500);
        // Tapping the date label opens a date picker, which is set to yesterday and confirmed.
        host.view("tv_date_txt").performClick();
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, -1);
        DatePickerDialog pick = (DatePickerDialog) AppHost.dialog();
        pick.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        pick.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle(1000);
        assertEquals(AppHost.app().getString(R.string.dev_NoHisVideo), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, host.view("iv_Wait").getVisibility());
        int t = shown();
        host.settle(1000);
        // The clock not moving after another second shows that playback has stopped.
        assertEquals(t, shown());
    }
}
