/*
 * Reads and writes a device's wlan0 settings: network name, password and enable flag. onCreate
 * blocks the form, resolves a command channel from the device's IpPort and asks ExtendSdk for its
 * IP info. Message 320 fills the fields from the data.wlan0 object and re-enables the form. The
 * save button sends the trimmed name and password, plus the checkbox as 1 or 0, through
 * SetWlan0Info, and message 321 reports the outcome as a toast.
 */
package com.garnevex.xxwulian.ui;

import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.alibaba.fastjson.JSONObject;
import com.ixretro.sdk.base.MiniNet2;
import com.garnevex.xxwulian.R;
import com.garnevex.xxwulian.ui.ctl.ChildClickRelativeLayout;
import com.garnevex.xxwulian.ui.model.DevInfoModel;
import com.garnevex.xxwulian.ui.service.AppData;
import com.garnevex.xxwulian.ui.service.ExtendSdk;
import com.garnevex.xxwulian.ui.service.IUIMessage;

public class DeviceWifiActivity extends AppCompatActivity implements IUIMessage {
    static String tag = "DeviceWifiActivity";

    private Toolbar toolbar;

    private EditText etx_WifiName;
    private EditText etx_WifiPass;
    private CheckBox cbx_WifiEnable;
    private ChildClickRelativeLayout ccRelativeLayout;
    private Button btn_ethInfo;
    private String strDevId;
    private int m_nRemote = 0;
    private ProgressBar pgb_loading;
    MiniNet2 mSdkbase_;

    private String digits = "0123456789.";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_dev_wifi);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        setToolbar();
        strDevId = getIntent().getStringExtra("DevId");
        m_nRemote = getIntent().getIntExtra("nRemote", 0);
        pgb_loading = findViewById(R.id.pgb_loading);
        ccRelativeLayout = findViewById(R.id.ccRelativeLayout);
        etx_WifiName = findViewById(R.id.etx_WifiName);
        etx_WifiPass = findViewById(R.id.etx_WifiPass);
        cbx_WifiEnable = findViewById(R.id.cbx_WifiEnable);

        AppData.GetAppData().AddIUiMessLis(this);
        mSdkbase_ = new MiniNet2();
        pgb_loading.setVisibility(View.VISIBLE);
        // The form stays blocked until a 320 or 321 reply arrives.
        ccRelativeLayout.setChildClic(false);
        ccRelativeLayout.setFocusable(true);
        // The device must already be known to AppData, because its IpPort is read immediately.
        DevInfoModel devmodel = AppData.GetAppData().GetDevInfo(strDevId, m_nRemote);
        {
            long nCmdChl = mSdkbase_.Jni_IsConnectTurnOrDev(devmodel.GetIpPort());
            ExtendSdk.GetIpInfo(nCmdChl, strDevId);
        }
        btn_ethInfo = findViewById(R.id.btn_ethInfo);
        btn_ethInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pgb_loading.setVisibility(View.VISIBLE);
                ccRelativeLayout.setChildClic(false);
                // A new MiniNet2 and device lookup are made on every save, so the channel comes
                // from the current device record.
                mSdkbase_ = new MiniNet2();
                DevInfoModel devItem = AppData.GetAppData().GetDevInfo(strDevId, m_nRemote);
                long nCmdChl = mSdkbase_.Jni_IsConnectTurnOrDev(devItem.GetIpPort());
                int nEnable = (cbx_WifiEnable.isChecked() ? 1 : 0);
                // Both strings are trimmed, so leading or trailing spaces in the name or password
                // are not sent.
                String strWifiName = etx_WifiName.getText().toString().trim();
                String strWifiPass = etx_WifiPass.getText().toString().trim();
                ExtendSdk.SetWlan0Info(nCmdChl, strDevId, strWifiName, strWifiPass, nEnable);
            }
        });
    }

    @Override
    public void onDestroy() {
        AppData.GetAppData().DelIUiMessLis(this);
        super.onDestroy();
    }

    private void setToolbar() {
        TextView eth_scene_back = findViewById(R.id.eth_scene_back);
        eth_scene_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (toolbar != null) {
            toolbar.setTitle(R.string.title_device_netmgr);
        }
    }

    @Override
    public boolean OnUIMessage(Message msg) {
        // The form is re-enabled before the status is checked, so a failed status still leaves the
        // fields editable with whatever they held.
        if (msg.what == 320) {
            pgb_loading.setVisibility(View.GONE);
            ccRelativeLayout.setChildClic(true);
            JSONObject jsonObject = (JSONObject) msg.obj;
            if (200 == jsonObject.getIntValue("status")) {
                JSONObject jsData = jsonObject.getJSONObject("data");
                JSONObject jsWifiInfo = jsData.getJSONObject("wlan0");
                // When the data has no wlan0 object, the fields keep their current contents.
                if (jsWifiInfo == null) return true;
                etx_WifiName.setText(jsWifiInfo.getString("WifiName"));
                etx_WifiPass.setText(jsWifiInfo.getString("WifiPass"));
                // Any nonzero WifiEnable checks the box.
                cbx_WifiEnable.setChecked((0 == jsWifiInfo.getIntValue("WifiEnable") ? false : true));
            }
            return true;
        } else if (msg.what == 321) {
            ccRelativeLayout.setChildClic(true);
            pgb_loading.setVisibility(View.GONE);
            JSONObject jsonObject = (JSONObject) msg.obj;
            if (200 == jsonObject.getIntValue("status")) {
                Toast.makeText(this, "修改成功", Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(this, "修改失败", Toast.LENGTH_LONG).show();
            }
        }
        return false;
    }
}
