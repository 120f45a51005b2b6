package stubs;

import com.ixretro.sdk.base.IClient;
import com.ixretro.sdk.base.IPlayerCall;
import com.ixretro.sdk.base.IRtcIceLis;
import com.ixretro.sdk.base.MediaInfo;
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

    /**
     * Robolectric runs this empty body in place of MiniNet2's static initializer, so none of the
     * code in that initializer executes on the JVM.
     */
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
    protected long Jni_Dev_GetCapturePic(long connid, String devId) {
        return Devices.capture(connid, devId);
    }

    // Media: message server, SD-card transfers, player, RTC video and sound, MP4 (DeviceMedia).

    @Implementation
    protected long Jni_Net_SendData(long connid, byte[] data) throws Exception {
        return DeviceMedia.netSend(connid, data);
    }

    @Implementation
    protected long Jni_Dev_SetCommInfo(long connid, String devId, String json) throws Exception {
        Long rid = DeviceMedia.setComm(connid, devId, json);
        return rid != null ? rid : Devices.command(connid, devId, json);
    }

    @Implementation
    protected long Jni_Dev_ActiveCmd(long connid, String devId, int cmd, int value) throws Exception {
        return DeviceMedia.activeCmd(connid, devId, cmd, value);
    }

    @Implementation
    protected long Jni_Dev_DownFile(long connid, String devId, String path, long offset) throws Exception {
        return DeviceMedia.downFile(connid, devId, path);
    }

    @Implementation
    protected int Jni_ClientBigReqPut(long reqId, String dir, String content) throws Exception {
        int r = DeviceMedia.bigReqPut(reqId, dir);
        return r != 0 ? r : Devices.put(reqId, dir);
    }

    @Implementation
    protected void Jni_ClientBigCancelReq(long connid, String devId, long reqId) {
        DeviceMedia.cancel(reqId);
    }

    @Implementation
    protected int Jni_Player_CreatePlayer(IPlayerCall cb) {
        return DeviceMedia.createPlayer(cb);
    }

    @Implementation
    protected int Jni_Player_OpenMedia(int id, String src, String param) throws Exception {
        return DeviceMedia.openMedia(id, src, param);
    }

    @Implementation
    protected void Jni_Player_CloseMedia(int id) {
        DeviceMedia.closeMedia(id, false);
    }

    @Implementation
    protected void Jni_Player_DelPlayer(int id) {
        DeviceMedia.closeMedia(id, true);
    }

    @Implementation
    protected void Jni_Player_Pause(int id, int flag) {
        DeviceMedia.pause(id, flag);
    }

    @Implementation
    protected int Jni_Player_GetMediaInfo(int id, MediaInfo info) {
        DeviceMedia.mediaInfo(id, info);
        return 0;
    }

    @Implementation
    protected int Jni_I420ToRgb24(byte[] y, int ys, byte[] u, int us, byte[] v, int vs, byte[] rgb, int step, int w, int h) {
        return DeviceMedia.i420ToRgb24(y, ys, u, us, v, vs, rgb, step, w, h);
    }

    @Implementation
    protected int Jni_OpenDevRtcVideo(long connid, String devId, int chn, String key, IRtcIceLis lis) throws Exception {
        return DeviceMedia.openRtc(connid, devId, key, lis);
    }

    @Implementation
    protected int Jni_CloseDevRtcAV(String key) {
        DeviceMedia.closeRtc(key);
        return 0;
    }

    @Implementation
    protected int Jni_GetRtcRecSpeed(String key) {
        return DeviceMedia.rtcSpeed(key);
    }

    @Implementation
    protected int Jni_RtcPreDeFrameCallEnable(String key, int enable) {
        return DeviceMedia.preDe(key, enable);
    }

    @Implementation
    protected long Jni_GetDevVideoSSrc1(String devId) {
        return devId.hashCode() & 0xffffffL;
    }

    @Implementation
    protected int Jni_GetDevAudioEnType(String series) {
        // A camera's series ends in two hex digits that tell its sound; a car's camera (its series in venues.json) has sound.
        return series != null && series.length() >= 2 && (VenueApi.find("cars", "series", series) != null
                || (Integer.parseInt(series.substring(series.length() - 2), 16) & 3) != 0) ? 1 : 0;
    }

    @Implementation
    protected int Jni_RtcVideoChnLoadAudio(long connid, String devId, String key, int frame, int enType) throws Exception {
        return DeviceMedia.audio(connid, devId, key, false);
    }

    @Implementation
    protected int Jni_RtcSendAudioToDevByVideoChn(long connid, String devId, String key, int enType) throws Exception {
        return DeviceMedia.audio(connid, devId, key, true);
    }

    @Implementation
    protected int Jni_Get_NeedMorePlayData(int samples, int bits, int channels, int rate, byte[] buf) {
        return DeviceMedia.needMorePlayData(samples, buf);
    }

    @Implementation
    protected int Jni_RecordedDataIsAvailable(byte[] samples, int n, int bytes, int channels, int rate, int delay, int drift, int level) {
        return DeviceMedia.recorded();
    }

    @Implementation
    protected int Jni_CreateSavefMp4Obj(String path) {
        return DeviceMedia.createMp4(path);
    }

    @Implementation
    protected int Jni_PutVideoStreamForMp4Obj(int obj, int type, int yuvBytes, byte[] data, int len, long pts, int key) {
        return DeviceMedia.putMp4(obj, data, len, pts);
    }

    @Implementation
    protected void Jni_DeletefMp4Obj(int obj) {
        DeviceMedia.deleteMp4(obj);
    }
}
