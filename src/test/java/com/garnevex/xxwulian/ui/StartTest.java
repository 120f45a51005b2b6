/*
 * Start-up tests on the login screen. A first run shows a privacy-consent dialog that does not
 * return once agreed, and a backend config without a video host still leaves the login form
 * usable.
 */
package com.garnevex.xxwulian.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.garnevex.xxwulian.R;
import com.garnevex.xxwulian.ui.service.AppData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.AppHost;
import stubs.Backend;
import stubs.Stubs;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    final AppHost host = new AppHost();

    @Before
    public void setUp() throws Exception {
        Stubs.startAll();
    }

    @Test
    public void firstRunAsksForPrivacyConsentThenShowsLogin() {
        host.launch(new Intent(AppHost.app(), UserLoginActivity.class));
        assertNotNull(AppHost.dialog());
        host.dialogButton(AppHost.app().getString(R.string.agree)).performClick();
        host.settle(500);
        assertNull(AppHost.dialog());
        assertTrue(host.top() instanceof UserLoginActivity);
        assertTrue(host.view("et_phone_password").isShown());
        assertTrue(host.view("et_password").isShown());
        assertTrue(host.view("login_check").isShown());

        // A second launch must not show the dialog again, so the agreement is remembered across
        // launches.
        host.launch(new Intent(AppHost.app(), UserLoginActivity.class));
        assertNull(AppHost.dialog());
        assertTrue(host.view("et_phone_password").isShown());
    }

    @Test
    public void aConfigWithoutTheVideoHostStillShowsLogin() throws Exception {
        // Removes video_stream_domain from the Backend config, and clears firstTime so no consent
        // dialog stands between the launch and loading that config.
        Backend.data.getJSONObject("config").remove("video_stream_domain");
        AppHost.app().getSharedPreferences("MyPrefsFile", 0).edit().putBoolean("firstTime", false).apply();
        host.launch(new Intent(AppHost.app(), UserLoginActivity.class));
        host.settle(1000);
        assertTrue(host.view("et_phone_password").isShown());
        // The control port is still 6363 after a config that lacks the video host.
        assertEquals(6363, AppData.GetAppData().controlPort);
    }
}
