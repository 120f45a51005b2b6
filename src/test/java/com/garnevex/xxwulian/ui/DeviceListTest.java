/*
 * Robolectric tests of the home screen and the device lists. They cover the tip service's
 * notification and the home tiles, the remote list with online state, video and settings rows, row
 * snapshots, LAN search and connection, how a device's series text is shown, and stopping the LAN
 * screen's countdown thread. Rows are found by the device id shown in txtDevId, so the tests never
 * depend on row order. The stub cloud's JSON can be changed during a test and reloaded through
 * ReqUserDevList to alter what the rows show.
 */
package com.garnevex.xxwulian.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.garnevex.xxwulian.R;
import com.garnevex.xxwulian.ui.dlg.CapturePicDialog;
import com.garnevex.xxwulian.ui.dlg.WaitConDlg;
import com.garnevex.xxwulian.ui.myset.MyMainActivity;
import com.garnevex.xxwulian.ui.service.AppData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.util.List;
import java.util.Set;

import stubs.AppHost;
import stubs.DeviceCloud;

@RunWith(RobolectricTestRunner.class)
public class DeviceListTest extends DeviceScreens {

    View row(ListView list, String devId) {
        // Only rows laid out as children are searched, so list() must have laid the ListView out
        // first. An id that no row shows fails the test with an AssertionError.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (devId.contentEquals(((TextView) list.getChildAt(i).findViewById(R.id.txtDevId)).getText())) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + devId);
    }

    int position(ListView list, String devId) {
        // performItemClick needs both the row view and its adapter position, so the row found by
        // id is turned back into its position.
        return list.getPositionForView(row(list, devId));
    }

