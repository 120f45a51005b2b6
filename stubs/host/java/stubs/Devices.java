package stubs;

import android.os.Environment;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowEnvironment;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

/**
 * Stand-in for the cameras and their network behind MiniNet2 (used by ShadowMiniNet2): the devices
 * that devicecloud.json lists, reached through their control server (CtlServer, when online) or on
 * the LAN (devices.json "lan": their port on this machine). Each device keeps its own settings,
 * starting from devices.json "settings"; a Set changes what the next Get returns. Answers come
 * later through IClient. Also the device cloud's bind and unbind, and each device's QR label
 * ("DEV:" + DevId + ";" + BindCode) as a PNG in target/labels.
 */
public class Devices {
    /** A device command: returns the reply's "status" and "data", or null for no answer. */
    public interface Method {
        JSONObject answer(String devId, JSONObject request) throws Exception;
    }

    /** Device commands by their "method"; other stand-ins add theirs. */
    public static final Map<String, Method> methods = new ConcurrentHashMap<>();
    static final Map<String, JSONObject> settings = new ConcurrentHashMap<>();
    /** File transfers (devId, name, bytes, connid) waiting for Jni_ClientBigReqPut, by request id. */
    static final Map<Long, Object[]> transfers = new ConcurrentHashMap<>();
    static JSONObject data;

    public static synchronized void reset() throws Exception {
        try (InputStream in = Devices.class.getResourceAsStream("/devices.json")) {
            data = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        settings.clear();
        transfers.clear();
        ShadowMiniNet2.conns.clear();
        // The phone's storage, where captured pictures are saved.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        new File("target/labels").mkdirs();
        JSONArray devs = devices();
        for (int i = 0; i < devs.length(); i++) {
            JSONObject d = devs.getJSONObject(i);
            ShadowMiniNet2.servers.put(d.getString("CtlServer"), true);
            if (lanKey(d.getString("DevId")) != null) {
                ShadowMiniNet2.servers.put(lanKey(d.getString("DevId")), true);
            }
            BitMatrix m = new QRCodeWriter().encode("DEV:" + d.getString("DevId") + ";" + d.getString("BindCode"), BarcodeFormat.QR_CODE, 300, 300);
            BufferedImage img = new BufferedImage(300, 300, BufferedImage.TYPE_INT_RGB);
            for (int y = 0; y < 300; y++) {
                for (int x = 0; x < 300; x++) {
                    img.setRGB(x, y, m.get(x, y) ? 0 : 0xFFFFFF);
                }
            }
            ImageIO.write(img, "png", new File(label(d.getString("DevId"))));
        }
    }

    public static void register() {
        for (String get : new String[]{"GetIpInfo", "GetStoreInfo", "GetIoAlaEvent", "GetAICfg", "GetCheckReg", "GetAITimeCtl", "GetStoreTimeCtl"}) {
            methods.put(get, (devId, req) -> ok(new JSONObject(settings(devId).getJSONObject(get).toString())));
            methods.put("S" + get.substring(1), (devId, req) -> {
                JSONObject in = req.optJSONObject("data");
                if (in == null) {
                    return new JSONObject().put("status", 400);
                }
                synchronized (Devices.class) {
                    JSONObject s = settings(devId).getJSONObject(get);
                    for (String k : in.keySet()) {
                        s.put(k, in.get(k));
                    }
                    if (s.has("list")) {
                        s.put("count", s.getJSONArray("list").length());
                    }
                }
                return ok(null);
            });
        }
        methods.put("SetIpInfo", (devId, req) -> {
            JSONObject in = req.optJSONObject("data");
            if (in == null || in.optInt("IsEth0") == 1 && !(ip(in.optString("EthIp")) && ip(in.optString("EthSubMask")) && ip(in.optString("EthGateway")))) {
                return new JSONObject().put("status", 400);
            }
            synchronized (Devices.class) {
                JSONObject s = settings(devId).getJSONObject("GetIpInfo");
                if (in.optInt("IsEth0") == 1) {
                    String ip = in.optString("EthIp"), mask = in.optString("EthSubMask"), gw = in.optString("EthGateway");
                    s.getJSONObject("eth0").put("Ip", ip).put("SubMask", mask).put("Gateway", gw).put("dhcp", in.optInt("EthDhcp"));
                }
                if (in.optInt("IsWlan0") == 1) {
                    s.getJSONObject("wlan0").put("WifiName", in.optString("WifiName"))
                            .put("WifiPass", in.optString("WifiPass")).put("WifiEnable", in.optInt("WifiEnable"));
                }
            }
            return ok(null);
        });
        WebHost.route("/Iot/Dev/BindUserDev", r -> {
            synchronized (DeviceCloud.class) {
                JSONObject u = user(r), d = device(r.get("DevId"));
                if (u == null) {
                    return code(401, "授权无效");
                }
                if (d == null || !d.getString("BindCode").equals(r.get("BindCode"))) {
                    return code(400, "设备ID或绑定码错误");
                }
                if (d.optInt("owner") != 0 && d.optInt("owner") != u.getInt("uid")) {
                    return code(403, "设备已被其他用户绑定");
                }
                d.put("owner", u.getInt("uid"));
                return code(200, "绑定成功");
            }
        });
        WebHost.route("/Iot/Dev/UnBindUserDev", r -> {
            synchronized (DeviceCloud.class) {
                JSONObject u = user(r), d = device(r.get("DevId"));
                if (u == null || d == null || d.optInt("owner") != u.getInt("uid")) {
                    return code(403, "无权解绑该设备");
                }
                d.put("owner", 0);
                return code(200, "解绑成功");
            }
        });
    }

    /** The QR label image file of a device. */
    static String label(String devId) {
        return new File("target/labels/" + devId + ".png").getAbsolutePath();
    }

    /** Runs c on the network thread after ms, so an answer comes after the call that asked returns. */
    static void later(long ms, Callable<?> c) {
        ShadowMiniNet2.net.schedule(() -> {
            try {
                return c.call();
            } catch (Throwable e) {
                e.printStackTrace();
                return null;
            }
        }, ms, TimeUnit.MILLISECONDS);
    }

    static boolean ip(String s) {
        return s.matches("(\\d{1,3}\\.){3}\\d{1,3}");
    }

    static JSONObject ok(JSONObject data) throws JSONException {
        return new JSONObject().put("status", 200).put("data", data == null ? "" : data);
    }

    static JSONObject code(int code, String msg) throws JSONException {
        return new JSONObject().put("code", code).put("msg", msg);
    }

    /** The user whose AuthId and AuthCode the request carries, or null. */
    static JSONObject user(WebHost.Request r) throws JSONException {
        JSONArray users = DeviceCloud.data.getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            JSONObject u = users.getJSONObject(i);
            if (String.valueOf(u.get("AuthId")).equals(r.get("AuthId")) && u.getString("AuthCode").equals(r.get("AuthCode"))) {
                return u;
            }
        }
        return null;
    }

