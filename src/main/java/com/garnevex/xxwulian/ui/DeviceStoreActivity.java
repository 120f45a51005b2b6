/*
 * Loads and edits the SD-card recording settings of one device. onCreate shows a spinner, resolves
 * a command channel from the device's IpPort through MiniNet2, and sends a store-info query. The
 * reply arrives as UI message 322, which fills the enable checkbox, the two spinners and the
 * capacity label. Save turns the spinner positions into seconds and days, sends them with
 * SetStoreInfo and blocks the form until message 323 reports the status. Both replies carry a
 * fastjson object whose status 200 marks success.
 */
package com.garnevex.xxwulian.ui;

import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.Spinner;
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

public class DeviceStoreActivity extends AppCompatActivity implements IUIMessage {
    private Toolbar toolbar;

    String strDevId;
    int m_nRemote = 0;
    ProgressBar pgb_loading;
    ChildClickRelativeLayout ccRelativeLayout;
    CheckBox cbx_storeenable;
    Spinner spinner_filelong;
    Spinner spinner_dayCycle;
    /**
     * Last selected spinner positions, kept by the selection listeners and read only when Save is
     * pressed; both start at 0.
     */
    int nFilelongPos;
    int nDayCyclePos;
    TextView txt_sdsize;
    Button btn_save;
    MiniNet2 mSdkbase_;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_dev_store);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        setToolbar();
        mSdkbase_ = new MiniNet2();
        strDevId = getIntent().getStringExtra("DevId");
        m_nRemote = getIntent().getIntExtra("nRemote", 0);
        ccRelativeLayout = findViewById(R.id.ccRelativeLayout);
        cbx_storeenable = findViewById(R.id.cbx_storeenable);
        spinner_filelong = findViewById(R.id.spinner_filelong);
        spinner_dayCycle = findViewById(R.id.spinner_daylong);
        txt_sdsize = findViewById(R.id.txt_sdsize);
        btn_save = findViewById(R.id.btn_save);
        pgb_loading = findViewById(R.id.pgb_loading);
        pgb_loading.setVisibility(View.VISIBLE);
        AppData.GetAppData().AddIUiMessLis(this);
        // GetDevInfo must find the device, because its IpPort is used at once to obtain the
        // channel.
        DevInfoModel devmodel = AppData.GetAppData().GetDevInfo(strDevId, m_nRemote);

        {
            // The channel value is passed straight to ExtendSdk; the progress bar is hidden only
            // in OnUIMessage, so the result is taken from the 322 message, not from this call.
            long nCmdChl = mSdkbase_.Jni_IsConnectTurnOrDev(devmodel.GetIpPort());
            ExtendSdk.GetStoreInfo(nCmdChl, strDevId);
        }
        spinner_filelong.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                nFilelongPos = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        spinner_dayCycle.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                nDayCyclePos = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        btn_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pgb_loading.setVisibility(View.VISIBLE);
                // Child clicks stay blocked until a 322 or 323 reply re-enables them.
                ccRelativeLayout.setChildClic(false);
                // A fresh MiniNet2 and device lookup are made on each save, so the channel comes
                // from the device record at click time.
                mSdkbase_ = new MiniNet2();
                DevInfoModel devmodel = AppData.GetAppData().GetDevInfo(strDevId, m_nRemote);
                long nCmdChl = mSdkbase_.Jni_IsConnectTurnOrDev(devmodel.GetIpPort());

                ExtendSdk.SDStoreInfo sdStoreInfo = new ExtendSdk.SDStoreInfo();
                sdStoreInfo.nEnable = (cbx_storeenable.isChecked() ? 1 : 0);
                // Defaults of 60 seconds and 7 days are kept when a position matches none of the
                // cases below.
                sdStoreInfo.nFileStoreLong = 60;
                sdStoreInfo.nFileCycle = 7;
                // File length positions 0 to 3 map to 60, 120, 300 and 600 seconds; picking the
                // third entry (position 2) sends 300. The 322 handler applies the reverse mapping.
                if (0 == nFilelongPos) {
                    sdStoreInfo.nFileStoreLong = 60;
                } else if (1 == nFilelongPos) {
                    sdStoreInfo.nFileStoreLong = 120;
                }
                if (2 == nFilelongPos) {
                    sdStoreInfo.nFileStoreLong = 300;
                }
                if (3 == nFilelongPos) {
                    sdStoreInfo.nFileStoreLong = 600;
                }

                // Cycle position 0 sends 7 and position 1 sends 15, the same two values the 322
                // handler recognises.
                if (0 == nDayCyclePos) {
                    sdStoreInfo.nFileCycle = 7;
                } else if (1 == nDayCyclePos) {
                    sdStoreInfo.nFileCycle = 15;
                }


                ExtendSdk.SetStoreInfo(nCmdChl, strDevId, sdStoreInfo);

            }
        });
    }

    @Override
    public void onDestroy() {
        AppData.GetAppData().DelIUiMessLis(this);
        super.onDestroy();
    }

    @Override
    public boolean OnUIMessage(Message msg) {
        // A 323 reply ends a save: the form is re-enabled and the toast says the change succeeded
        // only for status 200.
        if (msg.what == 323) {
            pgb_loading.setVisibility(View.GONE);
            ccRelativeLayout.setChildClic(true);
            // msg.obj must be a fastjson JSONObject; getIntValue gives 0 for a missing status,
            // which falls into the failure branch.
            JSONObject jsonObject = (JSONObject) msg.obj;
            if (200 == jsonObject.getIntValue("status")) {
                Toast.makeText(this, "修改成功", Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(this, "修改失败", Toast.LENGTH_LONG).show();
            }
            return true;
        }


        if (msg.what == 322) {
            pgb_loading.setVisibility(View.GONE);
            JSONObject jsonObject = (JSONObject) msg.obj;
            ccRelativeLayout.setChildClic(true);
            if (200 == jsonObject.getIntValue("status")) {
                JSONObject jsData = jsonObject.getJSONObject("data");
                int nEnable = jsData.getIntValue("Enable");
                int nFileCycle = jsData.getIntValue("FileCycle");
                // FileStoreLong arrives in seconds and is divided by 60, so 300 becomes 5 and
                // selects position 2; integer division turns 90 into 1.
                int nFileStoreLong = jsData.getIntValue("FileStoreLong") / 60;
                int nFreeMb = jsData.getIntValue("FreeMb");
                int nTotalMb = jsData.getIntValue("TotalMb");

                // The checkbox is only set here, never cleared; a zero Enable leaves it in its
                // current state.
                if (0 != nEnable) {
                    cbx_storeenable.setChecked(true);
                }
                // Values other than 7 or 15 days, or 1, 2, 5 or 10 minutes, leave the matching
                // spinner where it is.
                if (nFileCycle == 7) {
                    spinner_dayCycle.setSelection(0);
                } else if (nFileCycle == 15) {
                    spinner_dayCycle.setSelection(1);
                }

                if (nFileStoreLong == 1) {
                    spinner_filelong.setSelection(0);
                } else if (nFileStoreLong == 2) {
                    spinner_filelong.setSelection(1);
                } else if (nFileStoreLong == 5) {
                    spinner_filelong.setSelection(2);
                } else if (nFileStoreLong == 10) {
                    spinner_filelong.setSelection(3);
                }
                // Total capacity in MB is shown in GB with one decimal; for example, 30720 MB is
                // displayed as 30.0GB.
                txt_sdsize.setText(String.format("%.1fGB", ((float) nTotalMb / 1024.0)));

            }
            // A 322 reply is consumed even when status is not 200; in that case the form is
            // re-enabled and keeps its current values.
            return true;
        }


        // Messages other than 322 and 323 are not handled here.
        return false;
    }

    /**
     * Makes the custom back text view behave like the system back button.
     */
    private void setToolbar() {
        TextView devstore_scene_back = findViewById(R.id.devstore_scene_back);
        devstore_scene_back.setOnClickListener(new View.OnClickListener() {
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
            toolbar.setTitle(R.string.title_device_storemgr);
        }
    }


}
