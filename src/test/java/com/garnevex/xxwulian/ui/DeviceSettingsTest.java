/*
 * Robolectric tests of one device's settings pages. They cover the settings hub and its links,
 * Ethernet, Wi-Fi and storage, I/O events, detection switches, detection regions drawn on a
 * picture, hour schedules, unbinding, and a device that never answers. Most tests change a value,
 * save it, leave, and reopen the page to see the value read back from the stub device. Pages are
 * opened through DeviceScreens.open with a device id and nRemote, then driven with host.step
 * command strings.
 */
package com.garnevex.xxwulian.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.garnevex.xxwulian.R;
import com.garnevex.xxwulian.ui.dev.DevAiActivity;
import com.garnevex.xxwulian.ui.dev.DevAiRegionActivity;
import com.garnevex.xxwulian.ui.dev.DevAiTimeCtlActivity;
import com.garnevex.xxwulian.ui.dev.DevStoreTimeCtlActivity;
import com.garnevex.xxwulian.ui.service.AppData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Set;

import stubs.AppHost;

@RunWith(RobolectricTestRunner.class)
public class DeviceSettingsTest extends DeviceScreens {

    String text(String id) {
        return ((TextView) host.view(id)).getText().toString();
    }

    boolean checked(String id) {
        return ((CheckBox) host.view(id)).isChecked();
    }