    static JSONArray devices() throws JSONException {
        synchronized (DeviceCloud.class) {
            return DeviceCloud.data.getJSONArray("devices");
        }
    }

    static JSONObject device(String devId) throws JSONException {
        JSONArray devs = devices();
        for (int i = 0; i < devs.length(); i++) {
            if (devs.getJSONObject(i).getString("DevId").equals(devId)) {
                return devs.getJSONObject(i);
            }
        }
        return null;
    }

    static synchronized JSONObject settings(String devId) throws JSONException {
        if (!settings.containsKey(devId)) {
            JSONObject s = new JSONObject(data.getJSONObject("settings").toString());
            JSONObject eth0 = data.getJSONObject("eth0").optJSONObject(devId);
            for (String key : eth0 == null ? new JSONObject().keySet() : eth0.keySet()) {
                s.getJSONObject("GetIpInfo").getJSONObject("eth0").put(key, eth0.get(key));
            }
            settings.put(devId, s);
        }
        return settings.get(devId);
    }

    /** "ip|port" of the device on the LAN, or null when it is not on it. */
    static String lanKey(String devId) throws JSONException {
        int port = data.getJSONObject("lan").optInt(devId);
        return port == 0 ? null : WebHost.host.getHostAddress() + "|" + port;
    }

    /** Whether a command sent on this connection reaches the device. */
    static boolean reaches(long connid, String devId) throws JSONException {
        JSONObject d = DeviceMedia.cloudDev(devId);
        String key = null;
        for (Map.Entry<String, Long> c : ShadowMiniNet2.conns.entrySet()) {
            if (c.getValue() == connid) {
                key = c.getKey();
            }
        }
        return d != null && key != null && (key.equals(lanKey(devId)) || d.optInt("status") == 1 && key.equals(d.getString("CtlServer")));
    }

