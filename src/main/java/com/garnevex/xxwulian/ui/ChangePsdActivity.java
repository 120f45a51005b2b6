/*
 * Changes the signed-in user's password. Tapping submit builds a digest from the old password and
 * two fresh random strings. It sends that digest with the hashed new password and the user name as
 * form data, and passes any server reply to AppData.OnCommMsg under 5002. OnUIMessage then reports
 * success only for a code of 200. A network failure skips that path and shows the failure toast
 * directly.
 */
package com.garnevex.xxwulian.ui;

import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.garnevex.http.FormKeyData;
import com.garnevex.http.HttpCallBack;
import com.garnevex.http.HttpOp;
import com.garnevex.xxwulian.R;
import com.garnevex.xxwulian.ui.service.ApiUrl;
import com.garnevex.xxwulian.ui.service.AppData;
import com.garnevex.xxwulian.ui.service.IUIMessage;
import com.garnevex.xxwulian.ui.service.BaseActivity;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

public class ChangePsdActivity extends BaseActivity implements IUIMessage {

    /**
     * Old and new password fields, read only when submit is tapped.
     */
    EditText etOldPsd, etNewPsd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_changepsd);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        setToolbar();
        initView();
        initData();
        // Registered to receive message 5002; removed in onDestroy.
        AppData.GetAppData().AddIUiMessLis(this);
    }
    private void initView() {
        etOldPsd = findViewById(R.id.changepsd_oldpsd);
        etNewPsd = findViewById(R.id.changepsd_psd);
        findViewById(R.id.submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String strNewPsd, strOldPsd;
                strNewPsd = etNewPsd.getText().toString();
                strOldPsd = etOldPsd.getText().toString();
                if (strOldPsd ==null || strNewPsd==null) return;

                HttpOp httpOp = new HttpOp();
                // Realm and Rand are new 6-character random strings on every tap. Both are sent in
                // the form next to the digest built from them.
                String strRealm = HttpOp.getRandomString(6);

                String strRand = HttpOp.getRandomString(6);
                String strResult, strPass;
                try {
                    // Only the MD5 of the new password is sent. Result is the MD5 of three MD5s
                    // joined by ':' — one of "/user/updatePass:" plus Rand, one of Realm, and one
                    // of the old password. If MD5 is unavailable, the tap only logs and sends
                    // nothing.
                    strPass = HttpOp.Md5(strNewPsd);
                    strResult = HttpOp.Md5(HttpOp.Md5("/user/updatePass" + ":" + strRand) + ":" + HttpOp.Md5(strRealm) + ":" + HttpOp.Md5(strOldPsd));
                } catch (NoSuchAlgorithmException e) {
                    Log.d("LoinBtnOnClickListener", "SendPost err:" + e.getMessage());
                    return;
                }
                // Five form fields, in this order: Realm, Rand, Result, NewPass, and the current
                // user name from AppData.
                List<FormKeyData> listItem = new ArrayList<FormKeyData>();
                FormKeyData formItem = new FormKeyData();
                formItem.strKey = "Realm";
                formItem.strValue = strRealm;
                listItem.add(formItem);

                formItem = new FormKeyData();
                formItem.strKey = "Rand";
                formItem.strValue = strRand;
                listItem.add(formItem);

                formItem = new FormKeyData();
                formItem.strKey = "Result";
                formItem.strValue = strResult;
                listItem.add(formItem);

                formItem = new FormKeyData();
                formItem.strKey = "NewPass";
                formItem.strValue = strPass;
                listItem.add(formItem);

                formItem = new FormKeyData();
                formItem.strKey = "Name";
                formItem.strValue = AppData.GetAppData().GetUserName();
                listItem.add(formItem);

                httpOp.SendPostFormData(ApiUrl.strUpdatePass, listItem, new HttpCallBack() {
                    @Override
                    public void onFailure(String strUrl, IOException e) {
                        // The toast is posted with runOnUiThread, so it works whichever thread the
                        // callback runs on.
                        runOnUiThread(() -> Toast.makeText(ChangePsdActivity.this, getString(R.string.txt_UpdatePassFail), Toast.LENGTH_LONG).show());
                    }

                    @Override
                    public void onResponse(String strUrl, int nCode, String strBody) {
                        // A body that is not a JSON object (an error page, or empty) reads as an
                        // empty object, so it shows as a failed change.
                        JSONObject jsonObject = JSON.isValidObject(strBody) ? JSON.parseObject(strBody) : new JSONObject();
                        AppData.GetAppData().OnCommMsg(jsonObject, 5002);
                    }
                });
            }
        });
    }

    private void setToolbar(){
        View tvReturn = findViewById(R.id.back);
        tvReturn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    private void initData() {

    }

    @Override
    public void onDestroy() {
        AppData.GetAppData().DelIUiMessLis(this);
        super.onDestroy();
    }

    @Override
    public boolean OnUIMessage(Message msg) {
        // 5002 carries the password reply. A "code" of 200 means success; a missing code reads as
        // 0 and shows as a failure.
        if(msg.what==5002) {
            JSONObject jsonObject = (JSONObject) msg.obj;
            int status = jsonObject.getIntValue("code");
            Toast toast;
            if(status==200){
                toast = Toast.makeText(this, getString(R.string.txt_UpdatePassOk), Toast.LENGTH_LONG);
            }
            else {
                toast = Toast.makeText(this, getString(R.string.txt_UpdatePassFail), Toast.LENGTH_LONG);
            }

            // The device list is requested again after either outcome, as the binding screen also
            // does.
            AppData.GetAppData().ReqUserDevList();
            // The toast sits at the top, offset by half the submit button's window position.
            int loc[] = new int[2];
            findViewById(R.id.submit).getLocationInWindow(loc);
            toast.setGravity(Gravity.TOP, loc[0]/2, loc[1]/2);
            toast.show();
            return true;
        }
        return false;
    }
}
