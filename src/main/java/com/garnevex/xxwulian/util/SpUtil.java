/*
 * Stores and reads small string and boolean values in one private SharedPreferences file named by
 * SP_NAME. Each call fetches that file again from the given Context, so callers keep no handle of
 * their own.
 */
package com.garnevex.xxwulian.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Small saved values (account, Wi-Fi name) in the app's SharedPreferences.
 */
public class SpUtil {
    private static final String SP_NAME = "config";

    private static SharedPreferences getSp(Context context) {
        return context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
    }

    // 未保存时返回 ""
    public static String getString(Context context, String strKey) {
        return getSp(context).getString(strKey, "");
    }

    public static void putString(Context context, String strKey, String strValue) {
        // apply() writes to disk in the background, but a later getString in this process sees the
        // new value at once.
        getSp(context).edit().putString(strKey, strValue).apply();
    }

    public static void putBoolean(Context context, String strKey, boolean bValue) {
        getSp(context).edit().putBoolean(strKey, bValue).apply();
    }
}
