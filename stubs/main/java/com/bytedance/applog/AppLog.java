// Stand-in for the ByteDance AppLog analytics SDK: starts and reports nothing.
package com.bytedance.applog;

import android.content.Context;

public class AppLog {
    public static void setEncryptAndCompress(boolean enable) {
    }

    public static AppLog newInstance() {
        return new AppLog();
    }

    public void init(Context context, InitConfig config) {
    }
}
