/*
 * Completes a third-party sign-in by attaching a verified phone number. sendCode requests an SMS
 * code. bind then posts the platform type, the stored userInfo, the phone and the code. On
 * success, the returned token is saved in AppPrefs, and loadUser fetches the profile, copies it
 * into UserData and opens MyMainActivity as a fresh task. A failure at any step shows a toast and
 * leaves the user on this screen.
 */
package com.garnevex.xxwulian.ui.myset;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.Toast;

import com.garnevex.xxwulian.R;
import com.garnevex.xxwulian.ui.ApiService;
import com.garnevex.xxwulian.ui.service.BaseActivity;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Binds a phone number to a third-party sign-in (extra "type", e.g. "ks"; the platform's user
 * info is in AppPrefs/userInfo), then finishes the login like UserLoginActivity.
 */
public class BindmobileActivity extends BaseActivity {
    private EditText etPhone, etCode;
    private ApiService apiService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bindmobile);
        apiService = new ApiService(this);
        etPhone = findViewById(R.id.et_phone);
        etCode = findViewById(R.id.et_code);
        findViewById(R.id.back).setOnClickListener(v -> onBackPressed());
        findViewById(R.id.btn_send_code).setOnClickListener(v -> sendCode());
        findViewById(R.id.btn_bind).setOnClickListener(v -> bind());
    }

    /**
     * Returns the trimmed number only when it has exactly 11 characters. Otherwise it shows the
     * format-error toast and returns null, which both callers treat as a signal to stop. Only the
     * length is checked, not the characters.
     */
    private String getPhone() {
        String phone = etPhone.getText().toString().trim();
        if (phone.length() != 11) {
            Toast.makeText(this, R.string.ph_format_err, Toast.LENGTH_SHORT).show();
            return null;
        }
        return phone;
    }

    private void sendCode() {
        String phone = getPhone();
        if (phone == null) {
            return;
        }
        try {
            JSONObject jsonRequest = new JSONObject();
            jsonRequest.put("phoneNumber", phone);
            apiService.postJsonRequest("code/send-verification-code.php", jsonRequest,
                    response -> {
                        try {
                            // optBoolean gives false for a missing "success", so such a reply
                            // shows the failure toast.
                            boolean success = new JSONObject(response).optBoolean("success");
                            Toast.makeText(this, success ? R.string.et_code_success : R.string.et_code_err, Toast.LENGTH_SHORT).show();
                        } catch (JSONException e) {
                            Toast.makeText(this, R.string.parse_err, Toast.LENGTH_SHORT).show();
                        }
                    },
                    error -> Toast.makeText(this, R.string.req_err, Toast.LENGTH_SHORT).show());
        } catch (JSONException e) {
            Toast.makeText(this, R.string.et_json_err, Toast.LENGTH_SHORT).show();
        }
    }

    private void bind() {
        String phone = getPhone();
        String code = etCode.getText().toString().trim();
        // The phone is checked before the code, so when both fields are wrong only the phone error
        // is shown.
        if (phone == null) {
            return;
        }
        if (code.isEmpty()) {
            Toast.makeText(this, R.string.complete_information, Toast.LENGTH_SHORT).show();
            return;
        }
        SharedPreferences prefs = getSharedPreferences("AppPrefs", MODE_PRIVATE);
        Map<String, String> params = new HashMap<>();
        String type = getIntent().getStringExtra("type");
        params.put("type", type == null ? "" : type);
        // userInfo is whatever the third-party sign-in saved in AppPrefs. An empty string is sent
        // if nothing was saved.
        params.put("userInfo", prefs.getString("userInfo", ""));
        params.put("phoneNumber", phone);
        params.put("verificationCode", code);
        apiService.postRequest("user/login/bind_mobile.php", params, response -> {
            try {
                JSONObject json = new JSONObject(response);
                // A refused bind shows the server's message and returns before any token is
                // written.
                if (!json.optBoolean("success")) {
                    Toast.makeText(this, json.optString("message"), Toast.LENGTH_LONG).show();
                    return;
                }
                // The token is saved before loadUser is called. A reply with success but no token
                // throws here and shows the parse error.
                prefs.edit().putString("Token", json.getString("token")).apply();
                loadUser();
            } catch (JSONException e) {
                Toast.makeText(this, R.string.parse_err, Toast.LENGTH_LONG).show();
            }
        }, error -> Toast.makeText(this, R.string.req_err, Toast.LENGTH_SHORT).show());
    }

    // 与登录后相同：取用户资料存入 UserData，然后进入主页面
    private void loadUser() {
        apiService.getRequest("user/login/verifyToken.php", response -> {
            try {
                JSONObject json = new JSONObject(response);
                // getBoolean throws when "success" is missing, so that case goes to the catch and
                // shows the parse error instead of the server message.
                if (!json.getBoolean("success")) {
                    Toast.makeText(this, json.optString("message"), Toast.LENGTH_LONG).show();
                    return;
                }
                JSONObject data = json.getJSONObject("data");
                SharedPreferences.Editor editor = getSharedPreferences("UserData", MODE_PRIVATE).edit();
                // uid is the only field stored as an int. Every other key is written in its string
                // form, so a number 3 is stored as "3". apply() runs only after the loop, so an
                // exception in getInt or getString leaves the stored profile unchanged.
                editor.putInt("uid", data.getInt("uid"));
                Iterator<String> keys = data.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    if (!key.equals("uid")) {
                        editor.putString(key, data.getString(key));
                    }
                }
                editor.apply();
                Intent intent = new Intent(this, MyMainActivity.class);
                // CLEAR_TASK together with NEW_TASK empties the back stack, so Back from the main
                // screen cannot return to this binding page.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();
            } catch (JSONException e) {
                Toast.makeText(this, R.string.parse_err, Toast.LENGTH_LONG).show();
            }
        }, error -> Toast.makeText(this, R.string.inter_err, Toast.LENGTH_LONG).show());
    }
}
