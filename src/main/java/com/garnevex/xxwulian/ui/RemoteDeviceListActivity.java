/*
 * Shows the remote device list layout without a title bar and with dark status-bar icons; the back
 * image closes the screen through normal back handling.
 */
package com.garnevex.xxwulian.ui;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import androidx.annotation.Nullable;

import com.garnevex.xxwulian.R;
import com.garnevex.xxwulian.ui.service.BaseActivity;

public class RemoteDeviceListActivity extends BaseActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView adds content, so this call stays
        // above it.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_remotedevicelist);
        setToolbar();
        View docv = getWindow().getDecorView();
        docv.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
    }

    private void setToolbar() {
        final ImageView imageBtn = findViewById(R.id.my_scene_back);
        imageBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
    }


}
