/*
 * Builds a QR code from a Wi-Fi network name and password. The name field is filled automatically
 * from the current connection. A broadcast receiver follows network state changes, and on Android
 * 9 and later also location provider changes; on those versions it is registered only after
 * location permission is granted. Each broadcast re-reads the connection and feeds it to
 * onWifiChanged. onWifiChanged either clears the name and prompts the user to turn on location or
 * Wi-Fi, or shows the name and warns about a 5 GHz band. The button encodes the trimmed name and
 * password once both are non-empty.
 */
package com.garnevex.xxwulian.ui;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.LocationManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.location.LocationManagerCompat;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.garnevex.xxwulian.R;
import com.garnevex.xxwulian.util.LocServicUtil;
import com.yxing.ScanCodeConfig;
import com.garnevex.xxwulian.ui.service.BaseActivity;

public class EwmActivity extends BaseActivity {

    private static final int REQUEST_PERMISSION = 1;
    /**
     * Tracks registration so onDestroy unregisters only a receiver that was actually registered;
     * unregistering one that was not throws IllegalArgumentException.
     */
    private boolean mReceiverRegistered = false;
    private EditText mApSsidTV;
    private EditText mApPsd;
    private TextView error;
    private TextView btn;
    private ImageView ewm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ewm);

        setToolbar();


        mApSsidTV = findViewById(R.id.camareadd_ssid_text);
        mApPsd = findViewById(R.id.camaraadd_password_edit);
        error = findViewById(R.id.camareadd_message);

        btn = findViewById(R.id.camaraadd_btn);
        ewm = findViewById(R.id.camaraadd_erweima);


// request permissions
        if (isSDKAtLeastP()) {
            int hasLocationPermission = checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION);
            // Before Android 9 the receiver is registered at once. From Android 9 it waits for
            // onRequestPermissionsResult when the permission is missing.
            if (hasLocationPermission != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_PERMISSION);
            } else {
                registerBroadcastReceiver();
            }
        } else {
            registerBroadcastReceiver();
        }

        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (TextUtils.isEmpty(mApSsidTV.getText().toString().trim())) {
                    Toast.makeText(EwmActivity.this, getString(R.string.choise_wlan_name), Toast.LENGTH_SHORT).show();
                } else if (TextUtils.isEmpty(mApPsd.getText().toString().trim())) {
                    Toast.makeText(EwmActivity.this, getString(R.string.input_wlan_psd), Toast.LENGTH_SHORT).show();
                } else {
                    // Name and password are joined with " \n ", so an SSID "ab" and password "pw"
                    // encode as "ab", a space, a newline, a space and "pw".
                    String strEwm = mApSsidTV.getText().toString().trim() + " \n " + mApPsd.getText().toString().trim();
                    Log.i("wlb", mApSsidTV.getText().toString().trim());
                    Bitmap img = ScanCodeConfig.createQRCode(strEwm);
                    ewm.setImageBitmap(img);
                }
            }
        });


        Window window = getWindow();
        View decorView = window.getDecorView();
        int systemUiFlag = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        decorView.setSystemUiVisibility(systemUiFlag);                          //设置状态栏文字黑色模式

    }


    private boolean isSDKAtLeastP() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P;
    }



    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_PERMISSION:
                // The receiver is registered only when the first requested permission is granted;
                // after a denial the name field is never filled automatically.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    registerBroadcastReceiver();
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    @Override
    protected void onDestroy() {
        if (mReceiverRegistered) {
            unregisterReceiver(mReceiver);
            mReceiverRegistered = false;
        }
        super.onDestroy();
    }

    private void registerBroadcastReceiver() {
        IntentFilter filter = new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        if (isSDKAtLeastP()) {
            // On Android 9 and later, turning location on or off also triggers a re-read of the
            // connection.
            filter.addAction(LocationManager.PROVIDERS_CHANGED_ACTION);
        }
        registerReceiver(mReceiver, filter);
        mReceiverRegistered = true;
    }

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null) {
                return;
            }

            WifiManager wifiManager = (WifiManager)context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            switch (action) {
                case LocationManager.PROVIDERS_CHANGED_ACTION:
                // Both actions share one path: query the current connection and let onWifiChanged
                // decide what to show.
                case WifiManager.NETWORK_STATE_CHANGED_ACTION:
                    WifiInfo connectedWifiInfo = wifiManager.getConnectionInfo();
                    onWifiChanged(connectedWifiInfo);
                    break;
            }
        }
    };

    private void onWifiChanged(WifiInfo info) {
        // No connection info, network id -1, or the "<unknown ssid>" placeholder all count as
        // having no usable network name.
        boolean shouldStop = (info == null
                || info.getNetworkId() == -1
                || "<unknown ssid>".equals(info.getSSID()));
        if (shouldStop) {
            mApSsidTV.setText("");
            mApSsidTV.setTag(null);
            error.setText(R.string.no_wifi_connection);

            // On Android 9 and later a location prompt may appear first. The Wi-Fi prompt is shown
            // only while location service is enabled, so both dialogs can appear together.
            if (isSDKAtLeastP()) {
                checkLocation();
            }
            if (LocServicUtil.isLocServiceEnable(EwmActivity.this)) {
                showOpenWifiDialog();
            }
            return;
        }


        // The SSID is reported wrapped in quotes; strip them
        String ssid = null;
        ssid = info.getSSID();
        // A quoted name such as "\"Home\"" becomes "Home"; a name without surrounding quotes is
        // kept as is.
        if (ssid.startsWith("\"") && ssid.endsWith("\"")) {
            ssid = ssid.substring(1, ssid.length() - 1);
        }


        mApSsidTV.setText(ssid);

        int f = info.getFrequency();
        // Frequencies strictly between 4900 and 5900 MHz count as the 5 GHz band: 5180 shows the
        // warning and 2437 clears it.
        if (f > 4900 && f < 5900) {
            error.setText(getString(R.string.wifi_5g_message));
        } else {
            error.setText("");
        }
    }


    private void checkLocation() {
        LocationManager locMgr = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // A null LocationManager is treated the same as location being turned off.
        boolean enabled = locMgr != null && LocationManagerCompat.isLocationEnabled(locMgr);

        if (!enabled) {
            showLocServiceDialog();
        }
    }

    private void showLocServiceDialog() {
        new MaterialAlertDialogBuilder(EwmActivity.this)
                .setMessage(R.string.location_disable_message)
                .setCancelable(false)
                .setNegativeButton(R.string.qianwang, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        // The intent adds FLAG_ACTIVITY_NEW_TASK before the settings screen is
                        // started.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }
                })
                .show();
    }

    private void showOpenWifiDialog() {
        new MaterialAlertDialogBuilder(EwmActivity.this)
                .setMessage(R.string.no_wifi_connection)
                .setCancelable(false)
                .setNegativeButton(R.string.qianwang, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        Intent intent = new Intent();
                        // Opens the system Wi-Fi picker so the user can connect; the receiver then
                        // picks up the new network state.
                        intent.setAction(WifiManager.ACTION_PICK_WIFI_NETWORK);
                        startActivity(intent);
                    }
                })
                .show();
    }

    private void setToolbar() {
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }
}
