/*
 * Applies the language stored under "Language" in the "AppSettings" preferences to every subclass
 * screen. onCreate sets the locale from that stored code, which defaults to "zh". onResume
 * compares the stored code with the language of the current configuration and recreates the
 * activity on a mismatch, so onCreate applies it again. A change saved by another screen therefore
 * shows up when this one comes back to the front.
 */
package com.garnevex.xxwulian.ui.service;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Locale;

public class BaseActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        applyLanguage();
    }

    @Override
    protected void onResume() {
        super.onResume();
        checkAndApplyLanguage();
    }

    protected void applyLanguage() {
        SharedPreferences preferences = getSharedPreferences("AppSettings", MODE_PRIVATE);
        String languageCode = preferences.getString("Language", "zh");
        // setAppLocale also writes the code back, so the stored value is rewritten with itself on
        // each create.
        setAppLocale(languageCode);
    }

    private void checkAndApplyLanguage() {
        SharedPreferences preferences = getSharedPreferences("AppSettings", MODE_PRIVATE);
        String languageCode = preferences.getString("Language", "zh");
        String currentLanguage = getResources().getConfiguration().locale.getLanguage();
        // For example, a stored "en" against a current "zh" recreates the activity, while a stored
        // "zh" against "zh" does nothing.
        if (!languageCode.equals(currentLanguage)) {
            recreate();
        }
    }

    protected void setAppLocale(String languageCode) {
        // 保存语言选择
        getSharedPreferences("AppSettings", MODE_PRIVATE)
                .edit()
                .putString("Language", languageCode)
                .apply();

        // 设置应用的语言
        Locale locale = new Locale(languageCode);
        Locale.setDefault(locale);
        Resources resources = getResources();
        Configuration config = resources.getConfiguration();
        config.setLocale(locale);
        resources.updateConfiguration(config, resources.getDisplayMetrics());
    }
}
