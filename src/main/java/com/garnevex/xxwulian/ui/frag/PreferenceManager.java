/*
 * Stores three joystick flags as booleans in the private "JoystickPrefs" file, so the values
 * persist across runs and every caller with a Context reads and writes the same ones.
 */
package com.garnevex.xxwulian.ui.frag;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Flags shared by the car joysticks: whether the heartbeat runnable is posted, and whether the
 * throttle (md) and steering (sp) sticks are at rest.
 */
public class PreferenceManager {
    private static final String PREFS_NAME = "JoystickPrefs";
    private static final String KEY_RUNNABLE_POSTED = "isRunnablePosted";
    private static final String KEY_IS_MD = "is_md";
    private static final String KEY_IS_SP = "is_sp";

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * apply() updates the in-memory value at once and writes the file in the background, so an
     * immediate read through getPrefs already sees the new flag.
     */
    public static void setRunnablePosted(Context context, boolean posted) {
        getPrefs(context).edit().putBoolean(KEY_RUNNABLE_POSTED, posted).apply();
    }

    public static boolean isRunnablePosted(Context context) {
        return getPrefs(context).getBoolean(KEY_RUNNABLE_POSTED, false);
    }

    public static void setis_md(Context context, boolean value) {
        getPrefs(context).edit().putBoolean(KEY_IS_MD, value).apply();
    }

    /**
     * Defaults to true, so before any write the throttle stick counts as at rest. getis_sp uses
     * the same default for steering.
     */
    public static boolean getis_md(Context context) {
        return getPrefs(context).getBoolean(KEY_IS_MD, true);
    }

    public static void setis_sp(Context context, boolean value) {
        getPrefs(context).edit().putBoolean(KEY_IS_SP, value).apply();
    }

    public static boolean getis_sp(Context context) {
        return getPrefs(context).getBoolean(KEY_IS_SP, true);
    }
}
