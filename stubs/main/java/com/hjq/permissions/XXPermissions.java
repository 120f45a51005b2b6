// Stand-in for XXPermissions (com.github.getActivity:XXPermissions, not on Maven Central): the
// members the app calls, on top of Android's own permission state and request dialog.
package com.hjq.permissions;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class XXPermissions {
    private final Activity mActivity;
    private String[] mPermissions = new String[0];

    private XXPermissions(Activity activity) {
        mActivity = activity;
    }

    public static XXPermissions with(Activity activity) {
        return new XXPermissions(activity);
    }

    public XXPermissions permission(String... permissions) {
        mPermissions = permissions;
        return this;
    }

    public static boolean isGranted(Context context, String... permissions) {
        for (String p : permissions) {
            if (context.checkSelfPermission(p) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Asks Android for the permissions; granted ones go to onGranted (all = none denied), denied
     * ones to onDenied (never = Android won't ask again, i.e. no rationale is due).
     */
    public void request(final OnPermissionCallback callback) {
        final ActivityResultLauncher<String[]>[] launcher = new ActivityResultLauncher[1];
        launcher[0] = ((ComponentActivity) mActivity).getActivityResultRegistry().register("XXPermissions",
                new ActivityResultContracts.RequestMultiplePermissions(),
                new ActivityResultCallback<Map<String, Boolean>>() {
                    @Override
                    public void onActivityResult(Map<String, Boolean> result) {
                        launcher[0].unregister();
                        List<String> granted = new ArrayList<>();
                        List<String> denied = new ArrayList<>();
                        boolean never = false;
                        for (String p : mPermissions) {
                            if (Boolean.TRUE.equals(result.get(p))) {
                                granted.add(p);
                            } else {
                                denied.add(p);
                                never |= !mActivity.shouldShowRequestPermissionRationale(p);
                            }
                        }
                        if (!granted.isEmpty()) {
                            callback.onGranted(granted, denied.isEmpty());
                        }
                        if (!denied.isEmpty()) {
                            callback.onDenied(denied, never);
                        }
                    }
                });
        // Every permission goes to the runtime dialog, unlike the library, which sends special
        // ones, such as overlay access, to their own settings pages.
        launcher[0].launch(mPermissions);
    }

    /**
     * Opens the system's settings page of this app, where permissions are switched on.
     */
    public static void startPermissionActivity(Activity activity, List<String> permissions) {
        // The list is ignored and the app's details page always opens, unlike the library, which
        // picks a page for the permissions given.
        activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", activity.getPackageName(), null)));
    }
}