    @Test
    public void settingsHubShowsTheDeviceAndOpensEachPage() {
        open(DeviceSettingActivity.class, "CAM0000000001", 1);
        // The hub shows CAM0000000001's name and its Wi-Fi, storage card and PTZ support.
        assertEquals("客厅摄像机", text("txt_devName"));
        assertEquals("支持WIFI", text("txt_supWifi"));
        assertEquals("支持存储卡", text("txt_supsd"));
        assertEquals("支持PTZ", text("txt_supptz"));
        // Each pair holds a row's view id and the simple class name of the screen it must start.
        // Every started intent must carry the same DevId and nRemote 1.
        String[][] rows = {{"LLay_SdSetting", "DeviceStoreActivity"}, {"LLay_EventMgr", "DeviceEventActivity"},
                {"LLay_NetMgr", "NetSetActivity"}, {"LLay_AISetting", "DevAiActivity"}, {"LLay_CheckRegion", "DevAiRegionActivity"},
                {"LLay_AITimeCtl", "DevAiTimeCtlActivity"}, {"LLay_StoreTimeCtl", "DevStoreTimeCtlActivity"}};
        for (String[] row : rows) {
            host.view(row[0]).performClick();
            android.content.Intent started = shadowOf(AppHost.app()).getNextStartedActivity();
            assertTrue(started.getComponent().getClassName().endsWith("." + row[1]));
            assertEquals("CAM0000000001", started.getStringExtra("DevId"));
            assertEquals(1, started.getIntExtra("nRemote", 0));
        }
        // The cloud storage row starts nothing and only shows a toast.
        host.view("LLay_CloudStoreMgr").performClick();
        assertEquals("正在建设中", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void ethernetChangeIsReadBackAndABadAddressRefused() throws Exception {
        open(NetSetActivity.class, "CAM0000000001", 1);
        host.step("tap btn_eth");
        assertTrue(host.top() instanceof DeviceEthActivity);
        // The Ethernet page starts filled with the device's IP address and MAC.
        assertEquals("192.168.1.64", text("etx_ethIp"));
        assertEquals("3C:6A:2C:10:00:01", text("etx_Mac"));
        host.step("type etx_ethIp 192.168.1.80");
        host.step("type etx_Gateway 192.168.1.254");
        host.step("tap btn_ethInfo");
        assertEquals("修改成功", ShadowToast.getTextOfLatestToast());
        host.step("type etx_ethIp 192.168.1");
        host.step("tap btn_ethInfo");
        assertEquals("修改失败", ShadowToast.getTextOfLatestToast());
        host.step("back");
        host.step("tap btn_eth");
        assertEquals("192.168.1.80", text("etx_ethIp"));
        assertEquals("192.168.1.254", text("etx_Gateway"));
    }

    @Test
    public void wifiNameIsReadBackOnReopening() throws Exception {
        open(NetSetActivity.class, "CAM0000000001", 1);
        host.step("tap btn_wifi");
        // The Wi-Fi name starts empty. Name, password and the enable box are all read back after
        // saving.
        assertEquals("", text("etx_WifiName"));
        host.step("type etx_WifiName 家里WiFi");
        host.step("type etx_WifiPass 12345678");
        host.step("tap cbx_WifiEnable");
        host.step("tap btn_ethInfo");
        assertEquals("修改成功", ShadowToast.getTextOfLatestToast());
        host.step("back");
        host.step("tap btn_wifi");
        assertEquals("家里WiFi", text("etx_WifiName"));
        assertEquals("12345678", text("etx_WifiPass"));
        assertTrue(checked("cbx_WifiEnable"));
        // Each device keeps its own settings.
        open(DeviceWifiActivity.class, "CAM0000000002", 1);
        assertEquals("", text("etx_WifiName"));
    }

    @Test
    public void storeSettingsAreReadBack() throws Exception {
        open(DeviceStoreActivity.class, "CAM0000000001", 1);
        // The card size shows as "30.0GB" with storage enabled. The spinners picked at positions 2
        // and 1 must come back at those same positions.
        assertEquals("30.0GB", text("txt_sdsize"));
        assertTrue(checked("cbx_storeenable"));
        host.step("pick spinner_filelong 2");
        host.step("pick spinner_daylong 1");
        host.step("tap btn_save");
        assertEquals("修改成功", ShadowToast.getTextOfLatestToast());
        host.step("back");
        open(DeviceStoreActivity.class, "CAM0000000001", 1);
        assertEquals(2, ((Spinner) host.view("spinner_filelong")).getSelectedItemPosition());
        assertEquals(1, ((Spinner) host.view("spinner_daylong")).getSelectedItemPosition());
    }

    @Test
    public void ioEventsAreAddedDeletedSavedAndReadBack() throws Exception {
        open(DeviceEventActivity.class, "CAM0000000001", 1);
        RecyclerView events = (RecyclerView) host.view("RV_EventList");
        // The device starts with one event. Opening the add page and backing out adds nothing, so
        // row 0 still shows the capture action.
        assertEquals(1, events.getAdapter().getItemCount());
        host.step("tap TV_addEvt");
        host.step("back");
        events.measure(0, 0);
        events.layout(0, 0, 1080, 1920);
        assertEquals("动作:抓拍", ((TextView) events.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.TV_Action_Type)).getText().toString());
        host.step("tap TV_addEvt");
        host.step("pick Spinner_EvtType 1");
        // Saving event type 1 with action 2 makes two events. Deleting row 0 removes the first
        // event, so after saving and reopening, the one left shows human detection with recording.
        host.step("pick Spinner_Action 2");
        host.step("tap bt_saveEvent");
        assertEquals(2, events.getAdapter().getItemCount());
        // The adapter changed, so the list is laid out again before view holders are looked up.
        events.measure(0, 0);
        events.layout(0, 0, 1080, 1920);
        events.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.btnDelete).performClick();
        assertEquals(1, events.getAdapter().getItemCount());
        host.step("tap TV_saveEvt");
        assertEquals(AppHost.app().getString(R.string.btn_update_ok), ShadowToast.getTextOfLatestToast());
        host.step("back");
        open(DeviceEventActivity.class, "CAM0000000001", 1);
        events = (RecyclerView) host.view("RV_EventList");
        events.measure(0, 0);
        events.layout(0, 0, 1080, 1920);
        assertEquals(1, events.getAdapter().getItemCount());
        View row = events.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("人形检测", ((TextView) row.findViewById(R.id.strTip)).getText().toString());
        assertEquals("动作:录像", ((TextView) row.findViewById(R.id.TV_Action_Type)).getText().toString());
    }

