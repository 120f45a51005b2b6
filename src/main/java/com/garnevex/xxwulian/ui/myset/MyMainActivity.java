/*
 * Main menu activity gated by a first-run privacy consent. On first launch, when the preference
 * flag is missing or true, only a non-cancelable consent dialog is shown. Agreeing stores false
 * and recreates the activity; declining stores true and finishes it. Once consent is stored,
 * onCreate sets the menu layout and calls initApp, which wires the bottom navigation, adds
 * MySiteFragment on a fresh start and hashes the app's signing certificates. It then calls
 * initSdk, which reads manifest meta-data values.
 */
package com.garnevex.xxwulian.ui.myset;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.garnevex.xxwulian.R;
import com.garnevex.xxwulian.ui.ApiService;
import com.garnevex.xxwulian.ui.frag.CustomerServiceActivity;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MyMainActivity extends AppCompatActivity {
    /**
     * While true, the bottom navigation rejects item selections.
     */
    boolean showDialog = false;
    private ApiService apiService;
    private boolean is_token = false;
    private ProgressBar progressBar;
    Bundle savedInstanceState;
    /**
     * Shared-preferences file and key holding the consent flag; a missing key counts as first run.
     */
    private static final String PREFS_NAME = "MyPrefsFile";
    private static final String KEY_FIRST_TIME = "firstTime";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings.getBoolean(KEY_FIRST_TIME, true)) {
            showPrivacyPolicyDialog();
        } else {
            setContentView(R.layout.activity_menu);
            this.initApp(savedInstanceState);
            this.initSdk();
        }
    }


    //初始化
    private void initApp(Bundle savedInstanceState) {
        apiService = new ApiService(this);

        BottomNavigationView bottomNavigationView = findViewById(R.id.bottom_navigation);
        bottomNavigationView.setOnNavigationItemSelectedListener(item -> {
            // Returning false tells BottomNavigationView not to show the item as selected.
            return !showDialog; // 当 showDialog 为 true 时，不处理点击事件
        });

        // After a configuration change the fragment manager restores the existing fragment, so a
        // new one is added only on a fresh start.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container, new MySiteFragment())
                    .commit();
        }

        try {
            String packageName = getPackageName();
            PackageManager packageManager = getPackageManager();
            PackageInfo packageInfo;

            // API 28 and later read signers from signingInfo; older releases use the signatures
            // array, which GET_SIGNATURES fills.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNING_CERTIFICATES);
                Signature[] signatures = packageInfo.signingInfo.getApkContentsSigners();
                processSignatures(signatures);
            } else {
                packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
                Signature[] signatures = packageInfo.signatures;
                processSignatures(signatures);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }


    /**
     * Counts a device as a tablet only if its screen size class is large or xlarge and its
     * physical diagonal, computed from pixels over dpi on each axis, is at least 6.5 inches. For
     * example, 1200x1920 px at 240 dpi is 5 by 8 inches, a diagonal of about 9.43, so the result
     * is true.
     */
    public static boolean isTablet(Context context) {
        boolean xlarge = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE);
        boolean large = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE);
        if (xlarge || large) {
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            float widthInches = metrics.widthPixels / metrics.xdpi;
            float heightInches = metrics.heightPixels / metrics.ydpi;
            double diagonalInches = Math.sqrt((widthInches * widthInches) + (heightInches * heightInches));
            return diagonalInches >= 6.5; // 6.5 英寸的屏幕被认为是平板
        }
        return false;
    }
    public void showPrivacyPolicyDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_privacy_policy, null);
        builder.setView(dialogView);

        TextView privacyPolicyTextView = dialogView.findViewById(R.id.text_view_privacy_policy);

        String fullText = "个人信息保护说明\n\n感谢您信任并使用小熊远控！我们深知个人信息对您的重要性，也感谢您对我们的信任。\n\n为了更好地保护您的隐私，同时满足相关法律的要求，我们制订了《隐私政策》等相关政策，请您仔细阅读以了解更多信息。如果您同意这些条款，即表示您允许我们按照《隐私政策》来使用和处理您的个人信息。\n\n更多详情，请阅读我们的《隐私政策》";
        SpannableString spannableString = new SpannableString(fullText);

        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View textView) {
                // The policy page is opened by passing a local asset URL in the "URL" extra.
                Intent intent = new Intent(MyMainActivity.this, CustomerServiceActivity.class);
                intent.putExtra("URL", "file:///android_asset/policy/privacy_policy.html");
                startActivity(intent);
            }
        };

        // Indices 80 to 86 (end exclusive) mark which characters of fullText open the policy page.
        // Editing the text shifts them, and an end past the text length makes setSpan throw.
        spannableString.setSpan(clickableSpan, 80, 86, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        privacyPolicyTextView.setText(spannableString);
        privacyPolicyTextView.setMovementMethod(LinkMovementMethod.getInstance());

        // The user must choose agree or disagree; the back key and outside touches do not dismiss
        // the dialog.
        builder.setCancelable(false); // 设置对话框不可取消
        builder.setPositiveButton("同意", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();
                editor.putBoolean(KEY_FIRST_TIME, false);
                editor.apply();
                // recreate() rebuilds the activity, whose new onCreate reads the stored false flag
                // and takes the normal startup path.
                recreate();
                setContentView(R.layout.activity_menu);
                initApp(savedInstanceState);
                initSdk();
            }
        });
        builder.setNegativeButton("不同意", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();
                // Declining keeps the flag true, so the dialog appears again on the next launch.
                editor.putBoolean(KEY_FIRST_TIME, true);
                editor.apply();
                finish();
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }


    /**
     * Reads the app's identifiers and keys from manifest meta-data into locals; parseInt throws
     * NumberFormatException if APP_MOVEDCARD is missing or not a number.
     */
    private void initSdk( ){
        String csid = getMetaDataValue("APP_UUID");
        String key = getMetaDataValue("APP_KEY");
        String secret = getMetaDataValue("APP_SECRET");
        int movedcard = Integer.parseInt(getMetaDataValue("APP_MOVEDCARD"));
        String umengAppKey = getMetaDataValue("UMENG_APPKEY");
        String umengChannel = getMetaDataValue("UMENG_CHANNEL");
        String wechatAppId = getMetaDataValue("WECHAT_APP_ID");
    }

    /**
     * Returns the manifest meta-data value for name as a string, so an integer 3 becomes "3". It
     * returns null when the key is absent, or when metaData is null, since that
     * NullPointerException is caught and logged.
     */
    private String getMetaDataValue(String name) {
        String result = null;
        try {
            ApplicationInfo appInfo = getPackageManager()
                    .getApplicationInfo(getPackageName(),
                            PackageManager.GET_META_DATA);
            Object value = appInfo.metaData.get(name);
            if (value != null) {
                result = value.toString();
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("MyApplication",
                    "Failed to load meta-data, NameNotFound: " + e.getMessage());
        } catch (NullPointerException e) {
            Log.e("MyApplication",
                    "Failed to load meta-data, NullPointer: " + e.getMessage());
        }
        return result;
    }
    /**
     * Computes an MD5 hex string for the encoded bytes of each signing certificate.
     */
    private void processSignatures(Signature[] signatures) {
        for (Signature signature : signatures) {
            String md5 = getSignatureMD5(signature.toByteArray());
        }
    }

    /**
     * Hashes the bytes with MD5 and returns 32 lowercase hex characters, or null if MD5 is
     * unavailable.
     */
    private String getSignatureMD5(byte[] signature) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] messageDigest = digest.digest(signature);

            StringBuilder hexString = new StringBuilder();
            for (byte b : messageDigest) {
                // Masking with 0xFF makes negative bytes positive, so byte -1 becomes 255, "ff". A
                // value below 16, such as 10, yields "a", which is padded to "0a".
                String hex = Integer.toHexString(0xFF & b);
                if (hex.length() == 1) {
                    hexString.append('0');
                }
                hexString.append(hex);
            }
            return hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return null;
    }
}
