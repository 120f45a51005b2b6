/*
 * Form for entering a device MAC, either typed by hand or filled from a QR scan. The scan button
 * checks camera and media-image permissions with XXPermissions and requests any that are missing.
 * Once they are granted, it launches ScanCodeActivity through ScanCodeConfig. The scan result
 * comes back in onActivityResult, and its "code" extra is written into the MAC field. The confirm
 * button only checks that the trimmed field is not empty and shows a toast if it is.
 */
package com.garnevex.xxwulian.ui.dlg;

import static android.app.Activity.RESULT_OK;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.XXPermissions;
import com.garnevex.xxwulian.R;
import com.yxing.ScanCodeActivity;
import com.yxing.ScanCodeConfig;

import java.util.HashMap;
import java.util.List;

public class BindDevFrag extends Fragment implements View.OnClickListener {

    private TextView  scan;
    private Button confirm;
    private EditText mac;
    private HashMap<String, String> map = new HashMap<>();
    public static final int REQUEST_CODE_SCAN_ONE = 202;
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View inflate = inflater.inflate(R.layout.frag_bind_dev, container, false);
        scan = inflate.findViewById(R.id.scanadd_scan);
        confirm = inflate.findViewById(R.id.scanadd_confirm);
        mac = inflate.findViewById(R.id.scanadd_devicemac);
        scan.setOnClickListener(this);
        confirm.setOnClickListener(this);
        // Cleared each time the view is recreated, so entries from an earlier view do not carry
        // over.
        map.clear();
        return inflate;
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled results or results without data leave the MAC field as it was.
        if (resultCode == RESULT_OK) {
            if (data != null) {
                switch (requestCode){
                    // Only request code 1 is handled, and its "code" extra is written into the MAC
                    // field; other request codes are ignored.
                    case 1:
                        Bundle extras = data.getExtras();
                        if (null != extras) {
                            mac.setText(extras.getString("code"));
                        }else{
                            Log.i("wlb","扫描结果是空");
                        }
                        break;
                }
            }
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.scanadd_scan:   //通过扫码获得MAC
                Log.i("wlb","点击了扫一扫");
                // All three permissions are checked and requested as one group: camera plus the
                // media-image read permissions.
                String[] permission = new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED};
                if (XXPermissions.isGranted(getActivity(), permission)) {
                    openScan();
                } else {
                    XXPermissions.with(getActivity()).permission(permission)
                            .request(new OnPermissionCallback() {

                                @Override
                                public void onGranted(List<String> permissions, boolean isAll) {
                                    openScan();
                                }

                                @Override
                                public void onDenied(List<String> deniedList, boolean isPermanentDenied) {
                                    // After a permanent denial the app can no longer prompt, so it
                                    // opens the system permission page for the denied list;
                                    // otherwise it only shows a toast.
                                    if (isPermanentDenied) {
                                        Toast.makeText(getActivity(), getString(R.string.request_camera), Toast.LENGTH_LONG).show();
                                        XXPermissions.startPermissionActivity(getActivity(), deniedList);
                                    } else {
                                        Toast.makeText(getActivity(), getString(R.string.request_camera_fail), Toast.LENGTH_LONG).show();
                                    }
                                }
                            });
                }
                break;
            case R.id.scanadd_confirm:
                Log.i("wlb","点击了确定");
                // Trimmed before the check, so input made only of spaces counts as empty; a
                // non-empty value goes no further here.
                if (TextUtils.isEmpty(mac.getText().toString().trim())) {
                    Toast.makeText(getActivity(), getResources().getString(R.string.mac_is_nall), Toast.LENGTH_LONG).show();
                }
                break;
        }
    }
    /**
     * Passes both the activity and this fragment to ScanCodeConfig, with style 1001 and the scan
     * sound turned off.
     */
    private void openScan(){
        ScanCodeConfig.create(getActivity(), this)
                .setStyle(1001)
                .setPlayAudio(false).buidler().start(ScanCodeActivity.class);
    }
}
