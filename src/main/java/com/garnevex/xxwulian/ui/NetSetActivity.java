/*
 * Network-settings menu for one device: it reads the device id and a remote flag from the
 * launching Intent and opens the Ethernet or Wi-Fi settings screen with both values passed on
 * unchanged. The back text view acts as the up control, and the status bar uses dark icons over a
 * light background.
 */
package com.garnevex.xxwulian.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.garnevex.xxwulian.R;

public class NetSetActivity extends AppCompatActivity {
    private Toolbar toolbar;
    Button m_Btn_eth, m_Btn_wifi, m_Btn_4g;
    /**
     * Remote flag from the Intent extra "nRemote"; it is 0 when the extra is missing.
     */
    private int m_nRemote;
    private String m_strDevId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_netset);
        View docv = this.getWindow().getDecorView();
        // Only the light-status-bar flag is set, so any other system UI flags on the decor view
        // are replaced.
        docv.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        this.setToolbar();
        this.initView();
        this.initData();
        this.initBottom();
    }

    private void initView() {

    }

    private void initData() {
        Intent it = getIntent();
        m_nRemote = it.getIntExtra("nRemote", 0);
        m_strDevId = it.getStringExtra("DevId");
    }

    private void initBottom() {
        m_Btn_eth = findViewById(R.id.btn_eth);
        m_Btn_wifi = findViewById(R.id.btn_wifi);
        m_Btn_4g = findViewById(R.id.btn_4g);
        m_Btn_eth.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Forwards the same extra keys it received, so the target screen reads "nRemote"
                // and "DevId" the same way this activity does.
                Intent intent = new Intent(view.getContext(), DeviceEthActivity.class);
                intent.putExtra("nRemote", m_nRemote);
                intent.putExtra("DevId", m_strDevId);
                view.getContext().startActivity(intent);
            }
        });
        m_Btn_wifi.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent intent = new Intent(view.getContext(), DeviceWifiActivity.class);
                intent.putExtra("nRemote", m_nRemote);
                intent.putExtra("DevId", m_strDevId);
                view.getContext().startActivity(intent);
            }
        });
        m_Btn_4g.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

            }
        });

    }

    private void setToolbar() {
        final TextView backTV = findViewById(R.id.net_scene_back);
        backTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Delegates to the normal back handling, so this screen closes like the system
                // back key.
                onBackPressed();
            }
        });

    }

    @Override
    public void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (toolbar != null) {
            toolbar.setTitle(R.string.title_device_netmgr);//设置Toolbar标题
        }
    }
}
