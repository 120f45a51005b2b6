/*
 * Shows one device's identity and capability flags and serves as a hub that opens the per-device
 * setting screens. onCreate reads the device id and remote flag from the launching intent and
 * looks up the device record in the shared AppData. It fills the labels and wires each row so the
 * next screen receives the same "DevId" and "nRemote" extras. The activity is a UI-message
 * listener from onCreate until onDestroy; when message 5000 arrives it asks AppData for the device
 * list again and closes itself.
 */
package com.garnevex.xxwulian.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.garnevex.xxwulian.R;
import com.garnevex.xxwulian.ui.dev.DevAiActivity;
import com.garnevex.xxwulian.ui.dev.DevAiRegionActivity;
import com.garnevex.xxwulian.ui.dev.DevAiTimeCtlActivity;
import com.garnevex.xxwulian.ui.dev.DevStoreTimeCtlActivity;
import com.garnevex.xxwulian.ui.dlg.UnbindDevDlg;
import com.garnevex.xxwulian.ui.model.DevInfoModel;
import com.garnevex.xxwulian.ui.service.AppData;
import com.garnevex.xxwulian.ui.service.IUIMessage;

public class DeviceSettingActivity extends AppCompatActivity implements IUIMessage {
    private Toolbar toolbar;

    private TextView txt_devid;
    private TextView txt_devName;
    private TextView txt_series;
    private TextView txt_supWifi;
    private TextView txt_supsd;
    private TextView txt_supptz;
    String strDevId;
    /**
     * Remote flag from the "nRemote" extra, 0 when the extra is absent; it is the second key for
     * AppData.GetDevInfo and is forwarded unchanged to every child screen.
     */
    int m_nRemote = 0;
    Context mContext;
    RelativeLayout LLay_SdSetting;
    RelativeLayout LLay_EventMgr;
    RelativeLayout LLay_NetMgr;
    RelativeLayout LLay_AISetting;
    RelativeLayout LLay_CheckRegion;
    RelativeLayout LLay_UnBindDev;
    RelativeLayout LLay_AITimeCtl;
    RelativeLayout LLay_StoreTimeCtl;
    RelativeLayout LLay_CloudStoreMgr;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dev_setting);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        setToolbar();
        // Registration here is paired with DelIUiMessLis in onDestroy, so messages can reach this
        // screen only while it is alive.
        AppData.GetAppData().AddIUiMessLis(this);

        // A missing "DevId" extra leaves strDevId null, and that null is then used both for the
        // lookup and for the id label.
        strDevId = getIntent().getStringExtra("DevId");
        m_nRemote = getIntent().getIntExtra("nRemote", 0);
        Log.d("nIsLocalDev", m_nRemote + "");
        // devItem is used below without a null check, so the id and remote flag must name a device
        // that AppData already holds.
        DevInfoModel devItem = AppData.GetAppData().GetDevInfo(strDevId, m_nRemote);

        txt_devid = findViewById(R.id.txt_devid);
        txt_devName = findViewById(R.id.txt_devName);
        txt_series = findViewById(R.id.txt_DevSeries);
        txt_supWifi = findViewById(R.id.txt_supWifi);
        txt_supsd = findViewById(R.id.txt_supsd);
        txt_supptz = findViewById(R.id.txt_supptz);
        LLay_SdSetting = findViewById(R.id.LLay_SdSetting);
        LLay_EventMgr = findViewById(R.id.LLay_EventMgr);
        LLay_NetMgr = findViewById(R.id.LLay_NetMgr);
        LLay_AISetting = findViewById(R.id.LLay_AISetting);
        LLay_CheckRegion = findViewById(R.id.LLay_CheckRegion);
        LLay_AITimeCtl = findViewById(R.id.LLay_AITimeCtl);
        LLay_StoreTimeCtl = findViewById(R.id.LLay_StoreTimeCtl);
        LLay_CloudStoreMgr=findViewById(R.id.LLay_CloudStoreMgr);
        LLay_UnBindDev = findViewById(R.id.LLay_UnBindDev);
        mContext = this.getBaseContext();

        // The cloud storage row opens nothing; it only shows a long "under construction" toast.
        LLay_CloudStoreMgr.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(v.getContext(),"正在建设中",Toast.LENGTH_LONG).show();
            }
        });


        // Each navigation row builds an explicit intent with the same two extras, so the child
        // screen can repeat the AppData lookup with identical keys; the handlers read the fields
        // when clicked, not when registered.
        LLay_StoreTimeCtl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               Intent intent = new Intent(v.getContext(), DevStoreTimeCtlActivity.class);
                intent.putExtra("nRemote", m_nRemote);
                intent.putExtra("DevId", strDevId);
               v.getContext().startActivity(intent);
            }
        });
        LLay_CheckRegion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(v.getContext(), DevAiRegionActivity.class);
                intent.putExtra("nRemote", m_nRemote);
                intent.putExtra("DevId", strDevId);
                v.getContext().startActivity(intent);
            }
        });
        LLay_SdSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(v.getContext(), DeviceStoreActivity.class);
                intent.putExtra("nRemote", m_nRemote);
                intent.putExtra("DevId", strDevId);
                v.getContext().startActivity(intent);
            }
        });
        LLay_EventMgr.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(v.getContext(), DeviceEventActivity.class);
                intent.putExtra("nRemote", m_nRemote);
                intent.putExtra("DevId", strDevId);
                v.getContext().startActivity(intent);
            }
        });
        LLay_NetMgr.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(v.getContext(), NetSetActivity.class);
                intent.putExtra("nRemote", m_nRemote);
                intent.putExtra("DevId", strDevId);
                v.getContext().startActivity(intent);
            }
        });
        LLay_AISetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(v.getContext(), DevAiActivity.class);
                intent.putExtra("nRemote", m_nRemote);
                intent.putExtra("DevId", strDevId);
                v.getContext().startActivity(intent);
            }
        });
        LLay_AITimeCtl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(v.getContext(), DevAiTimeCtlActivity.class);
                intent.putExtra("nRemote", m_nRemote);
                intent.putExtra("DevId", strDevId);
                v.getContext().startActivity(intent);
            }
        });

        // The dialog receives only the device id, set before show() so it is in place before the
        // dialog appears.
        LLay_UnBindDev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UnbindDevDlg dlg = new UnbindDevDlg(v.getContext());
                dlg.strDevId = strDevId;
                dlg.show();
            }
        });


        // Labels are filled after all listeners are wired; each capability getter returns an int,
        // and any nonzero value counts as supported.
        txt_devid.setText(strDevId);
        txt_devName.setText(devItem.GetDevName());
        txt_series.setText(devItem.GetDevSeries());
        if (0 != devItem.GetSupWifi()) {
            txt_supWifi.setText("支持WIFI");
        } else {
            txt_supWifi.setText("不支持WIFI");
        }

        if (0 != devItem.GetSupSd()) {
            txt_supsd.setText("支持存储卡");
        } else {
            txt_supsd.setText("不支持存储卡");
            // Without SD support the SD settings row is hidden, so DeviceStoreActivity cannot be
            // opened from this screen for that device.
            LLay_SdSetting.setVisibility(View.GONE);
        }

        // The PTZ label follows GetSupCloudCtl; there is no separate PTZ getter used here.
        if (0 != devItem.GetSupCloudCtl()) {
            txt_supptz.setText("支持PTZ");
        } else {
            txt_supptz.setText("不支持PTZ");
        }
    }

    /**
     * Makes the custom back text view behave like the system back button.
     */
    private void setToolbar() {
        TextView setting_scene_back = findViewById(R.id.setting_scene_back);
        setting_scene_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    @Override
    public boolean OnUIMessage(Message msg) {
        // Only message 5000 is consumed: the device list is requested again and this screen
        // finishes. Every other message returns false and is left unhandled here.
        if (msg.what == 5000) {
            //重新获取全部设备
            AppData.GetAppData().ReqUserDevList();
            this.finish();
            return true;
        }
        return false;
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (toolbar != null) {
            toolbar.setTitle(R.string.dev_info);
        }
    }

    @Override
    public void onDestroy() {
        // Unregisters before the superclass teardown so no further UI messages are delivered to
        // this activity once it is destroyed.
        AppData.GetAppData().DelIUiMessLis(this);
        super.onDestroy();
    }

}
