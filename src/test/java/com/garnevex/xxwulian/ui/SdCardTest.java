/*
 * Robolectric tests of the device SD-card browser DevSdActivity. Each test signs in through
 * MediaUser, opens the screen for a camera, and checks the file list, downloads, cancelling and
 * playback. openVideoFolder is the shared path into CAM0000000001's video folder, whose first
 * entry clip_20s.mp4 the download tests act on. icon reads which drawable resource that entry's
 * download button was created from, which is how the tests tell idle, downloading and downloaded
 * apart.
 */
package com.garnevex.xxwulian.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.garnevex.xxwulian.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import stubs.AppHost;
import stubs.Stubs;

@RunWith(RobolectricTestRunner.class)
public class SdCardTest {
    /**
     * JUnit builds one test instance per method, so each test gets its own AppHost.
     */
    final AppHost host = new AppHost();

    @Before
    public void setUp() throws Exception {
        // Stubs.startAll runs before signIn, because signIn reads DeviceCloud.data.
        Stubs.startAll();
        MediaUser.signIn(host);
    }

    ListView openVideoFolder() throws Exception {
        host.launch(MediaUser.screen(DevSdActivity.class, "CAM0000000001"));
        host.settle(300);
        ListView list = (ListView) host.view("DevSdList");
        // The card root holds four entries, and the fourth (index 3) is the video folder. Picking
        // it replaces the list with that folder's contents.
        assertEquals(4, list.getAdapter().getCount());
        assertEquals("video", ((TextView) list.getChildAt(3).findViewById(R.id.txtFileName)).getText().toString());
        host.pick(list, 3);
        host.settle(300);
        assertEquals("clip_20s.mp4", ((TextView) list.getChildAt(0).findViewById(R.id.txtFileName)).getText().toString());
        return list;
    }

    int icon(ListView list) {
        // getCreatedFromResId gives the resource id the drawable was inflated from, so it can be
        // compared with R.drawable values.
        return shadowOf(((ImageView) list.getChildAt(0).findViewById(R.id.download)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void downloadShowsProgressThenPlays() throws Exception {
        ListView list = openVideoFolder();
        // The same button starts a download, cancels it while it runs (ic_cancel), and plays the
        // file once it is downloaded (ic_play).
        list.getChildAt(0).findViewById(R.id.download).performClick();
        host.settle(1200);
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.progress_layout).getVisibility());
        // A text such as "42%" is parsed to 42. A value strictly between 0 and 100 shows the
        // download is mid-way at this point.
        int percent = Integer.parseInt(((TextView) list.getChildAt(0).findViewById(R.id.percent)).getText().toString().replace("%", ""));
        assertTrue(percent > 0 && percent < 100);
        assertEquals(R.drawable.ic_cancel, icon(list));

        host.settle(3000);
        // The finished file lands under Down/<device id>/ in the app's storage folder.
        assertTrue(MediaUser.storage("Down/CAM0000000001/clip_20s.mp4").isFile());
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.progress_layout).getVisibility());
        assertEquals(R.drawable.ic_play, icon(list));

        list.getChildAt(0).findViewById(R.id.download).performClick();
        host.settle(2500);
        assertTrue(host.top() instanceof PlayerActivity);
        // The player's tip joins the device id and the file name with four dashes.
        assertEquals("CAM0000000001----clip_20s.mp4", ((TextView) host.view("txt_tip")).getText().toString());
        assertTrue(((TextView) host.view("time")).getText().toString().endsWith("/00:00:20"));
        // The clip runs 20 seconds, and the position must have moved off 00:00:00, so playback has
        // really started.
        assertNotEquals("00:00:00/00:00:20", ((TextView) host.view("time")).getText().toString());
    }

    @Test
    public void cancelledDownloadLeavesNoFile() throws Exception {
        ListView list = openVideoFolder();
        list.getChildAt(0).findViewById(R.id.download).performClick();
        // After this shorter wait, the second tap lands while the download is still running and
        // cancels it.
        host.settle(700);
        list.getChildAt(0).findViewById(R.id.download).performClick();
        host.settle(3500);
        File dir = MediaUser.storage("Down/CAM0000000001");
        assertFalse(new File(dir, "clip_20s.mp4").exists());
        // Neither the finished file nor its .part file may remain, and the button goes back to
        // ic_down.
        assertFalse(new File(dir, "clip_20s.mp4.part").exists());
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.progress_layout).getVisibility());
        assertEquals(R.drawable.ic_down, icon(list));
    }

    @Test
    public void emptyCardListsNothing() throws Exception {
        host.launch(MediaUser.screen(DevSdActivity.class, "CAM0000000002"));
        host.settle(500);
        // CAM0000000002's card lists no entries, and the ll_Wait indicator must still be hidden
        // rather than left showing.
        assertEquals(0, ((ListView) host.view("DevSdList")).getAdapter().getCount());
        assertEquals(View.GONE, host.view("ll_Wait").getVisibility());
    }

    @Test
    public void emptyFolderListsNothing() throws Exception {
        // CAM0000000001's video folder is read from target/media-sd/CAM0000000001/mnt/sd/video, so
        // this adds an empty subfolder named old there before the screen opens.
        new File("target/media-sd/CAM0000000001/mnt/sd/video/old").mkdirs();
        host.launch(MediaUser.screen(DevSdActivity.class, "CAM0000000001"));
        host.settle(300);
        ListView list = (ListView) host.view("DevSdList");
        host.pick(list, 3);
        host.settle(300);
        // old is listed first in the video folder, and opening it shows zero entries.
        assertEquals("old", ((TextView) list.getChildAt(0).findViewById(R.id.txtFileName)).getText().toString());
        host.pick(list, 0);
        host.settle(300);
        assertEquals(0, list.getAdapter().getCount());
    }
}
