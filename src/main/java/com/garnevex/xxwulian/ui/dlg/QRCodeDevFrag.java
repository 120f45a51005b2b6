/*
 * Turns a Wi-Fi name and password typed by the user into a QR code image. Once a code is made,
 * both values are saved through SpUtil under the keys "wlanName" and "wlanPsd". They are filled
 * back in when the view is next created.
 */
package com.garnevex.xxwulian.ui.dlg;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.garnevex.xxwulian.R;
import com.garnevex.xxwulian.util.SpUtil;
import com.yxing.ScanCodeConfig;

public class QRCodeDevFrag extends Fragment implements View.OnClickListener{
    private EditText wlanName;
    private EditText wlanPsd;
    private Button confirm;
    private ImageView ewm;
    private LinearLayout topLayout;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view=inflater.inflate(R.layout.frag_scan_dev,container,false);
        wlanName=view.findViewById(R.id.wifiname);
        wlanPsd=view.findViewById(R.id.wifipsd);
        confirm=view.findViewById(R.id.confirm);
        ewm=view.findViewById(R.id.erweima);
        topLayout=view.findViewById(R.id.top_layout);
        confirm.setOnClickListener(this);
        // The saved password is filled in only when a saved name is present.
        String name=SpUtil.getString(getActivity(),"wlanName").trim();
        String psd=SpUtil.getString(getActivity(),"wlanPsd").trim();
        if(!TextUtils.isEmpty(name)){
            wlanName.setText(name);
            if(!TextUtils.isEmpty(psd)){
                wlanPsd.setText(psd);
            }
        }
        return view;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.confirm:
                Log.i("wlb","点击了生成二维码");
                // Both fields are checked after trimming, name first, so only one message shows
                // per click.
                if(TextUtils.isEmpty(wlanName.getText().toString().trim())){
                    Toast.makeText(getActivity(),getResources().getString(R.string.input_wlan_name),Toast.LENGTH_LONG).show();
                }else if(TextUtils.isEmpty(wlanPsd.getText().toString().trim())){
                    Toast.makeText(getActivity(),getResources().getString(R.string.input_wlan_psd),Toast.LENGTH_LONG).show();
                }else{
                    // The payload is the name, then a space, a newline and a space, then the
                    // password. For "home" and "1234" it is "home", that separator, then "1234".
                    Bitmap bitmap= ScanCodeConfig.createQRCode(wlanName.getText().toString().trim()+" \n "+wlanPsd.getText().toString().trim());
                    ewm.setImageBitmap(bitmap);
                    // The input area is hidden once the code is shown.
                    topLayout.setVisibility(View.GONE);
                    // Trimmed values are stored only after a code was made, so empty input never
                    // replaces them.
                    SpUtil.putString(getActivity(),"wlanName",wlanName.getText().toString().trim());
                    SpUtil.putString(getActivity(),"wlanPsd",wlanPsd.getText().toString().trim());
                }
                break;
        }
    }
}
