/*
 * Decides where a launch goes, then runs phone-based login. The first launch shows a privacy
 * dialog until the user agrees. Later launches apply the saved language and initialize AppData,
 * then jump to MyMainActivity when both a token and a uid are stored. Otherwise the tabbed login
 * form is shown: password and SMS-code logins post through ApiService, and on success they store a
 * token in AppPrefs and call verifyToken, which fills UserData with the profile. The WeChat,
 * Douyin and Kwai buttons start SDK authorization; only the Kwai result comes back here, as a code
 * exchanged with the backend by sendCodeToBackend. A digest-based form login (setMinKey,
 * LoginBtnOnClickListener) posts to ApiUrl.strLoginUrl, and its reply goes to OnLogin, which
 * stores auth info and starts a device fetch.
 */
package com.garnevex.xxwulian.ui;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.android.volley.VolleyLog;
import com.bytedance.sdk.open.aweme.authorize.model.Authorization;
import com.bytedance.sdk.open.douyin.DouYinOpenApiFactory;
import com.bytedance.sdk.open.douyin.DouYinOpenConfig;
import com.bytedance.sdk.open.douyin.api.DouYinOpenApi;
import com.google.android.material.textfield.TextInputEditText;
import com.kwai.auth.ILoginListener;
import com.kwai.auth.KwaiAuthAPI;
import com.kwai.auth.common.InternalResponse;
import com.kwai.auth.login.kwailogin.KwaiAuthRequest;
import com.ixretro.sdk.base.MiniNet2;
import com.garnevex.http.FormKeyData;
import com.garnevex.http.HttpCallBack;
import com.garnevex.http.HttpOp;
import com.garnevex.xxwulian.R;
import com.garnevex.xxwulian.ui.frag.CustomerServiceActivity;
import com.garnevex.xxwulian.ui.model.DevInfoModel;
import com.garnevex.xxwulian.ui.myset.BindmobileActivity;
import com.garnevex.xxwulian.ui.myset.MyMainActivity;
import com.garnevex.xxwulian.ui.service.ApiUrl;
import com.garnevex.xxwulian.ui.service.AppData;
import com.garnevex.xxwulian.ui.service.IUIMessage;
import com.garnevex.xxwulian.util.SpUtil;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.garnevex.xxwulian.ui.service.BaseActivity;

