package com.garnevex.xxwulian.ui.mycar;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import java.time.Duration;

import stubs.AccountApi;
import stubs.AppHost;
import stubs.VenueApi;

/** What the venue tests share: the user's state as the app keeps it, and the test's own payment. */
class VenueUser {
    /** Consent given, as after the first run. */
    static void started() {
        AppHost.app().getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE).edit().putBoolean("firstTime", false).commit();
    }

    /** Logged in as the app keeps it (AppPrefs/Token); the token belongs to the account uid. */
    static void login(String uid) throws Exception {
        String token = AccountApi.tokenFor(uid);
        AppHost.app().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE).edit().putString("Token", token).commit();
        AppHost.app().getSharedPreferences("UserData", Context.MODE_PRIVATE).edit().putInt("uid", Integer.parseInt(uid)).commit();
    }

    /** Money that only a test puts in a wallet: nothing in the app or its stand-ins tops one up. */
    static void fund(String uid, double amount) throws Exception {
        VenueApi.data.getJSONObject("wallets").put(uid, amount);
    }

    /** A paid reservation, as only a test makes one without money in the wallet. */
    static void paid(String uid, String venueId) throws Exception {
        VenueApi.data.getJSONArray("reservations").put(new org.json.JSONObject().put("id", 99).put("uid", uid)
                .put("venue_id", venueId).put("shop_id", 101).put("order_status", "预约成功").put("status", "开始驾驶"));
    }

    /** The venue page, as a venue's card opens it. */
    static void openVenue(AppHost host, String id) {
        host.launch(new Intent(AppHost.app(), ReusableFragmentActivity.class).putExtra("id", id));
        host.settle(1500);
    }

    /** The item's view in a list, laid out. */
    static View item(View list, int n, int id) {
        RecyclerView rv = (RecyclerView) list;
        rv.measure(0, 0);
        rv.layout(0, 0, 1080, 1920);
        return rv.findViewHolderForAdapterPosition(n).itemView.findViewById(id);
    }

    /** Waits for a screen of the class to be started, without opening it (the drive screens are another part's). */
    static Intent started(Class<?> cls, long ms) {
        for (long t = 0; t < ms; t += 50) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException ignored) {
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Intent i = shadowOf(AppHost.app()).peekNextStartedActivity();
            if (i != null && i.getComponent().getClassName().equals(cls.getName())) {
                return shadowOf(AppHost.app()).getNextStartedActivity();
            }
        }
        return null;
    }
}
