package com.garnevex.xxwulian.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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

import stubs.AppHost;
import stubs.Stubs;

@RunWith(RobolectricTestRunner.class)
public class HisVideoTest {
    final AppHost host = new AppHost();

    @Before
    public void setUp() throws Exception {
        Stubs.startAll();
        MediaUser.signIn(host);
    }

    int shown() {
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
        MediaUser.drag(rule, rule.getWidth() / 8);
        host.settle(1500);
        int t2 = shown();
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
        assertEquals(AppHost.app().getString(R.string.dev_NoHisVideo), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, host.view("iv_Wait").getVisibility());
    }
}
