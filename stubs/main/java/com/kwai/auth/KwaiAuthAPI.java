// Stand-in for the Kuaishou (Kwai) sign-in SDK: behaves as on a phone without the Kwai apps.
package com.kwai.auth;

import android.app.Activity;
import android.app.Application;

import com.kwai.auth.login.kwailogin.KwaiAuthRequest;

public class KwaiAuthAPI {
    public static final int ERR_APP_NOT_INSTALLED = -1005;
    private static final KwaiAuthAPI sInstance = new KwaiAuthAPI();

    public static void init(Application application) {
    }

    public static KwaiAuthAPI getInstance() {
        return sInstance;
    }

    public void sendRequest(Activity activity, KwaiAuthRequest request, ILoginListener listener) {
        listener.onFailed(request.getState(), ERR_APP_NOT_INSTALLED, "kwai app not installed");
    }
}