    @Test
    public void firstTriggerDelayIsTheSecondsShown() throws Exception {
        open(DeviceEventActivity.class, "CAM0000000001", 1);
        host.step("tap TV_addEvt");
        // Spinner position 7 of the first-trigger delay shows as "10s后" on the saved row.
        host.step("pick Spinner_First 7");
        host.step("tap bt_saveEvent");
        RecyclerView events = (RecyclerView) host.view("RV_EventList");
        events.measure(0, 0);
        events.layout(0, 0, 1080, 1920);
        assertEquals("10s后", ((TextView) events.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.TV_First_Value)).getText().toString());
    }

    @Test
    public void detectionSwitchesAreReadBack() throws Exception {
        open(DevAiActivity.class, "CAM0000000001", 1);
        // Motion detection starts on and human shape off. Toggling both and saving swaps them on
        // the reopened page.
        assertTrue(checked("cbx_move"));
        assertFalse(checked("cbx_humanShap"));
        host.step("tap cbx_move");
        host.step("tap cbx_humanShap");
        host.step("tap bt_saveEvent");
        assertEquals(AppHost.app().getString(R.string.dev_SetRetOk), ShadowToast.getTextOfLatestToast());
        host.step("back");
        open(DevAiActivity.class, "CAM0000000001", 1);
        assertFalse(checked("cbx_move"));
        assertTrue(checked("cbx_humanShap"));
    }

    @Test
    public void regionDrawnOnTheDevicePictureIsSavedAndReadBack() throws Exception {
        DevAiRegionActivity screen = (DevAiRegionActivity) open(DevAiRegionActivity.class, "CAM0000000001", 1);
        // The wait lets the device picture load into vs_Pic. No region has been drawn yet, so
        // getXYList returns null.
        host.settle(1500);
        assertNotNull(((ImageView) host.view("vs_Pic")).getDrawable());
        assertNull(((TouchView) host.view("touchView")).getXYList());
        host.step("tap cb_addRegion");
        // Three corners are touched, then a fourth touch at (45,42) lands near the first corner at
        // (40,40). That touch ends the region, so the add box unchecks itself and three points are
        // kept.
        for (String pt : new String[]{"40 40", "200 40", "200 150", "45 42"}) {
            host.step("touch touchView " + pt);
        }
        assertFalse(checked("cb_addRegion"));
        host.step("tap cb_ai_md");
        host.step("tap bt_saveEvent");
        host.step("back");
        open(DevAiRegionActivity.class, "CAM0000000001", 1);
        java.util.List<TouchView.RoundBall> drawn = ((TouchView) host.view("touchView")).getXYList();
        assertEquals(3, drawn.size());
        // The second point (x 200) lies right of the first (x 40), so points are kept in the order
        // drawn.
        assertTrue(drawn.get(1).getCurrentX() > drawn.get(0).getCurrentX());
        assertTrue(checked("cb_ai_md"));
        assertFalse(checked("cb_ai_humen"));
    }

    @Test
    public void aRegionReadBackIsEditedInPlace() throws Exception {
        open(DevAiRegionActivity.class, "CAM0000000001", 1);
        host.settle(1500);
        host.step("tap cb_addRegion");
        for (String pt : new String[]{"40 40", "200 40", "200 150", "45 42"}) {
            host.step("touch touchView " + pt);
        }
        host.step("tap cb_ai_md");
        host.step("tap bt_saveEvent");
        host.step("back");
        open(DevAiRegionActivity.class, "CAM0000000001", 1);
        host.settle(1500);
        // On the reopened page, human detection is turned on and one touch at (42,42) is made near
        // an existing corner. After saving, the region still has three points and both switches
        // are on.
        host.step("tap cb_ai_humen");
        host.step("tap cb_addRegion");
        host.step("touch touchView 42 42");
        host.step("tap bt_saveEvent");
        host.step("back");
        open(DevAiRegionActivity.class, "CAM0000000001", 1);
        assertEquals(3, ((TouchView) host.view("touchView")).getXYList().size());
        assertTrue(checked("cb_ai_md"));
        assertTrue(checked("cb_ai_humen"));
    }

    @Test
    public void leavingTheRegionScreenEndsItsTimer() throws Exception {
        Set<Thread> before = running(DevAiRegionActivity.TaskThreadRun.class);
        // The offline device sends no picture, so the timer would wait for it.
        open(DevAiRegionActivity.class, "CAM0000000004", 1);
        host.step("back");
        host.settle(1500);
        // Only TaskThreadRun threads started by this screen count. 1.5 seconds after back, none
        // may remain.
        Set<Thread> left = running(DevAiRegionActivity.TaskThreadRun.class);
        left.removeAll(before);
        assertTrue(left.isEmpty());
    }

    @Test
    public void bothHourSchedulesAreReadBack() throws Exception {
        // Both schedule screens are checked the same way. Hour 3 starts on, and after it is turned
        // off and saved, the reopened screen shows hour 3 off and hour 4 on.
        for (Class<?> screen : new Class<?>[]{DevAiTimeCtlActivity.class, DevStoreTimeCtlActivity.class}) {
            open(screen, "CAM0000000001", 1);
            assertTrue(checked("cb_hour3"));
            host.step("tap cb_hour3");
            host.step("tap btn_save");
            host.step("back");
            open(screen, "CAM0000000001", 1);
            assertFalse(checked("cb_hour3"));
            assertTrue(checked("cb_hour4"));
        }
        // The two schedules are kept apart.
        host.step("back");
        // CAM0000000002's detection schedule is left alone and still has hour 3 on.
        open(DevAiTimeCtlActivity.class, "CAM0000000002", 1);
        assertTrue(checked("cb_hour3"));
    }

    @Test
    public void unbindRemovesTheDeviceFromTheList() throws Exception {
        open(DeviceSettingActivity.class, "CAM0000000002", 1);
        // Two taps unbind the device. The page then closes and only CAM0000000002 leaves AppData,
        // while CAM0000000001 stays.
        host.step("tap LLay_UnBindDev");
        host.step("tap UnbindDev");
        host.settle(1000);
        assertFalse(host.top() instanceof DeviceSettingActivity);
        assertNull(AppData.GetAppData().GetDevInfo("CAM0000000002", 1));
        assertNotNull(AppData.GetAppData().GetDevInfo("CAM0000000001", 1));
    }

    @Test
    public void unbindOfADeviceNotTheUsersIsRefused() throws Exception {
        // The LAN list is opened first so that CAM0000000003, found there, can be opened with
        // nRemote 0. Unbinding it closes the page, leaves the user's three remote devices in
        // place, and never adds it to them.
        host.launch(new android.content.Intent(AppHost.app(), localDevListActivity.class));
        host.settle(500);
        open(DeviceSettingActivity.class, "CAM0000000003", 0);
        host.step("tap LLay_UnBindDev");
        host.step("tap UnbindDev");
        host.settle(1000);
        assertFalse(host.top() instanceof DeviceSettingActivity);
        java.util.List<com.garnevex.xxwulian.ui.model.DevInfoModel> mine = new java.util.ArrayList<>();
        AppData.GetAppData().GetRemoteDevMaps_(mine);
        assertEquals(3, mine.size());
        assertNull(AppData.GetAppData().GetDevInfo("CAM0000000003", 1));
    }

    @Test
    public void aDeviceThatDoesNotAnswerLeavesTheScreenWaiting() throws Exception {
        // The offline CAM0000000004 never answers. Two seconds later the progress bar still shows
        // and the name field is empty.
        open(DeviceWifiActivity.class, "CAM0000000004", 1);
        host.settle(2000);
        assertEquals(View.VISIBLE, host.view("pgb_loading").getVisibility());
        assertEquals("", text("etx_WifiName"));
        assertTrue(new com.ixretro.sdk.base.MiniNet2().Jni_IsConnectTurnOrDev("control.example|7100") > 100);
    }
}
