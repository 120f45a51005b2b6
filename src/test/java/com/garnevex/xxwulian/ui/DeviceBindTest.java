/*
 * Robolectric tests of adding a device. They cover binding by a typed id and code, filling the
 * fields from a scanned label or from the LAN popup, refusing an empty code, encoding Wi-Fi
 * details in a QR code, and the Wi-Fi screen's receivers after leaving it. Screens are driven
 * through host.step command strings such as "type <view id> <text>" and "tap <view id>". Results
 * are read from the latest toast and from AppData's device lookup. Login and the user's device
 * list come from DeviceScreens.setUp.
 */
package com.garnevex.xxwulian.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import com.garnevex.xxwulian.R;
import com.garnevex.xxwulian.ui.service.AppData;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.yxing.ScanCodeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

import stubs.AppHost;

@RunWith(RobolectricTestRunner.class)
public class DeviceBindTest extends DeviceScreens {

    void openBinding() {
        host.launch(new Intent(AppHost.app(), BindingActivity.class));
    }

    String text(String id) {
        return ((TextView) host.view(id)).getText().toString();
    }

    @Test
    public void bindByTypedIdAndCodeListsTheDevice() throws Exception {
        openBinding();
        host.step("type et_sbid CAM0000000003");
        host.step("type et_bdm 333333");
        host.step("tap submit");
        host.settle(1000);
        // Success shows as the bind-OK string in a toast, and the device can then be looked up in
        // AppData.
        assertEquals(AppHost.app().getString(R.string.txt_BindDevOk), ShadowToast.getTextOfLatestToast());
        assertNotNull(AppData.GetAppData().GetDevInfo("CAM0000000003", 1));
    }

    @Test
    public void scannedLabelFillsTheFields() throws Exception {
        openBinding();
        host.step("grant android.permission.CAMERA android.permission.READ_MEDIA_IMAGES android.permission.READ_MEDIA_VISUAL_USER_SELECTED");
        // What the camera reads from the device's label (the start command shows it the label image).
        host.step("set " + ScanCodeActivity.SCAN_SETTING + " DEV:CAM0000000003;333333");
        // The scan returns to BindingActivity, which splits the label text
        // "DEV:CAM0000000003;333333" into the id field and the code field.
        host.step("tap scanner");
        host.settle(1000);
        assertTrue(host.top() instanceof BindingActivity);
        assertEquals("CAM0000000003", text("et_sbid"));
        assertEquals("333333", text("et_bdm"));
    }

    @Test
    public void lanDeviceIsPickedFromThePopup() throws Exception {
        openBinding();
        host.step("tap list_icon");
        // Position 1 of the popup is the LAN device CAM0000000003 with code 333333. Picking it
        // fills both fields without any typing.
        host.step("pick poplist 1");
        assertEquals("CAM0000000003", text("et_sbid"));
        assertEquals("333333", text("et_bdm"));
    }

    @Test
    public void emptyBindFieldFailsAndBindsNothing() throws Exception {
        openBinding();
        host.step("type et_sbid CAM0000000003");
        // Only the id is typed, so the code field is empty. The bind fails with the fail toast and
        // AppData gains no device.
        host.step("tap submit");
        host.settle(1000);
        assertEquals(AppHost.app().getString(R.string.txt_BindDevFail), ShadowToast.getTextOfLatestToast());
        assertNull(AppData.GetAppData().GetDevInfo("CAM0000000003", 1));
    }

    @Test
    public void wifiQrCodeCarriesNameAndPassword() throws Exception {
        host.launch(new Intent(AppHost.app(), EwmActivity.class));
        // Pressing generate before a network name is typed only shows the choose-network toast.
        host.step("tap camaraadd_btn");
        assertEquals(AppHost.app().getString(R.string.choise_wlan_name), ShadowToast.getTextOfLatestToast());
        host.step("type camareadd_ssid_text 家里WiFi");
        host.step("type camaraadd_password_edit 12345678");
        host.step("tap camaraadd_btn");
        // The QR image is read back pixel by pixel and decoded with ZXing. The payload is the
        // name, then " \n ", then the password, giving "家里WiFi \n 12345678" here.
        Bitmap qr = ((BitmapDrawable) ((ImageView) host.view("camaraadd_erweima")).getDrawable()).getBitmap();
        int[] px = new int[qr.getWidth() * qr.getHeight()];
        qr.getPixels(px, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        assertEquals("家里WiFi \n 12345678", new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), px)))).getText());
    }

    @Test
    public void leavingTheWifiCodeScreenUnregistersItsReceiver() throws Exception {
        host.step("grant android.permission.ACCESS_COARSE_LOCATION android.permission.ACCESS_FINE_LOCATION");
        host.launch(new Intent(AppHost.app(), EwmActivity.class));
        host.step("back");
        // The screen is opened and left at once. No registered receiver may then be of
        // EwmActivity's class or one of its nested classes, whose names all start with the
        // activity's name.
        for (ShadowApplication.Wrapper w : shadowOf(AppHost.app()).getRegisteredReceivers()) {
            assertFalse(w.broadcastReceiver.getClass().getName().startsWith(EwmActivity.class.getName()));
        }
    }
}