import java.io.File;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UserLoginActivity extends BaseActivity implements IUIMessage
{
    // 登录方式相关
    private boolean isPasswordMode = true;
    /**
     * Only one of these two containers is visible at a time. switchLoginMode toggles them together
     * with isPasswordMode, and the login button reads that flag to choose handlePasswordLogin or
     * handleVerifyLogin.
     */
    private LinearLayout layoutPassword, layoutVerify;
    private TextView tabPassword, tabVerify;
    private TextInputEditText etPhonePassword, etPassword, etPhoneVerify, etCode;
    private Button btnSendCode, btnLogin;
    ImageView underlinePassword, underlineVerify;
    /**
     * Holds the running resend timer so onDestroy can cancel it. The send-code button stays
     * disabled while it runs, so a new timer is only created after the previous one has finished.
     */
    private CountDownTimer countDownTimer;
    private TextView tvServiceAgreement;
    private TextView tvPrivacyPolicy;

    // 社交登录
    private IWXAPI api;
    /**
     * Created in onCreate once the views are bound. requestDevices and loginWithPassword create it
     * themselves if it is still null, while sendCodeToBackend, loginUser and verifyToken expect it
     * to exist already.
     */
    private ApiService apiService;
    private ImageButton btnWeChat, btnKwai, btnDouyin;
    
    // UI控件
    AppCompatCheckBox loginCheck;
    /**
     * Read only by LoginBtnOnClickListener, together with accountEt, as the password of that form.
     */
    TextView pwdEt;
    AppCompatCheckBox rememberCheck;
    
    // 其他变量
    final Context context = this;
    final Activity currentActivity = this;
    /**
     * This preference file holds only the first-launch flag. The token, profile and language are
     * kept in the separate files AppPrefs, UserData and AppSettings.
     */
    private static final String PREFS_NAME = "MyPrefsFile";
    /**
     * Stays true until the user taps Agree in the privacy dialog. Disagree writes true again, so
     * the dialog returns on the next launch.
     */
    private static final String KEY_FIRST_TIME = "firstTime";
    
    TextView BtnLogin_;    
    /**
     * Spinner shown by LoginBtnOnClickListener. HTTP callbacks hide it through loading.post, so
     * the change runs on the view's thread.
     */
    ProgressBar loading;
    TextView accountEt;
    /**
     * One request code serves two flows: the runtime storage permission request and the
     * all-files-access settings screen. onRequestPermissionsResult and onActivityResult both match
     * on it before calling writeFile.
     */
    private static final int REQUEST_CODE = 1024;
    UserLoginActivity Ower_;

    /**
     * Order matters here: first-launch check, language, app data, logged-in check, layout, views,
     * then listeners. Each early return leaves the layout unset, so no view field may be touched
     * on those paths.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // 首次需要显示对话框的逻辑
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        // The default of true makes a fresh install, where the key does not exist yet, count as a
        // first launch.
        boolean isFirstTime = prefs.getBoolean(KEY_FIRST_TIME, true); // 默认值为 true 表示第一次打开
        if (isFirstTime) {
            // No layout is set and no views are bound on this path. The dialog's Agree button
            // recreates the activity, and onCreate then runs again with the flag false.
            showPrivacyPolicyDialog(savedInstanceState);
            return;  // 退出 onCreate 方法，避免不必要的处理
        }
        
        // 如果不是第一次打开，继续执行其他逻辑
        checkAndApplyLanguage(); // 检查并应用语言设置
       
        // AppData and the native network layer are set up before the logged-in check, so they are
        // ready whether the user goes straight to the main screen or logs in here.
        initVideoAndConfig();
        
        // 检查用户是否已登录
        if (isUserLoggedIn()) {
            // isUserLoggedIn needs both a stored token and a stored uid. A token without a uid,
            // for example when verifyToken's reply failed to parse, keeps the user on this screen.
            navigateToMainActivity();
            return;
        }

        // 设置布局
        setContentView(R.layout.frag_user_login_new);
        
        // 初始化所有视图
        initViews();
        
        Ower_ = this;
        // Registers for app-wide UI messages. OnUIMessage below returns false for every message.
        AppData.GetAppData().AddIUiMessLis(this);

        // 读取保存的用户名和密码
        String savedName = SpUtil.getString(UserLoginActivity.this, "username");
        String savedPassword = SpUtil.getString(UserLoginActivity.this, "password");
        
        // A remembered username fills the password-tab phone field, and the saved password is
        // restored only alongside it. With no username the saved password is blanked, so a
        // password is not kept without its account.
        if (!TextUtils.isEmpty(savedName)) {
        	etPhonePassword.setText(savedName);
            if (!TextUtils.isEmpty(savedPassword)) {
            	etPassword.setText(savedPassword);
            }
        } else {
            SpUtil.putString(UserLoginActivity.this, "password", "");
        }

        // 获取复选框
        loginCheck = findViewById(R.id.login_check);
        
        // 初始化 ApiService
        apiService = new ApiService(this);
        
        // 设置所有点击监听器
        setupListeners();

        // 微信登录
        btnWeChat = findViewById(R.id.imageButton1);
        btnWeChat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            if (!loginCheck.isChecked()) {
                    Toast.makeText(UserLoginActivity.this, R.string.check_agreement, Toast.LENGTH_LONG).show();
                    return;
                }

                // The app id comes from manifest meta-data. When the lookup yields null, the click
                // only logs and returns, with no message to the user.
                String weChatAppId = getWeChatAppId();
                    if (weChatAppId == null) {
                    Log.e(VolleyLog.TAG, "微信AppID获取失败");
                    return;
                }

                // A fresh IWXAPI is created and registered with the app id on every click. This
                // handler only sends the authorization request; no result is handled in this
                // class.
                api = WXAPIFactory.createWXAPI(UserLoginActivity.this, weChatAppId, true);

                // 将应用的appId注册到微信
                api.registerApp(weChatAppId);
                final SendAuth.Req req = new SendAuth.Req();
                req.scope = "snsapi_userinfo,mobile";
                req.state = "wechat_sdk_demo";
                api.sendReq(req);
            }
        });

        // 抖音登录
        btnDouyin = findViewById(R.id.imageButton3);
        btnDouyin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!loginCheck.isChecked()) {
                    Toast.makeText(UserLoginActivity.this, R.string.check_agreement, Toast.LENGTH_LONG).show();
                    return;
                }

                // 初始化抖音SDK
                DouYinOpenConfig config = new DouYinOpenConfig("YOUR_DOUYIN_CLIENT_KEY");
                // The SDK is initialized on every click, immediately before
                // DouYinOpenApiFactory.create, which uses that configuration.
                DouYinOpenApiFactory.init(config);
                
                // 创建DouYinOpenApi实例
                DouYinOpenApi douyinApi = DouYinOpenApiFactory.create(UserLoginActivity.this);
                
                // 请求授权并唤起抖音APP客户端授权页
                Authorization.Request request = new Authorization.Request();
                request.scope = "user_info,mobile";  // 请求获取用户信息和手机号
                // Names the activity that receives the authorization result. Renaming or moving
                // that class requires changing this string.
                request.callerLocalEntry = "com.garnevex.xxwulian.douyinapi.DouYinEntryActivity"; // 设置回调Activity路径
                douyinApi.authorize(request);  // 使用DouYinOpenApi进行授权
            }
        });

        // 快手登录
        btnKwai = findViewById(R.id.imageButton2);
        // Initialized once per onCreate, before any click can happen, because the click handler
        // below calls KwaiAuthAPI.getInstance().
        KwaiAuthAPI.init(getApplication());
        btnKwai.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!loginCheck.isChecked()) {
                    Toast.makeText(UserLoginActivity.this, R.string.check_agreement, Toast.LENGTH_LONG).show();
                    return;
                }

                ILoginListener listener = new ILoginListener() {
                    @Override
                    public void onSuccess(InternalResponse bundleData) {
                        // On success the authorization code is handed to sendCodeToBackend, which
                        // exchanges it with the backend for a login.
                        String code = bundleData.getCode();
                        Log.i("kwai_login", "授权成功，code: " + code);
                        sendCodeToBackend(code);
                    }

                    @Override
                    public void onFailed(String errorMsg, int errorCode, String errorDetail) {
                        Log.e("kwai_login", "授权失败: " + errorCode + " - " + errorDetail);
                        // Error code -1005 logs the package name and shows the installation
                        // message to the user. Every other failure code, and a cancel, is only
                        // logged.
                        if (errorCode == -1005) {
                            Log.d("auth_debug", "package: " + getPackageName());
                            Toast.makeText(UserLoginActivity.this, R.string.installation_information, Toast.LENGTH_LONG).show();
                        } else {
                            Log.e("kwai_login", "授权失败: " + errorCode + " - " + errorDetail);
                        }
                    }

                    @Override
                    public void onCancel() {
                        Log.w("kwai_login", "用户取消授权");
                    }
                };

                // Asks for an authorization code (auth mode "code") with the user_info scope, and
                // lists kwai_app and nebula_app as the platforms that may handle the request.
                KwaiAuthRequest request =
                        new KwaiAuthRequest.Builder()
                                .setState("login_state_123")
                                .setRequiredScopes("user_info")
                                .setAuthMode("code")
                                .setLoginType(1)
                                .setPlatformArray(new String[]{"kwai_app", "nebula_app"})
                                .setPlatformArray(new String[]{"kwai_app", "nebula_app"})
                                .build();
                KwaiAuthAPI.getInstance().sendRequest(UserLoginActivity.this, request, listener);
            }
        });
        
    }

    // 发送 code 到后端
    private void sendCodeToBackend(String code) {
    	
        // Posts the Kwai code as a form field to user/login/ks_login.php and branches on the
        // reply. success true with code 200 logs in, code 101 means the account must bind a phone
        // number, and anything else toasts the server message.
        Map<String, String> params = new HashMap<>();
        params.put("code", code);

        apiService.postRequest("user/login/ks_login.php", params,
                response -> {
                    try {
                        JSONObject json = new JSONObject(response);

                        boolean success = json.optBoolean("success");
                        int responseCode = json.optInt("code");  // 获取code字段

                        // Both conditions are needed for the login branch. For example
                        // {success:true, code:101} falls to the bind branch, and {success:false,
                        // code:200} falls to the error branch.
                        if (success && responseCode == 200) {
                            // 登录成功，获取token并保存
                            String token = json.optString("token");
                            // The token is stored before verifyToken is called. verifyToken is
                            // asynchronous, so the navigation below does not wait for UserData to
                            // be filled.
                            storeToken(token);
                            verifyToken();  // 验证token并获取用户信息

                            Toast.makeText(this, R.string.login_success, Toast.LENGTH_SHORT).show();

                            // 跳转到主页面
                            navigateToMainActivity();
                        } else if (responseCode == 101) {
                            // 跳转到BindmobileActivity
                            String userInfo = json.optString("userInfo");  // 获取userInfo
                            
                            // 存储userInfo
                            storeUserInfo(userInfo);

                            // The bind screen is told the platform through type "ks". Unlike the
                            // success branch, this branch does not finish the login activity, so
                            // back returns here.
                            Intent intent = new Intent(UserLoginActivity.this, BindmobileActivity.class);
                            intent.putExtra("type", "ks");  // 标记平台类型为 kuaishou

                            startActivity(intent);
                        } else {
                            // 登录失败，显示服务端返回的错误信息
                            String message = json.optString("message", "2131886534");
                            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        }
                    } catch (JSONException e) {
                        Log.d("encryptedUserInfo", e.getMessage());
                        Toast.makeText(this, "2131886680: " + e.getMessage(), Toast.LENGTH_LONG).show();
                    }
                },
                error -> {
                    Toast.makeText(this, "2131886716: " + error.getMessage(), Toast.LENGTH_LONG).show();
                }
        );
    }

    // 存储userInfo到SharedPreferences
    private void storeUserInfo(String userInfo) {
        // Uses the same AppPrefs file as the token, under its own key. The write is applied
        // asynchronously.
        SharedPreferences sharedPreferences = getSharedPreferences("AppPrefs", MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("userInfo", userInfo);  // 保存 userInfo
        editor.apply();
    }

    // 跳转到主页面
    private void navigateToMainActivity() {
        // finish removes the login screen, so pressing back on the main activity does not return
        // here.
        Intent intent = new Intent(this, MyMainActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * A user counts as logged in when a Token entry exists in AppPrefs and a uid entry exists in
     * UserData. The token's value is not validated here.
     */
    private boolean isUserLoggedIn() {
        SharedPreferences sharedPreferences = getSharedPreferences("AppPrefs", MODE_PRIVATE);
        String token = sharedPreferences.getString("Token", null);
        
        if (token == null) {
            return false;
        }

        sharedPreferences = getSharedPreferences("UserData", MODE_PRIVATE);
        return sharedPreferences.contains("uid");
    }

    /**
     * Binds the views that setupListeners and switchLoginMode use. It must run after
     * setContentView and before setupListeners. loginCheck is bound separately in onCreate,
     * between this call and setupListeners.
     */
    private void initViews() {
        // Tab views
        tabPassword = findViewById(R.id.tab_password);
        tabVerify = findViewById(R.id.tab_verify);
        underlinePassword = findViewById(R.id.underline_password);
        underlineVerify = findViewById(R.id.underline_verify);
        
        // Layouts
        layoutPassword = findViewById(R.id.layout_password);
        layoutVerify = findViewById(R.id.layout_verify);
        
        // Password mode views
        etPhonePassword = findViewById(R.id.et_phone_password);
        etPassword = findViewById(R.id.et_password);
        
        // Verify mode views
        etPhoneVerify = findViewById(R.id.et_phone_verify);
        etCode = findViewById(R.id.et_code);
        btnSendCode = findViewById(R.id.btn_send_code);
        
        // Common views
        btnLogin = findViewById(R.id.btn_login);
        loading = findViewById(R.id.loading);
        rememberCheck = findViewById(R.id.remember_check);
        
        // Service agreement text
        tvServiceAgreement = findViewById(R.id.tv_service_agreement);
        
        // Privacy policy text
        tvPrivacyPolicy = findViewById(R.id.tv_privacy_policy);
    }

    /**
     * Wires tab switching, send-code, login and the two policy links. The send-code and login
     * handlers read loginCheck, which onCreate binds before calling this.
     */
    private void setupListeners() {
        // Tab切换监听
        tabPassword.setOnClickListener(v -> switchLoginMode(true));
        tabVerify.setOnClickListener(v -> switchLoginMode(false));

        // 验证码登录 - 发送验证码按钮
        btnSendCode.setOnClickListener(v -> {
            if (!loginCheck.isChecked()) {
                Toast.makeText(UserLoginActivity.this, 
                    getString(R.string.check_agreement), 
                    Toast.LENGTH_LONG).show();
                return;
            }
            
            // Focus and the keyboard move to the code field, and the 60-second countdown starts
            // before the request is sent. The button is therefore disabled for the full minute,
            // even if the send fails.
            if (validatePhone()) {
                etCode.requestFocus();
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.showSoftInput(etCode, InputMethodManager.SHOW_IMPLICIT);
                }
                startCountDown();
                // 发送验证码
                String phoneNumber = etPhoneVerify.getText().toString().trim();
                sendVerificationCode(phoneNumber);
            }
        });

        // 登录按钮监听
        btnLogin.setOnClickListener(v -> {
            if (!loginCheck.isChecked()) {
                Toast.makeText(UserLoginActivity.this, 
                    getString(R.string.check_agreement), 
                    Toast.LENGTH_LONG).show();
                return;
            }

            // The mode flag last set by switchLoginMode decides which form is read. The fields of
            // the hidden form are ignored.
            if (isPasswordMode) {
                handlePasswordLogin();
            } else {
                handleVerifyLogin();
            }
        });
        
        // 服务协议点击事件
        tvServiceAgreement.setOnClickListener(v -> {
            // CustomerServiceActivity receives a relative policy path in URL here. The
            // first-launch dialog passes a full address under the same key.
            Intent intent = new Intent(this, CustomerServiceActivity.class);
            intent.putExtra("URL", "policy/user_agreement.html");
            startActivity(intent);
        });
        
        // 隐私政策点击事件
        tvPrivacyPolicy.setOnClickListener(v -> {
            Intent intent = new Intent(this, CustomerServiceActivity.class);
            intent.putExtra("URL", "policy/privacy_policy.html");
            startActivity(intent);
        });
    }

    /**
     * Sets the mode flag, then swaps form visibility, tab size, tab color and underline in one
     * pass, so the tab styling always matches the visible form. Underlines use INVISIBLE rather
     * than GONE, so they keep their space in the tab row.
     */
    private void switchLoginMode(boolean isPassword) {
        isPasswordMode = isPassword;
        
        // 切换布局显示
        layoutPassword.setVisibility(isPassword ? View.VISIBLE : View.GONE);
        layoutVerify.setVisibility(isPassword ? View.GONE : View.VISIBLE);
        
        // 更新Tab样式
        if (isPassword) {
            // 密码登录模式
            tabPassword.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.tab_text_selected));
            // Sizes are given in pixels because getDimension already converts the dimension
            // resource to pixels. Passing the same number as sp would scale it a second time.
            tabVerify.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.tab_text_normal));
            
            // 设置Tab文字颜色
            tabPassword.setTextColor(ContextCompat.getColor(this, R.color.colorPrimary));
            tabVerify.setTextColor(ContextCompat.getColor(this, R.color.textSecondary));
            
            // 设置下划线显示
            underlineVerify.setVisibility(View.INVISIBLE);
            underlinePassword.setVisibility(View.VISIBLE);
        } else {
            // 验证码登录模式
            tabVerify.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.tab_text_selected));
            tabPassword.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.tab_text_normal));
            
            // 设置Tab文字颜色
            tabVerify.setTextColor(ContextCompat.getColor(this, R.color.colorPrimary));
            tabPassword.setTextColor(ContextCompat.getColor(this, R.color.textSecondary));
            
            // 设置下划线显示
            underlinePassword.setVisibility(View.INVISIBLE);
            underlineVerify.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Disables the button and counts down 60 s in 1 s ticks. The label uses integer division, so
     * 59,400 ms left shows "59s". onFinish re-enables the button with a resend label.
     */
    private void startCountDown() {
        btnSendCode.setEnabled(false);
        countDownTimer = new CountDownTimer(60000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                btnSendCode.setText(millisUntilFinished / 1000 + "s");
            }

            @Override
            public void onFinish() {
                btnSendCode.setText("重新发送");
                btnSendCode.setEnabled(true);
            }
        }.start();
    }

    /**
     * Only the trimmed length is checked: exactly 11 characters passes, while 10 or 12 shows the
     * format toast and stops the send.
     */
    private boolean validatePhone() {
        String phone = etPhoneVerify.getText().toString().trim();
        if (phone.length() != 11) {
            Toast.makeText(this, R.string.ph_format_err, Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    /**
     * Requires an 11-character phone and a non-empty password after trimming. Otherwise it shows
     * the incomplete-information toast and sends nothing.
     */
    private void handlePasswordLogin() {
        String phone = etPhonePassword.getText().toString().trim();
        String password = etPassword.getText().toString().trim();
        
        if (phone.length() == 11 && !password.isEmpty()) {
            if (!loginCheck.isChecked()) {
                Toast.makeText(UserLoginActivity.this, getString(R.string.check_agreement), Toast.LENGTH_LONG).show();
                return;
            }
  
            // 特殊账号额外调用setMinKey方法
            if ("13800000000".equals(phone)) {
                // 调用setMinKey方法进行密钥设置
            	setMinKey(phone,password);
            }
            // For one fixed phone number, setMinKey first sends the digest form login to
            // ApiUrl.strLoginUrl. This call runs for every valid input, so that account sends two
            // independent login requests.
            loginWithPassword(phone, password);
        } else {
            Toast.makeText(this, R.string.complete_information, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The verify-tab phone and code are sent as entered, with no local format check. Whether they
     * are valid is decided by the server's reply in loginUser.
     */
    private void handleVerifyLogin() {
        String phone = etPhoneVerify.getText().toString().trim();
        String code = etCode.getText().toString().trim();
        loginUser(phone, code);
    }

    /**
     * Cancelling stops onTick and onFinish from writing to the button after the activity is gone.
     */
    @Override
    protected void onDestroy() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        super.onDestroy();
    }

    /**
     * Sends the phone number as a JSON body and moves both the success and error callbacks onto
     * the UI thread before any toast. The success flag alone picks between the sent and failed
     * toasts.
     */
    private void sendVerificationCode(String phoneNumber) {

        try {
            JSONObject jsonRequest = new JSONObject();
            jsonRequest.put("phoneNumber", phoneNumber);

            apiService.postJsonRequest("code/send-verification-code.php", jsonRequest,
                    response -> {
                        // 在主线程中处理响应
                        runOnUiThread(() -> {
                            try {
                                JSONObject jsonResponse = new JSONObject(response);

                                boolean success = jsonResponse.optBoolean("success");
                                String message = jsonResponse.optString("message");
                                if (success) {
                                    // 验证码发送成功
                                    Toast.makeText(this, R.string.et_code_success, Toast.LENGTH_SHORT).show();

                                } else {
                                    // 验证码发送失败
                                    Toast.makeText(this, R.string.et_code_err, Toast.LENGTH_SHORT).show();
                                }

                            } catch (JSONException e) {
                                // JSON解析错误处理
                                Toast.makeText(this, R.string.parse_err, Toast.LENGTH_SHORT).show();

                            }
                        });
                    },
                    error -> {
                        // 网络错误处理
                        runOnUiThread(() -> {
                            Toast.makeText(this, R.string.req_err, Toast.LENGTH_SHORT).show();
                        });
                    }
            );

        } catch (JSONException e) {
            // Reached only when building the JSON body fails. Network and parse failures are
            // handled in the callbacks above.
            e.printStackTrace();
            Toast.makeText(this, R.string.et_json_err, Toast.LENGTH_SHORT).show();
        }
    }



    /**
     * Handles the reply to the digest form login sent by setMinKey and LoginBtnOnClickListener. On
     * failure it clears the remembered username and password and returns 0. On success it reads
     * uid and the AuthInfo ID/AuthCode pair, passes the pair to AppData and the native MiniNet2
     * layer, starts a device fetch on a new thread, remembers the username, and returns 1.
     */
    int OnLogin(int iCode,String szUrl, String szResult,String szGateUrl)
    {
        // 空的、非 JSON 的或没有 status 的回复都按登录失败处理
        com.alibaba.fastjson.JSONObject jsonObject = JSON.isValidObject(szResult) ? JSON.parseObject(szResult) : null;
        Integer nStatus = jsonObject != null ? jsonObject.getInteger("status") : null;
        if(nStatus == null || 200 != nStatus)
        {
            Log.d("IClient","OnData-JsonErr: "+szResult);
            // runOnUiThread makes the toast show on the main thread, whichever thread OnLogin is
            // called from.
            runOnUiThread(new Runnable() {
                public void run() {
                	
                    Toast.makeText(UserLoginActivity.this, "用户名或密码错误，登录失败", Toast.LENGTH_LONG).show();
                }
            });
            // Blanking both keys means the next onCreate restores no credentials into the form.
            SpUtil.putString(UserLoginActivity.this, "username", "");
            SpUtil.putString(UserLoginActivity.this, "password", "");
            return 0;
        }

        String strId = jsonObject.getString("uid");
        // The success branch needs AuthInfo with ID and AuthCode. ID must parse as an int for
        // Jni_SetAuthInfo, and uid must parse as an int for SetUserId; a non-numeric value throws
        // NumberFormatException.
        com.alibaba.fastjson.JSONObject jsonAuthInfo = jsonObject.getJSONObject("AuthInfo");
        String AuthID = jsonAuthInfo.getString("ID");
        String AuthCode = jsonAuthInfo.getString("AuthCode");


        Log.i("wlb", "uid ---> " + strId);
        Log.i("wlb", "AuthID ---> " + AuthID);

        AppData.GetAppData().SetAuthInfo(AuthID,AuthCode);
        // The same pair goes to AppData and to the native layer, with AuthID converted to an int.
        // For example ID "42" becomes 42.
        new MiniNet2().Jni_SetAuthInfo(Integer.parseInt(AuthID),AuthCode);
        
        // 使用子线程处理异步操作
        new Thread(new Runnable() {
            // The device request is started from a separate thread. Its result ends up in AppData
            // through SetRemoteDevs inside requestDevices.
            @Override
            public void run() {
                requestDevices(AuthID, AuthCode);
            }
        }).start();

        // 记住账户（密码不保存，清掉旧版本存下的明文密码）
        SpUtil.putString(this, "username", etPhonePassword.getText().toString().trim());
        SpUtil.putString(this, "password", "");
        SpUtil.putBoolean(this, "privacy", true);
        // 获取用户ID
        AppData.GetAppData().SetUserId(Integer.parseInt(strId));
        // 获取用户名
        AppData.GetAppData().SetUserName(etPhonePassword.getText().toString().trim());

        return 1;

    }
    
    // 后台任务：获取设备列表
    private void requestDevices(String AuthID, String AuthCode) {
    	// Posts AuthID and AuthCode as form fields to user/car/get_devices.php. When the reply is
    	// a JSON object with code 0, each element of data becomes a DevInfoModel and the list goes
    	// to AppData; any other reply returns early without calling SetRemoteDevs. apiService is
    	// created here if it does not exist yet.
    	if (apiService == null) {
    	    apiService = new ApiService(this);
    	}
    	
    	Map<String, String> jsonRequest = new HashMap<>();
       
            jsonRequest.put("AuthID", AuthID);
            jsonRequest.put("AuthCode", AuthCode);

        apiService.postRequest("user/car/get_devices.php", jsonRequest,
          response -> {
            // 解析返回的 JSON 响应

              com.alibaba.fastjson.JSONObject jsonObject = JSON.isValidObject(response) ? JSON.parseObject(response) : null;
              // 空的或非 JSON 的回复按失败处理
              if (jsonObject == null) {
                    return;
              }

              // fastjson's getIntValue yields 0 when code is absent, so a reply with no code field
              // passes the check below just like an explicit 0.
              int code = jsonObject.getIntValue("code"); // 获取响应码


              if (code != 0) {
                    return; // 失败直接返回
              }

              // When code is 0, data must be an array. A missing data field leaves jsonArray null,
              // and the loop's size call would then throw.
              JSONArray jsonArray = jsonObject.getJSONArray("data");

              List<DevInfoModel> objects = new ArrayList<>();

              for (int index = 0; index < jsonArray.size(); index++) {
                com.alibaba.fastjson.JSONObject jsonObject2 = jsonArray.getJSONObject(index);
                DevInfoModel model = new DevInfoModel(jsonObject2);
                objects.add(model);
              }
              // Called even for an empty data array, in which case an empty list is passed.
              AppData.GetAppData().SetRemoteDevs(objects);
          },
          error -> Toast.makeText(this, "getDevices error: " + error.getMessage(), Toast.LENGTH_SHORT).show()
       );
    }

    // 获取微信AppID
    private String getWeChatAppId() {
        // Reads WECHAT_APP_ID from the application's manifest meta-data. It returns null when
        // there is no meta-data, the key is absent, or the package lookup fails.
        try {
            ApplicationInfo applicationInfo = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            if (applicationInfo.metaData != null) {
                return applicationInfo.metaData.getString("WECHAT_APP_ID");
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }

    
    /**
     * Returns false for every message, so the login screen handles none of the app-wide messages
     * it registered for in onCreate.
     */
    @Override
    public boolean OnUIMessage(Message msg)
    {
        return false;
    }

    /**
     * For REQUEST_CODE, writeFile runs only when both read and write external-storage permissions
     * are granted. The permissions are re-checked directly rather than read from grantResults.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode,permissions,grantResults);
        if(requestCode == REQUEST_CODE)
        {
            if (ActivityCompat.checkSelfPermission(this,Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
            {
                writeFile();
            }
            else {
                Toast.makeText(this,"存储权限获取失败",Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * On Android 11 (API level R) and later, returning from REQUEST_CODE checks the
     * all-files-access setting. On earlier versions this result is ignored, and only the runtime
     * permission callback above can call writeFile.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if(Environment.isExternalStorageManager())
            {
                writeFile();
            }
            else {
                Toast.makeText(this,"存储权限获取失败",Toast.LENGTH_SHORT).show();
            }
        }
    }

    // 在指定路径下创建文件夹
    private void writeFile() {
    	
    	// Lets AppData prepare its own directories, then makes a folder named after the app_name
    	// string at the external storage root if it is missing. mkdir creates only that one level.
    	AppData.GetAppData().IniDir();

        // 获取外部存储根路径
        String externalStorageDirectoryPath = Environment.getExternalStorageDirectory().getAbsolutePath();
        // 拼接应用名称的目录
        String szPath = externalStorageDirectoryPath + File.separator + getString(R.string.app_name) + File.separator;
        Log.i("wlb", "szPath ---> " + szPath);

        // 创建目录对象
        File filePath = new File(szPath);

        // 判断目录是否存在
        if (!filePath.exists()) {
            // 如果目录不存在，则创建目录
            filePath.mkdir();
            Log.i("wlb", "不存在 ---> 创建");
        } else {
            Log.i("wlb", "存在 ---> 不创建");
        }
    }

	
    /**
     * Posts phoneNumber and verificationCode as JSON to user/login/login.php. On success it stores
     * the token, starts verifyToken, opens MyMainActivity and finishes. The server message is
     * toasted on both success and failure.
     */
    private void loginUser(String phoneNumber, String verificationCode) {
        try {
            JSONObject jsonRequest = new JSONObject();
            jsonRequest.put("phoneNumber", phoneNumber);
            jsonRequest.put("verificationCode", verificationCode);

            apiService.postJsonRequest("user/login/login.php", jsonRequest,
                (response) -> {
                    try {
                        JSONObject jsonResponse = new JSONObject(response);
                        boolean success = jsonResponse.optBoolean("success");
                        String message = jsonResponse.optString("message");

                        if (success) {
                            // 获取并存储 Token
                            String token = jsonResponse.optString("token");
                            storeToken(token);
                            verifyToken();
                            
                            // Navigation does not wait for verifyToken. UserData is written later,
                            // when that request's callback parses the reply.
                            startActivity(new Intent(UserLoginActivity.this, MyMainActivity.class));
                            finish();
                            Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
                            
                        } else {
                            // 显示错误信息
                            Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
                            
                        }
                    } catch (JSONException e) {
                        // JSON解析错误处理
                        e.printStackTrace();
                        Toast.makeText(this, "Response parsing error: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                },
                (error) -> {
                    // 网络错误处理
                    Toast.makeText(this, "Network error: " + error.getMessage(), Toast.LENGTH_SHORT).show();
                });
        } catch (JSONException e) {
            e.printStackTrace();
            // JSON构建错误处理
            Toast.makeText(this, "JSON building error: " + e.getMessage(), Toast.LENGTH_SHORT).show();
            
        }
    }

    
    /**
     * Posts phone_number and password as form fields to user/login/password_login.php. Success
     * stores the token, starts verifyToken and moves to MyMainActivity; failure toasts the server
     * message.
     */
    private void loginWithPassword(String phone_number, String password) {
        // 确保 apiService 已经被初始化
        if (apiService == null) {
            // Created on demand here, so the request works whichever login path reaches this
            // method first.
            apiService = new ApiService(this);
        }

        // 调用 postRequest 方法来发送 POST 请求
        Map<String, String> params = new HashMap<>();
        params.put("phone_number", phone_number);
        params.put("password", password);

        apiService.postRequest("user/login/password_login.php", params, 
            (response) -> {
                // 处理服务器响应
                try {
                    JSONObject jsonResponse = new JSONObject(response);
                    boolean success = jsonResponse.optBoolean("success");
                    String message = jsonResponse.optString("message");

                    if (success) {
                        // 登录成功
                        String token = jsonResponse.optString("token");
                        // 获取并存储 Token
                        
                        storeToken(token);
                        verifyToken();
                        
                        startActivity(new Intent(UserLoginActivity.this, MyMainActivity.class));
                        finish();
                        
                    } else {
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(this, R.string.parse_err, Toast.LENGTH_LONG).show();
                }
            },
            (error) -> {
                // 请求失败，处理错误
                Toast.makeText(this, "Network error: " + error.getMessage(), Toast.LENGTH_SHORT).show();

            });
    }
    
    /**
     * Written under the Token key that isUserLoggedIn reads, using apply, so the write finishes
     * asynchronously.
     */
    private void storeToken(String token) {
        SharedPreferences sharedPreferences = getSharedPreferences("AppPrefs", MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("Token", token);
        editor.apply();
    }
    

    // 验证Token
    public void verifyToken() {
        // Sends a GET to user/login/verifyToken.php. On success it copies uid, phone_number,
        // wallet, nickname, vip_name and headimgurl from data into UserData, and writing uid is
        // what lets isUserLoggedIn pass on later launches. Each field is read with a getter that
        // throws JSONException when it is missing, so one absent field means nothing is written
        // and the parse toast appears.
        apiService.getRequest("user/login/verifyToken.php",
            response -> runOnUiThread(() -> {
                try {
                    JSONObject jsonResponse = new JSONObject(response);
                    boolean success = jsonResponse.getBoolean("success");

                    if (success) {
                        JSONObject data = jsonResponse.getJSONObject("data");
                            int uid = data.getInt("uid");
                            String phone_number = data.getString("phone_number");
                            String wallet = data.getString("wallet");
                            String nickname = data.getString("nickname");
                            String vip_name = data.getString("vip_name");
                            String headimgurl = data.getString("headimgurl");
                         
                        // 更新 SharedPreferences
                        SharedPreferences.Editor editor = getSharedPreferences("UserData", MODE_PRIVATE).edit();
                        editor.putInt("uid", uid);
                        editor.putString("phone_number", phone_number);
                        editor.putString("wallet", wallet);
                        editor.putString("nickname", nickname);
                        editor.putString("vip_name", vip_name);
                        editor.putString("headimgurl", headimgurl);
                        editor.apply();
                 
                    } else {
                        // The failure branch also needs message. A reply without it shows the
                        // parse-error toast instead.
                        String message = jsonResponse.getString("message");
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        
                    }
                } catch (JSONException e) {
                    Toast.makeText(this, R.string.parse_err, Toast.LENGTH_LONG).show();
                }
            }),
            error -> runOnUiThread(() -> {
                Toast.makeText(this, R.string.inter_err, Toast.LENGTH_LONG).show();
            })
        );
    }

    /**
     * 显示隐私政策对话框
     */
    public void showPrivacyPolicyDialog(final Bundle savedInstanceState) {
        // 创建对话框构建器
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Builds a dialog whose text links the policy title to CustomerServiceActivity. Agree
        // saves the device language, clears the first-launch flag and recreates the activity, so
        // onCreate takes the normal path. Disagree keeps the flag set and closes the activity.
        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_privacy_policy, null);

        // 设置自定义视图
        builder.setView(dialogView);

        // 找到 TextView
        TextView textViewPrivacyPolicy = dialogView.findViewById(R.id.text_view_privacy_policy);

        // 使用 SpannableString 为隐私政策标题设置可点击链接
        String fullText = getString(R.string.app_privacy_policy);
        SpannableString spannableString = new SpannableString(fullText);
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(UserLoginActivity.this, CustomerServiceActivity.class);
                intent.putExtra("URL", "https://policy-host.example/policy/privacy_policy.html");
                startActivity(intent);
            }
        };

        String privacyTitle = getString(R.string.app_privacy_policy_title);
        // The span covers the first occurrence of the title inside the full text. The title string
        // must appear in app_privacy_policy in every translation, otherwise indexOf returns -1 and
        // setSpan throws.
        spannableString.setSpan(clickableSpan,
                fullText.indexOf(privacyTitle),
                fullText.indexOf(privacyTitle) + privacyTitle.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        textViewPrivacyPolicy.setText(spannableString);
        // Without LinkMovementMethod, the ClickableSpan would not receive taps.
        textViewPrivacyPolicy.setMovementMethod(LinkMovementMethod.getInstance());

        // Back and outside taps cannot dismiss the dialog, so the user must choose one of the two
        // buttons.
        builder.setCancelable(false);
        // 设置按钮
        builder.setPositiveButton(R.string.agree, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                /*
                 * 保存已读过隐私政策标识，下次启动不再弹出。
                 */
                setAppLocale();

                // setAppLocale runs before the flag is saved and recreate is called, so the
                // recreated activity starts with the saved language and the updated configuration.
                SharedPreferences.Editor sharedInfo = getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit();
                sharedInfo.putBoolean(KEY_FIRST_TIME, false);
                sharedInfo.apply();

                // 刷新当前界面
                recreate();
            }
        });
        builder.setNegativeButton(R.string.disagree, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                /* 不同意，则程序终止 */
                // 保存 "第一次打开" 的状态，以便下次继续弹出对话框
                SharedPreferences.Editor sharedInfo = getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit();
                sharedInfo.putBoolean(KEY_FIRST_TIME, true);
                sharedInfo.apply();

                // onCreate returned right after showing the dialog, so finishing here ends the
                // activity with no layout ever set.
                finish();
            }
        });

        // 创建对话框
        AlertDialog dialog = builder.create();

        // 设置对话框宽度
        dialog.setOnShowListener(dialogInterface -> {
            // The window is resized once the dialog is showing, so it spans the full screen width
            // and is centered.
            Window window = dialog.getWindow();
            if (window != null) {
                // 设置宽度全屏
                window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
                WindowManager.LayoutParams layoutParams = window.getAttributes();
                layoutParams.gravity = Gravity.CENTER;  // 居中显示
                window.setAttributes(layoutParams);
            }
        });

        // 显示对话框
        dialog.show();
    }
    
    /**
     * Sends the digest form login. With a 6-character random realm and a 32-character random
     * nonce, Result = Md5(Md5("/user/postlogin:" + other) + ":" + Md5(name + ":" + realm) + ":" +
     * Md5(password)). Realm, Other, Result and Name are posted to ApiUrl.strLoginUrl, and the
     * reply goes to OnLogin; the password itself is not among the posted fields.
     */
    public void setMinKey(String name,String Pwd)
    {
    	HttpOp op = new HttpOp();
    	String strRealm = op.getRandomString(6);
        String strOther = op.getRandomString(32);
        String strResult = "";
        try {
            String strOtherMd5 = op.Md5("/user/postlogin:" + strOther);

            String strNameMd5 = op.Md5(name + ":" + strRealm);

            String strPwdMd5 = op.Md5(Pwd);

            strResult = op.Md5(strOtherMd5 + ":" + strNameMd5 + ":" + strPwdMd5);
        } catch (NoSuchAlgorithmException exception) {
            // If the digest cannot be computed, the method returns before anything is sent.
            Log.d("LoinBtnOnClickListener", "SendPost err:" + exception.getMessage());
            return;
        }

        Log.d("Realm--->", strRealm);
        Log.d("Other--->", strOther); 
        
        List<FormKeyData> v_PostData = new ArrayList<FormKeyData>();
        FormKeyData keyDataRealm = new FormKeyData();
        keyDataRealm.strKey = "Realm";
        keyDataRealm.strValue = strRealm;
        v_PostData.add(keyDataRealm);
        FormKeyData keyDataOther = new FormKeyData();
        keyDataOther.strKey = "Other";
        keyDataOther.strValue = strOther;
        v_PostData.add(keyDataOther);
        FormKeyData keyDataResult = new FormKeyData();
        keyDataResult.strKey = "Result";
        keyDataResult.strValue = strResult;
        v_PostData.add(keyDataResult);
        FormKeyData keyDataName = new FormKeyData();
        keyDataName.strKey = "Name";
        keyDataName.strValue = name;
        v_PostData.add(keyDataName);
        
        // A response of any kind goes to OnLogin, which decides success from its status field. A
        // transport failure only hides the spinner and toasts the exception message on the UI
        // thread.
        op.SendPostFormData(ApiUrl.strLoginUrl, v_PostData, new HttpCallBack() {
            @Override
            public void onResponse(String url, int code, String result) {
                OnLogin(code, url, result, "");
            }

            @Override
            public void onFailure(String url, IOException e) {
                loading.post(new Runnable() {
                    @Override
                    public void run() {
                        loading.setVisibility(View.GONE);
                        Toast.makeText(UserLoginActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
                    }
                });
            }
        });
    }
    
    /**
     * Click handler for the account/password form bound to accountEt and pwdEt. It validates input
     * and agreement, sends the same digest form login as setMinKey, and then also calls
     * loginWithPassword with the same credentials.
     */
    class LoginBtnOnClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
        	Log.i("wlb", "login");

        	
            // The spinner is shown before validation, so each early return below has to hide it
            // again.
            loading.setVisibility(View.VISIBLE);
            HttpOp op = new HttpOp();
            String strUserName = accountEt.getText().toString().trim();
            String strPwd = pwdEt.getText().toString().trim();
            if (TextUtils.isEmpty(strUserName) || TextUtils.isEmpty(strPwd)) {
                loading.setVisibility(View.GONE);
                Toast.makeText(UserLoginActivity.this, "用户名和密码不能为空", Toast.LENGTH_LONG).show();
                return;
            }
            
            if (!loginCheck.isChecked()) {
                    loading.setVisibility(View.GONE);
                    Toast.makeText(UserLoginActivity.this, getString(R.string.check_agreement), Toast.LENGTH_LONG).show();
                    return;
            }
            
            String strRealm = op.getRandomString(6);
            String strOther = op.getRandomString(32);
            String strResult = "";
            try {
                String strOtherMd5 = op.Md5("/user/postlogin:" + strOther);

                String strNameMd5 = op.Md5(strUserName + ":" + strRealm);

                String strPwdMd5 = op.Md5(strPwd);

                strResult = op.Md5(strOtherMd5 + ":" + strNameMd5 + ":" + strPwdMd5);
            } catch (NoSuchAlgorithmException exception) {
                Log.d("LoinBtnOnClickListener", "SendPost err:" + exception.getMessage());
                return;
            }


            List<FormKeyData> v_PostData = new ArrayList<FormKeyData>();
            FormKeyData keyDataRealm = new FormKeyData();
            keyDataRealm.strKey = "Realm";
            keyDataRealm.strValue = strRealm;
            v_PostData.add(keyDataRealm);
            FormKeyData keyDataOther = new FormKeyData();
            keyDataOther.strKey = "Other";
            keyDataOther.strValue = strOther;
            v_PostData.add(keyDataOther);
            FormKeyData keyDataResult = new FormKeyData();
            keyDataResult.strKey = "Result";
            keyDataResult.strValue = strResult;
            v_PostData.add(keyDataResult);
            FormKeyData keyDataName = new FormKeyData();
            keyDataName.strKey = "Name";
            keyDataName.strValue = strUserName;
            v_PostData.add(keyDataName);
            op.SendPostFormData(ApiUrl.strLoginUrl, v_PostData, new HttpCallBack() {
                @Override
                public void onResponse(String url, int code, String result) {
                    // OnLogin handles the reply first, and then the spinner hide is posted to the
                    // view so it runs on the UI thread.
                    OnLogin(code, url, result, "");
                    loading.post(new Runnable() {
                        @Override
                        public void run() {
                            loading.setVisibility(View.GONE);
                        }
                    });
                }

                @Override
                public void onFailure(String url, IOException e) {
                    loading.post(new Runnable() {
                        @Override
                        public void run() {
                            loading.setVisibility(View.GONE);
                            Toast.makeText(UserLoginActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
                        }
                    });
                }
            });
        
            // Called right after the form request is queued, without waiting for its reply, so
            // both requests are in flight together.
            loginWithPassword(strUserName,strPwd); 
            
        }
    
    }

    // 保存并应用当前系统语言设置
    protected void setAppLocale() {

        // 保存当前语言
        String language = Resources.getSystem().getConfiguration().locale.getLanguage();
        // Saves the system language code, read from Resources.getSystem rather than the app's
        // resources, under Language in AppSettings. It then applies that language as the default
        // and app locale; a device set to English stores "en".
        SharedPreferences sharedPreferences = getSharedPreferences("AppSettings", MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();

        editor.putString("Language", language);
        editor.apply();

        Locale locale = new Locale(language);
        Locale.setDefault(locale);
        Resources resources = getResources();
        Configuration config = resources.getConfiguration();

        config.setLocale(locale);
        resources.updateConfiguration(config, resources.getDisplayMetrics());
        
    }
    
    // 检查语言变化并重建界面
    private void checkAndApplyLanguage() {
        // Compares the saved language with the language of the app's current configuration. When
        // nothing has been saved, the comparison uses "zh".
        SharedPreferences sharedPreferences = getSharedPreferences("AppSettings", MODE_PRIVATE);
        String language = sharedPreferences.getString("Language", "zh");

        // 获取当前系统语言
        String currentLanguage = getResources().getConfiguration().locale.getLanguage();

        // On a mismatch, such as saved "en" with current "zh", applyLanguage switches the
        // configuration and recreate restarts the activity. onCreate keeps running after recreate
        // is requested, and the restart happens afterwards.
        if (!language.equals(currentLanguage)) {
            applyLanguage(); // 应用语言设置
            recreate();      // 重建当前Activity以应用语言更改
        }
    }

    // 应用已保存的语言设置
    protected void applyLanguage() {
        // Reads the saved language ("zh" when none) and writes it back, so the key exists
        // afterwards. It then sets that language as the default and app locale.
        SharedPreferences sharedPreferences = getSharedPreferences("AppSettings", MODE_PRIVATE);
        String language = sharedPreferences.getString("Language", "zh");
        SharedPreferences.Editor editor = sharedPreferences.edit();

        editor.putString("Language", language);
        editor.apply();  // 保存更改

        Locale locale = new Locale(language);
        Locale.setDefault(locale);

        Resources resources = getResources();
        Configuration config = resources.getConfiguration();

        config.setLocale(locale);

        resources.updateConfiguration(config, resources.getDisplayMetrics());
    }
    
    public void initVideoAndConfig() {
    	// Casting the Application to AppData requires AppData to be the application class declared
    	// for the app, otherwise this throws ClassCastException. loadInitialData runs before
    	// initMiniNet.
    	AppData application = (AppData)getApplication();
        application.loadInitialData();
        application.initMiniNet();
    }
    
}