    @Test
    public void notificationOpensTheDeviceHomeWhoseTilesOpenTheirScreens() throws Exception {
        // Robolectric queues started services instead of running them. The next one queued must be
        // TipService, which is then built and given start commands with ids 1 and 2 by hand.
        Intent service = shadowOf(AppHost.app()).getNextStartedService();
        assertEquals(TipService.class.getName(), service.getComponent().getClassName());
        ServiceController<TipService> tip = Robolectric.buildService(TipService.class, service).create().startCommand(0, 1);
        tip.startCommand(0, 2);
        // After 10.5 seconds of scheduler time, the two start commands have produced exactly one
        // notification.
        host.settle(10500);
        List<Notification> shown = shadowOf((NotificationManager) AppHost.app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertEquals(1, shown.size());
        // Sending the notification's PendingIntent must bring up IndexActivity.
        shown.get(0).contentIntent.send();
        host.settle(300);
        assertTrue(host.top() instanceof IndexActivity);
        // The screen each home tile must start, in adapter order: tile i starts tiles[i].
        Class<?>[] tiles = {RemoteDeviceListActivity.class, localDevListActivity.class, ErrorListActivity.class, MyMainActivity.class,
                BindingActivity.class, EwmActivity.class, MyActivity.class, VenueActivity.class};
        RecyclerView grid = (RecyclerView) host.view("recycler");
        grid.measure(0, 0);
        grid.layout(0, 0, 1080, 1920);
        for (int i = 0; i < tiles.length; i++) {
            // findViewHolderForAdapterPosition returns a holder only after layout, which is why
            // the grid is measured and laid out above.
            grid.findViewHolderForAdapterPosition(i).itemView.performClick();
            assertEquals(tiles[i].getName(), shadowOf(AppHost.app()).getNextStartedActivity().getComponent().getClassName());
        }
        // A stopped service posts nothing more
        tip.destroy();
        // After another 10.5 seconds with the service destroyed, the count must still be one.
        host.settle(10500);
        assertEquals(1, shadowOf((NotificationManager) AppHost.app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().size());
    }

    @Test
    public void remoteListShowsOnlineStateAndItsRowsOpenVideoAndSettings() throws Exception {
        host.launch(new Intent(AppHost.app(), RemoteDeviceListActivity.class));
        ListView list = list("remotedevlistview");
        // The cloud lists three devices. CAM0000000004 shows its tip and a disabled settings
        // button, while CAM0000000001 hides its tip.
        assertEquals(3, list.getCount());
        assertEquals(View.GONE, host.view("pgb_loading").getVisibility());
        assertEquals(View.GONE, row(list, "CAM0000000001").findViewById(R.id.txt_DevTip).getVisibility());
        assertEquals(View.VISIBLE, row(list, "CAM0000000004").findViewById(R.id.txt_DevTip).getVisibility());
        assertFalse(row(list, "CAM0000000004").findViewById(R.id.BtnSetting).isEnabled());

        // Clicking a remote row starts WebP2pRtcActivity with the device id and the control server
        // as a "host|port" string.
        list.performItemClick(row(list, "CAM0000000002"), position(list, "CAM0000000002"), 0);
        Intent video = shadowOf(AppHost.app()).getNextStartedActivity();
        assertEquals(WebP2pRtcActivity.class.getName(), video.getComponent().getClassName());
        assertEquals("CAM0000000002", video.getStringExtra("DevId"));
        assertEquals("control.example|7100", video.getStringExtra("IpPort"));

        row(list, "CAM0000000001").findViewById(R.id.BtnSetting).performClick();
        host.settle(300);
        assertTrue(host.top() instanceof DeviceSettingActivity);
        assertEquals("CAM0000000001", ((TextView) host.view("txt_devid")).getText().toString());
    }

    @Test
    public void rowPictureButtonTakesAPictureThatBecomesTheRowImage() throws Exception {
        host.launch(new Intent(AppHost.app(), RemoteDeviceListActivity.class));
        ListView list = list("remotedevlistview");
        // The picture is shown in CapturePicDialog once loading ends. It is also saved as <id>.jpg
        // under the snapshot base path, where the stub picture decodes 640 pixels wide.
        row(list, "CAM0000000001").findViewById(R.id.BtnGetPic).performClick();
        host.settle(2500);
        CapturePicDialog dlg = (CapturePicDialog) AppHost.dialog();
        assertNotNull(((ImageView) dlg.findViewById(R.id.DevCpaturePicView)).getDrawable());
        assertEquals(View.GONE, dlg.findViewById(R.id.pgb_loading).getVisibility());
        File snapshot = new File(AppData.GetAppData().GetBasePath("snapshot") + "CAM0000000001.jpg");
        assertEquals(640, BitmapFactory.decodeFile(snapshot.getPath()).getWidth());
    }

    @Test
    public void lanSearchListsDevicesThatConnectThenOpenVideo() throws Exception {
        host.launch(new Intent(AppHost.app(), localDevListActivity.class));
        ListView list = list("locadevlistview");
        // LAN search finds two devices and then hides the progress bar.
        assertEquals(2, list.getCount());
        assertEquals(View.GONE, host.view("pgb_loading").getVisibility());
        // The first click shows WaitConDlg while the device connects, and after 1.5 seconds it is
        // gone. A second click then starts video with IsLocalDev 1 and an IpPort ending in
        // "|10033".
        list.performItemClick(row(list, "CAM0000000003"), position(list, "CAM0000000003"), 0);
        assertTrue(AppHost.dialog() instanceof WaitConDlg);
        host.settle(1500);
        assertFalse(AppHost.dialog() instanceof WaitConDlg);
        list.performItemClick(row(list, "CAM0000000003"), position(list, "CAM0000000003"), 0);
        Intent video = shadowOf(AppHost.app()).getNextStartedActivity();
        assertEquals(WebP2pRtcActivity.class.getName(), video.getComponent().getClassName());
        assertEquals(1, video.getIntExtra("IsLocalDev", 0));
        assertTrue(video.getStringExtra("IpPort").endsWith("|10033"));
        // Launching that intent must hide the waiting layout within a second.
        host.launch(video);
        host.settle(1000);
        assertEquals(View.GONE, host.view("ll_Wait").getVisibility());
    }

    @Test
    public void aRowTakesTheSeriesOfEightCharactersItIsGiven() throws Exception {
        host.launch(new Intent(AppHost.app(), RemoteDeviceListActivity.class));
        ListView list = list("remotedevlistview");
        // The row first shows "b200a1". Once the second device's series in the cloud data is set
        // to "00a1010f" and the list is requested again, the row shows that text unchanged.
        assertEquals("b200a1", ((TextView) row(list, "CAM0000000002").findViewById(R.id.txtDevSeries)).getText().toString());
        DeviceCloud.data.getJSONArray("devices").getJSONObject(1).put("series", "00a1010f");
        AppData.GetAppData().ReqUserDevList();
        host.settle(1000);
        list = list("remotedevlistview");
        assertEquals("00a1010f", ((TextView) row(list, "CAM0000000002").findViewById(R.id.txtDevSeries)).getText().toString());
    }

    @Test
    public void devicesWhoseSeriesIsShortOrHasALetterAreListed() throws Exception {
        // A six-character series "a1010f" and one holding the letter "y" do not keep a device off
        // the list, and its settings screen shows each series as given.
        DeviceCloud.data.getJSONArray("devices").getJSONObject(0).put("series", "a1010f");
        DeviceCloud.data.getJSONArray("devices").getJSONObject(1).put("series", "00y1a0a1010f");
        AppData.GetAppData().ReqUserDevList();
        host.settle(1000);
        open(DeviceSettingActivity.class, "CAM0000000001", 1);
        assertEquals("a1010f", ((TextView) host.view("txt_DevSeries")).getText().toString());
        open(DeviceSettingActivity.class, "CAM0000000002", 1);
        assertEquals("00y1a0a1010f", ((TextView) host.view("txt_DevSeries")).getText().toString());
    }

    @Test
    public void leavingTheLanListEndsItsCountdown() throws Exception {
        // Threads already running TaskThreadRun are noted first, so only threads started by this
        // screen count. 1.5 seconds after back, none of those may still be running.
        Set<Thread> before = running(localDevListActivity.TaskThreadRun.class);
        host.launch(new Intent(AppHost.app(), localDevListActivity.class));
        host.step("back");
        host.settle(1500);
        Set<Thread> left = running(localDevListActivity.TaskThreadRun.class);
        left.removeAll(before);
        assertTrue(left.isEmpty());
    }
}