    static void reply(long connid, JSONObject msg) throws JSONException {
        ShadowMiniNet2.client.OnNetData(connid, msg.toString());
    }

    /** A command's answer comes from the device 150 ms later, if the connection reaches it. */
    static long command(long connid, String devId, String json) {
        long rid = ShadowMiniNet2.ids.incrementAndGet();
        later(150, () -> {
            JSONObject req = new JSONObject(json);
            Method m = methods.get(req.getString("method"));
            JSONObject out = !reaches(connid, devId) ? null : m == null ? new JSONObject().put("status", 404) : m.answer(devId, req);
            if (out != null) {
                reply(connid, out.put("Url", "SetComm").put("RId", rid).put("DevId", devId).put("method", req.getString("method")));
            }
            return null;
        });
        return rid;
    }

    static void search() {
        later(20, () -> {
            for (String devId : data.getJSONObject("lan").keySet()) {
                JSONObject d = device(devId);
                String[] ipPort = lanKey(devId).split("\\|");
                ShadowMiniNet2.client.OnBroadData(lanKey(devId), new JSONObject().put("DevId", devId).put("DevName", d.getString("DevName"))
                        .put("BindCode", d.getString("BindCode")).put("Series", d.getString("series")).put("Ip", ipPort[0])
                        .put("Port", Integer.parseInt(ipPort[1])).put("Rtsp", "rtsp://" + ipPort[0] + "/live/" + devId).toString());
            }
            return null;
        });
    }

    /** A LAN device tells a new connection where its stream is. */
    static void connected(long connid, String key) {
        later(0, () -> {
            for (String devId : data.getJSONObject("lan").keySet()) {
                if (key.equals(lanKey(devId))) {
                    reply(connid, new JSONObject().put("Url", "GetLookDevStream").put("RId", ShadowMiniNet2.ids.incrementAndGet()).put("DevId", devId)
                            .put("StreamInfo", new JSONObject().put("Rtsp", "rtsp://" + key.split("\\|")[0] + "/live/" + devId).toString()));
                }
            }
            return null;
        });
    }

    /** Takes a picture: a plain JPEG in the device's own colour, sent once the app says where. */
    static long capture(long connid, String devId) {
        try {
            if (!reaches(connid, devId)) {
                return 0;
            }
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        BufferedImage img = new BufferedImage(640, 360, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(Color.HSBtoRGB((devId.hashCode() & 0xFF) / 255f, 0.5f, 0.8f)));
        g.fillRect(0, 0, 640, 360);
        g.setColor(Color.DARK_GRAY);
        g.fillRect(0, 260, 640, 100);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "jpg", out);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        long rid = ShadowMiniNet2.ids.incrementAndGet();
        offer(rid, connid, devId, new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + ".jpg", out.toByteArray());
        return rid;
    }

    /** Holds a file the device sends under request id rid once Jni_ClientBigReqPut names its folder. */
    public static void offer(long rid, long connid, String devId, String name, byte[] bytes) {
        transfers.put(rid, new Object[]{devId, name, bytes, connid});
    }

    /** Sends the file in four parts to dir/devId/name, each with a DownInfoNotify. */
    static int put(long rid, String dir) {
        Object[] t = transfers.remove(rid);
        if (t == null) {
            return -1;
        }
        byte[] bytes = (byte[]) t[2];
        File f = new File(dir + t[0] + "/" + t[1]);
        f.getParentFile().mkdirs();
        f.delete();
        for (int part = 1; part <= 4; part++) {
            int from = bytes.length * (part - 1) / 4, to = bytes.length * part / 4;
            later(100L * part, () -> {
                try (FileOutputStream out = new FileOutputStream(f, true)) {
                    out.write(bytes, from, to - from);
                }
                reply((Long) t[3], new JSONObject().put("Url", "DownInfoNotify").put("RId", rid).put("DevId", t[0])
                        .put("AcLen", to).put("FileSize", bytes.length).put("Name", t[1]));
                return null;
            });
        }
        return 0;
    }
}
