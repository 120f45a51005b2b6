/*
 * Base class for the device screen tests. setUp starts the stubs, marks the first run as done and
 * opens the login screen. It then stores the login result straight into AppData and the native
 * layer and asks for the device list. Subclasses use open() to start a screen for one device,
 * list() to lay out a ListView, and running() to find threads still inside a Runnable.
 */
package com.garnevex.xxwulian.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;

import com.garnevex.xxwulian.ui.service.AppData;
import com.ixretro.sdk.base.MiniNet2;

import org.junit.Before;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import stubs.AppHost;
import stubs.Stubs;

/** Shared start of the device screen tests: the app started and logged in to the device cloud as 13800000000. */
public abstract class DeviceScreens {
    protected final AppHost host = new AppHost();

    @Before
    public void setUp() throws Exception {
        Stubs.startAll();
        // commit() writes before it returns, so the flag is set before UserLoginActivity is
        // launched.
        AppHost.app().getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE).edit().putBoolean("firstTime", false).commit();
        host.launch(new Intent(AppHost.app(), UserLoginActivity.class));
        // As UserLoginActivity.OnLogin does with the device cloud's answer for 13800000000.
        AppData app = AppData.GetAppData();
        app.SetAuthInfo("5001", "7391");
        // The native layer takes the same pair, with the first value as a number.
        new MiniNet2().Jni_SetAuthInfo(5001, "7391");
        app.SetUserId(1001);
        app.SetUserName("13800000000");
        app.ReqUserDevList();
        host.settle(1000);
    }

    Activity open(Class<?> screen, String devId, int remote) {
        // Every settings screen reads the device from the "DevId" and "nRemote" extras.
        host.launch(new Intent(AppHost.app(), screen).putExtra("DevId", devId).putExtra("nRemote", remote));
        host.settle(300);
        return host.top();
    }

    /** The live threads that run r, a screen's Runnable. */
    public static Set<Thread> running(Class<?> r) {
        // Walks every live thread's stack and keeps a thread if any frame belongs to class r. A
        // thread therefore counts while it is anywhere inside r's code, including calls made from
        // it.
        Set<Thread> out = new HashSet<>();
        for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
            for (StackTraceElement e : t.getValue()) {
                if (e.getClassName().equals(r.getName())) {
                    out.add(t.getKey());
                }
            }
        }
        return out;
    }

    protected ListView list(String id) {
        ListView l = (ListView) host.view(id);
        l.measure(0, 0);
        l.layout(0, 0, 1080, 1920);
        return l;
    }
}
