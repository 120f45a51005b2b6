/*
 * Robolectric tests of the alarm screens. Each test signs a user in through freshly started stub
 * services and raises alarms from stub devices. It then checks the pushed list in
 * ErrorListActivity, the dialog listing an alarm's files, the picture and clip screens those files
 * open, and the history list. The list and backToTheList helpers lay out views and rebuild the
 * list screen so that its rows can be read.
 */
package com.garnevex.xxwulian.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.garnevex.extend.opengl.common.video.VideoSurface;
import com.garnevex.xxwulian.R;
import com.garnevex.xxwulian.ui.dlg.AlarmMsgDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.AppHost;
import stubs.DeviceMedia;
import stubs.Stubs;

@RunWith(RobolectricTestRunner.class)
public class AlarmTest {
    final AppHost host = new AppHost();

    @Before
    public void setUp() throws Exception {
        Stubs.startAll();
        MediaUser.signIn(host);
    }

    /**
     * Looks a TextView up by its resource name string rather than an R.id constant, the same way
     * the host's view helper names views.
     */
    String text(View row, String id) {
        return ((TextView) row.findViewById(AppHost.app().getResources().getIdentifier(id, "id", AppHost.app().getPackageName()))).getText().toString();
    }

    RecyclerView list(String id) {
        RecyclerView rv = (RecyclerView) host.view(id);
        // A RecyclerView has no child rows until it is measured and laid out. The fixed 1080x1920
        // frame gives it room, so getChildAt(0) returns the first row.
        rv.measure(0, 0);
        rv.layout(0, 0, 1080, 1920);
        return rv;
    }

    /** Back from a file's screen through the alarm's dialog to a new alarm list. */
    void backToTheList() {
        // Order matters. The file's screen closes first, then the alarm dialog under it, then the
        // list screen itself. A new ErrorListActivity is launched afterwards so its lists load
        // again.
        host.top().onBackPressed();
        AppHost.dialog().dismiss();
        host.top().onBackPressed();
        host.settle(300);

        host.launch(new Intent(AppHost.app(), ErrorListActivity.class));
        host.settle(500);
    }

    @Test
    public void pushedAlarmOpensItsPictureAndClipThenIsInTheHistory() throws Exception {
        host.launch(new Intent(AppHost.app(), ErrorListActivity.class));
        DeviceMedia.raiseAlarm("CAM0000000001", 0);
        host.settle(500);
        RecyclerView pushed = list("devlist");
        // One raised alarm gives exactly one row. Its tip joins the device id and the region id,
        // for example "CAM0000000001 区域ID:0" for region 0.
        assertEquals(1, pushed.getAdapter().getItemCount());
        View row = pushed.getChildAt(0);
        assertEquals("CAM0000000001 区域ID:0", text(row, "strTip"));
        assertEquals("移动侦测", text(row, "strAlarmType"));

        row.findViewById(R.id.btnEdit).performClick();
        host.settle(800);
        assertTrue(AppHost.dialog() instanceof AlarmMsgDialog);
        ListView files = (ListView) host.view("lvw_FileList");
        assertEquals(2, files.getAdapter().getCount());
        // Position 0 in the file list opens JpgViewActivity and position 1 opens
        // VideoViewActivity, as the checks after each pick show.
        host.pick(files, 0);
        host.settle(2000);
        assertTrue(host.top() instanceof JpgViewActivity);
        assertEquals(View.GONE, host.view("pgb_loading").getVisibility());
        assertTrue(((ImageView) host.view("igv_imageView")).getDrawable() instanceof BitmapDrawable);

        host.top().onBackPressed();
        host.settle(300);
        host.pick(files, 1);
        host.settle(1500);
        assertTrue(host.top() instanceof VideoViewActivity);
        assertEquals(View.GONE, host.top().findViewById(R.id.pgb_loading).getVisibility());
        VideoSurface clip = (VideoSurface) host.view("igv_imageView");
        backToTheList();
        // The clip's screen is gone: its player gives it no more frames.
        clip.surfaceDestroyed(null);
        host.settle(500);
        // The surface is drawn into an offscreen bitmap. Robolectric's shadow canvas records each
        // bitmap drawn in its description, so the absence of " at (0,0) with height=" means no
        // frame was drawn once the surface was gone.
        Canvas shown = new Canvas(Bitmap.createBitmap(clip.getWidth(), clip.getHeight(), Bitmap.Config.ARGB_8888));
        clip.draw(shown);
        assertFalse(shadowOf(shown).getDescription().contains(" at (0,0) with height="));
        // The switch brings the history list into view. The alarm just pushed comes first in it,
        // and an entry of another type follows.
        host.view("switchmultibutton").performClick();
        RecyclerView history = list("hislist");
        assertEquals(View.VISIBLE, history.getVisibility());
        assertEquals(3, history.getAdapter().getItemCount());
        assertEquals("CAM0000000001 区域ID:0", text(history.getChildAt(0), "strTip"));
        assertEquals("移动侦测", text(history.getChildAt(0), "strAlarmType"));
        assertEquals("人形检测", text(history.getChildAt(1), "strAlarmType"));
    }

    @Test
    public void alarmsComeOnlyFromTheUsersDevicesAndOpenTheirOwnFiles() throws Exception {
        host.launch(new Intent(AppHost.app(), ErrorListActivity.class));
        DeviceMedia.raiseAlarm("CAM0000000003", 0);
        // CAM0000000003 raises an alarm too, yet only CAM0000000002's alarm reaches the list.
        // Region id 5 shows in its tip.
        DeviceMedia.raiseAlarm("CAM0000000002", 5);
        host.settle(500);
        RecyclerView pushed = list("devlist");
        assertEquals(1, pushed.getAdapter().getItemCount());
        assertEquals("CAM0000000002 区域ID:5", text(pushed.getChildAt(0), "strTip"));

        pushed.getChildAt(0).findViewById(R.id.btnEdit).performClick();
        host.settle(800);
        host.pick(host.view("lvw_FileList"), 0);
        host.settle(300);
        // The file opened must lie under the alarming device's own download folder, not under
        // another device's folder.
        assertTrue(host.top().getIntent().getStringExtra("FilePath").contains("/Dev/CAM0000000002/DownFile/mnt/sd/hisinfo/"));
        backToTheList();
        RecyclerView history = list("hislist");
        assertEquals(3, history.getAdapter().getItemCount());
        assertEquals("CAM0000000002 区域ID:5", text(history.getChildAt(0), "strTip"));
    }
}
