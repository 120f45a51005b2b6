/*
 * Robolectric tests for the feedback list and the in-app web screen. The feedback tests either
 * store a login token in the "AppPrefs" preferences or leave it out, launch FeedbackActivity, and
 * let the host run queued work before reading list rows or the latest toast. The web tests launch
 * CustomerServiceActivity with a "URL" extra. Robolectric renders no pages, so they drive the
 * WebViewClient and WebChromeClient that the activity installed on its WebView through
 * ShadowWebView, and record page history by hand.
 */
package com.garnevex.xxwulian.ui.frag;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.util.Map;

import stubs.AccountApi;
import stubs.AppHost;
import stubs.Stubs;

@RunWith(RobolectricTestRunner.class)
public class FeedbackWebTest {
    /**
     * JUnit 4 makes a new test-class instance for each test method, so each test gets its own host
     * and launched activities are not shared.
     */
    final AppHost host = new AppHost();

    @Before
    public void setUp() throws Exception {
        // Runs before every test, so each test starts against the stub servers whose data it then
        // edits or reads.
        Stubs.startAll();
    }

    @Test
    public void feedbackListsTheUsersReportsWithTheirState() throws Exception {
        // commit writes synchronously, so the token for user "1" is stored before the activity
        // reads it at launch.
        AppHost.app().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE).edit().putString("Token", AccountApi.tokenFor("1")).commit();
        host.launch(new Intent(AppHost.app(), FeedbackActivity.class));
        host.settle(1000);
        RecyclerView list = (RecyclerView) host.view("recyclerView");
        // The list is measured and laid out by hand to a 1080x1920 frame so its rows are bound
        // before findViewHolderForAdapterPosition is called.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        assertEquals(2, list.getAdapter().getItemCount());
        // Position 1 is the second of the two reports, and both its status text and its text
        // colour are checked.
        TextView status = list.findViewHolderForAdapterPosition(1).itemView.findViewById(com.garnevex.xxwulian.R.id.text_status);
        assertEquals("正在处理", status.getText().toString());
        assertEquals(Color.parseColor("#5B8CFF"), status.getCurrentTextColor());
    }

    @Test
    public void feedbackLoggedOutShowsTheServersMessage() {
        // No token is stored, so the only toast expected is the reply text the stub gives a
        // request without a login.
        host.launch(new Intent(AppHost.app(), FeedbackActivity.class));
        host.settle(1000);
        assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Builds a main-frame GET request with a user gesture, for calling the WebResourceRequest
     * overload of shouldOverrideUrlLoading with a chosen URL.
     */
    static WebResourceRequest link(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        };
    }

    @Test
    public void webScreenLoadsItsUrlFollowsLinksAndBackWalksHistory() {
        host.launch(new Intent(AppHost.app(), CustomerServiceActivity.class).putExtra("URL", "https://policy-host.example/help/index.html"));
        WebView web = (WebView) host.view("webView");
        ShadowWebView shadow = shadowOf(web);
        assertEquals("https://policy-host.example/help/index.html", shadow.getLastLoadedUrl());
        // the page engine records each page it shows
        shadow.pushEntryToHistory(shadow.getLastLoadedUrl());
        // onPageStarted and onPageFinished are called directly, and the loading view must go from
        // VISIBLE to GONE between them.
        shadow.getWebViewClient().onPageStarted(web, shadow.getLastLoadedUrl(), null);
        assertEquals(View.VISIBLE, host.view("loading_view").getVisibility());
        shadow.getWebViewClient().onPageFinished(web, shadow.getLastLoadedUrl());
        assertEquals(View.GONE, host.view("loading_view").getVisibility());

        // The client returns true for the link, so it handles the navigation itself, and the next
        // assert shows it loaded the URL into the same WebView.
        assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(web, link("https://policy-host.example/help/faq.html")));
        assertEquals("https://policy-host.example/help/faq.html", shadow.getLastLoadedUrl());
        shadow.pushEntryToHistory(shadow.getLastLoadedUrl());
        // With two entries in history, the first back press must call goBack once and keep the
        // activity open. The second press must finish the activity, so the test expects that
        // goBack left no page to return to.
        host.top().onBackPressed();
        assertEquals(1, shadow.getGoBackInvocations());
        assertFalse(host.top().isFinishing());
        host.top().onBackPressed();
        assertTrue(host.top().isFinishing());
    }

    @Test
    public void webScreenFileInputGoesToTheChooserAndGetsThePickedFile() {
        host.launch(new Intent(AppHost.app(), CustomerServiceActivity.class).putExtra("URL", "https://policy-host.example/help/upload.html"));
        Activity a = host.top();
        WebView web = (WebView) host.view("webView");
        // A one-slot array lets the lambda store the Uri[] that the file-chooser callback
        // receives.
        Uri[][] got = new Uri[1][];
        shadowOf(web).getWebChromeClient().onShowFileChooser(web, value -> got[0] = value, null);
        // The chooser must be started for a result from the activity, and it must wrap a
        // GET_CONTENT intent limited to the image and video MIME types.
        Intent chooser = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertArrayEquals(new String[]{"image/*", "video/*"}, pick.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));

        Uri photo = Uri.parse("content://media/external/images/media/5");
        // Sending RESULT_OK back with the picked Uri as the data must deliver a one-element array
        // to the callback.
        shadowOf(a).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(photo));
        assertArrayEquals(new Uri[]{photo}, got[0]);
    }
}
