package com.garnevex.xxwulian.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DeviceSettingsTest extends DeviceScreens {

    @Test
    public void wifiNameIsReadBackOnReopening() throws Exception {
        open(DeviceWifiActivity.class, "CAM0000000001", 1);
        host.step("type etx_WifiName 家里WiFi");
        host.step("type etx_WifiPass 12345678");
        host.step("tap cbx_WifiEnable");
        host.step("tap btn_ethInfo");
        assertEquals("修改成功", ShadowToast.getTextOfLatestToast());
        host.step("back");
        open(DeviceWifiActivity.class, "CAM0000000001", 1);
        assertEquals("家里WiFi", ((EditText) host.view("etx_WifiName")).getText().toString());
        assertTrue(((CheckBox) host.view("cbx_WifiEnable")).isChecked());
    }
}
