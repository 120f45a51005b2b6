package stubs;

import com.ixretro.sdk.base.IClient;
import com.ixretro.sdk.base.MiniNet2;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for MiniNet2's native libraries and the network behind them (a Robolectric shadow;
 * MiniNet2.java stays as it is). Natives it does not implement return 0 / null. Answers come
 * later, from its own network thread, through the IClient the app handed in.
 */
@Implements(MiniNet2.class)
public class ShadowMiniNet2 {
    static volatile IClient client;
    static final AtomicLong ids = new AtomicLong(100);
    /** "host|port" of each open connection, with its connection id (above 100). */
    static final Map<String, Long> conns = new ConcurrentHashMap<>();
    /** "host|port" of each server that accepts a connection. */
    public static final Map<String, Boolean> servers = new ConcurrentHashMap<>();
    static final ScheduledExecutorService net = Executors.newSingleThreadScheduledExecutor();

    @Implementation
    protected static void __staticInitializer__() {
    }

    static void later(Runnable r) {
        net.schedule(() -> {
            try {
                r.run();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }, 20, TimeUnit.MILLISECONDS);
    }

    @Implementation
    protected int Jni_CreateClient(IClient sc, int nCliType) {
        client = sc;
        return 1;
    }

    @Implementation
    protected long Jni_GetTickCount() {
        return System.currentTimeMillis();
    }

    @Implementation
    protected long Jni_Net_GetReqId() {
        return ids.incrementAndGet();
    }

    @Implementation
    protected int Jni_ConnectTurnOrDev(String host, int port) {
        String key = host + "|" + port;
        later(() -> {
            if (servers.containsKey(key)) {
                long id = conns.computeIfAbsent(key, k -> ids.incrementAndGet());
                client.OnConneced(id, key);
                Devices.connected(id, key);
            } else {
                client.OnConnectFail(key);
            }
        });
        return 0;
    }

    @Implementation
    protected long Jni_IsConnectTurnOrDev(String key) {
        Long id = conns.get(key);
        return id == null ? 0 : id;
    }

    @Implementation
    protected long Jni_DisconTurnOrDev(long connid) {
        conns.values().remove(connid);
        return 0;
    }

    @Implementation
    protected void Jni_ReiniCommuni() {
        conns.clear();
    }

    // The devices (Devices): LAN search, commands, pictures and their transfer.

    @Implementation
    protected void Jni_SearchMiniDev() {
        Devices.search();
    }

    @Implementation
    protected long Jni_Dev_SetCommInfo(long connid, String devId, String json) {
        return Devices.command(connid, devId, json);
    }

    @Implementation
    protected long Jni_Dev_GetCapturePic(long connid, String devId) {
        return Devices.capture(connid, devId);
    }

    @Implementation
    protected int Jni_ClientBigReqPut(long reqId, String localDir, String remotePath) {
        return Devices.put(reqId, localDir);
    }
}
