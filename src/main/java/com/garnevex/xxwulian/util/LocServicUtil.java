package com.garnevex.xxwulian.util;

import android.content.Context;
import android.location.LocationManager;

public class LocServicUtil {
    /**
     * True when the GPS or the network location provider is on.
     */
    public static boolean isLocServiceEnable(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return lm != null && (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
    }
}
