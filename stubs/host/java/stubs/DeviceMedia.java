/*
 * Keeps shared static device-media state, which reset() rebuilds from media.json and venues.json,
 * and answers the host's web routes, message-server logins, SD listings, downloads, players, RTC
 * streams and MP4 writers, keyed by handles and request ids drawn from shared counters. A single
 * clock thread calls tick every 100 ms. Under the players and rtcs locks, it pushes a generated
 * I420 frame to each unpaused player and each RTC listener. A two-thread pool runs media opens,
 * scheduled alarms and the ten-step downloads. Most replies reach the client through
 * ShadowMiniNet2.later, but download progress is sent straight from the pool thread. register()
 * must follow reset(), because its routes read data, and it starts the clock only once.
 */
package stubs;

import com.ixretro.sdk.base.IPlayerCall;
import com.ixretro.sdk.base.IRtcIceLis;
import com.ixretro.sdk.base.MediaInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

/**
 * Stand-in for the cameras' media behind MiniNet2 (used by ShadowMiniNet2) and the device cloud's
 * media side: the message server and alarms, SD cards, downloads, the player, RTC video, sound
 * and MP4 files. Its state starts from the data file media.json: each device's SD card is a
 * folder under target/media-sd made again on reset, holding pictures, clips, today's recordings
 * and the captures of each alarm. Videos are plain files: a first line of JSON (w, h, sec, tint)
 * from which the player and the RTC stream make plain I420 frames, 10 a second.
 * An alarm is raised by raiseAlarm(devId, alarmId), or at the start by the system property
 * media.alarm=DevId:AlarmId[@seconds][,...], raised that long (default 5 s) after a user logs in
 * to the message server.
 * The cars' cameras that venues.json names (DevId, CtlServer) are its devices too, online with
 * their car.
 */
public class DeviceMedia {
    static JSONObject data;
    static final File sdRoot = new File("target/media-sd");
    static final Map<String, Dev> devs = new ConcurrentHashMap<>();
    /** Message-server connection id to the UserId that logged in on it. */
    static final Map<Long, Long> msgUsers = new ConcurrentHashMap<>();
    static final List<JSONObject> alarms = new CopyOnWriteArrayList<>();
    static final Map<Integer, Player> players = new ConcurrentHashMap<>();
    static final Map<String, Rtc> rtcs = new ConcurrentHashMap<>();
    static final Map<Integer, Mp4> mp4s = new ConcurrentHashMap<>();
    static final Map<Long, Transfer> transfers = new ConcurrentHashMap<>();
    static final AtomicInteger handles = new AtomicInteger();
    static final ScheduledExecutorService clock = Executors.newSingleThreadScheduledExecutor();
    static final ScheduledExecutorService io = Executors.newScheduledThreadPool(2);
    static final String DAY = "yyyyMMdd", STAMP = "yyyyMMddHHmmss";
    static boolean started;

    static class Dev {
        final String id;
        int picWh, codeRate, tint;
        final List<String> commands = new CopyOnWriteArrayList<>();

        Dev(String id, JSONObject o) {
            this.id = id;
            picWh = o.optInt("chn1PicWh", 3);
            codeRate = o.optInt("chn1MaxCodeRate", 1200);
            tint = o.optInt("tint");
        }
    }

    static class Clip {
        int w, h, sec, tint;
        byte[][] still;
    }

    static class Player {
        final IPlayerCall cb;
        volatile Clip clip;
        volatile String url;
        volatile boolean paused, near, switched;
        volatile int posMs;

        Player(IPlayerCall cb) {
            this.cb = cb;
        }
    }

    static class Rtc {
        final String devId;
        final IRtcIceLis lis;
        volatile boolean preDe;
        int seq;
        long secStart, secBytes, lastSecBytes;

        Rtc(String devId, IRtcIceLis lis) {
            this.devId = devId;
            this.lis = lis;
        }
    }

    static class Mp4 {
        final File file;
        final ByteArrayOutputStream body = new ByteArrayOutputStream();
        int w, h, tint, frames;
        long firstPts = -1, lastPts;

        Mp4(File file) {
            this.file = file;
        }
    }

    static class Transfer {
        final String devId;
        final File src;
        final long conn;
        volatile boolean cancelled;
        File part;

        Transfer(String devId, File src, long conn) {
            this.devId = devId;
            this.src = src;
            this.conn = conn;
        }
    }

    public static synchronized void reset() throws Exception {
        try (InputStream in = DeviceMedia.class.getResourceAsStream("/media.json")) {
            data = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        players.clear();
        rtcs.clear();
        mp4s.clear();
        for (Transfer t : transfers.values()) {
            t.cancelled = true;
        }
        transfers.clear();
        msgUsers.clear();
        alarms.clear();
        devs.clear();
        ShadowMiniNet2.servers.put(msgServer(), true);
        delete(sdRoot);
        JSONObject ds = data.getJSONObject("devices");
        for (String id : ds.keySet()) {
            devs.put(id, new Dev(id, ds.getJSONObject(id)));
            JSONObject cloud = cloudDev(id);
            if (cloud != null) {
                ShadowMiniNet2.servers.put(cloud.getString("CtlServer"), true);
            }
            sd(id, "/mnt/sd").mkdirs();
            if (ds.getJSONObject(id).getString("card").equals("full")) {
                fillCard(id);
            }
        }
        for (JSONObject car : VenueApi.each(VenueApi.data.getJSONArray("cars"))) {
            if (!car.getString("DevId").isEmpty()) {
                devs.put(car.getString("DevId"), new Dev(car.getString("DevId"), new JSONObject()));
                ShadowMiniNet2.servers.put(car.getString("CtlServer"), true);
            }
        }
        long now = System.currentTimeMillis() / 1000;
        JSONArray shipped = data.getJSONArray("alarms");
        for (int i = 0; i < shipped.length(); i++) {
            JSONObject a = shipped.getJSONObject(i);
            addAlarm(a.getString("DevId"), a.getInt("AlarmId"), a.getInt("AlarmIndex"), a.getInt("AlarmType"),
                    a.getString("Value"), a.getInt("Handle"), now - a.getLong("ago"));
        }
    }

    public static void register() {
        WebHost.route("/Iot/CtlMediaServer/GetUsedUserMsgSerList", r -> new JSONObject().put("code", 200)
                .put("list", new JSONArray().put(new JSONObject(data.getJSONObject("msgServer").toString()))));
        WebHost.route("/Iot/Dev/GetUserDevAlarms", DeviceMedia::userAlarms);
        WebHost.route("/Iot/Dev/OnDevComSet", DeviceMedia::devComSet);
        if (!started) {
            started = true;
            clock.scheduleAtFixedRate(DeviceMedia::tick, 100, 100, TimeUnit.MILLISECONDS);
        }
    }

    /** What a device was told to do (pan/tilt, zoom, focus, IO keys), oldest first. */
    public static List<String> commands(String devId) throws Exception {
        return devs.get(devId).commands;
    }

    /** The device raises an alarm now: it captures a picture and a clip and the message server pushes it. */
    public static JSONObject raiseAlarm(String devId, int alarmId) throws Exception {
        JSONObject a = addAlarm(devId, alarmId, 0, 1, "1", 0, System.currentTimeMillis() / 1000);
        JSONObject dev = cloudDev(devId);
        for (Map.Entry<Long, Long> s : msgUsers.entrySet()) {
            long conn = s.getKey();
            if (dev.getLong("owner") == s.getValue() && ShadowMiniNet2.conns.containsValue(conn)) {
                send(conn, new JSONObject().put("Url", "OnUserDevStatusNotify").put("DevId", devId)
                        .put("CtlServer", dev.getString("CtlServer")).put("Status", String.valueOf(dev.getInt("status"))));
                send(conn, new JSONObject().put("Url", "OnUserMsgNotify").put("DevId", devId)
                        .put("AlaId", a.getString("AlarmId")).put("AlaIndex", a.getString("AlarmIndex"))
                        .put("AlaType", a.getString("AlarmType")).put("UTime", a.getString("OccurUnix"))
                        .put("Value", a.getString("Value")).put("msg", "alarm " + alarmId));
            }
        }
        return a;
    }

    static synchronized JSONObject addAlarm(String devId, int alarmId, int index, int type, String value, int handle, long utc) throws Exception {
        Date d = new Date(utc * 1000);
        JSONObject a = new JSONObject().put("Id", String.valueOf(alarms.size() + 1)).put("DevId", devId)
                .put("AlarmId", String.valueOf(alarmId)).put("AlarmIndex", String.valueOf(index))
                .put("AlarmType", String.valueOf(type)).put("OccurTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(d))
                .put("OccurUnix", String.valueOf(utc)).put("Value", value).put("Handle", String.valueOf(handle));
        alarms.add(a);
        long slot = utc - utc % 20;
        String dir = "/mnt/sd/hisinfo/" + new SimpleDateFormat(DAY).format(d) + "/" + new SimpleDateFormat("HH").format(d) + "/cap/" + slot;
        sd(devId, dir).mkdirs();
        picture(sd(devId, dir + "/" + slot + ".jpg"), devs.get(devId).tint + alarmId);
        video(sd(devId, dir + "/" + slot + ".mp4"), 640, 360, 10, devs.get(devId).tint);
        return a;
    }

    static void fillCard(String devId) throws Exception {
        int tint = devs.get(devId).tint;
        JSONArray pics = data.getJSONArray("pictures");
        for (int i = 0; i < pics.length(); i++) {
            picture(sd(devId, "/mnt/sd/pic/" + pics.getString(i)), tint + i);
        }
        JSONObject clips = data.getJSONObject("clips");
        for (String name : clips.keySet()) {
            video(sd(devId, "/mnt/sd/video/" + name), 640, 360, clips.getInt(name), tint);
        }
        int len = data.getInt("recordLength");
        long day = new SimpleDateFormat(DAY).parse(new SimpleDateFormat(DAY).format(new Date())).getTime();
        for (long t = day; t < System.currentTimeMillis() + len * 1000L; t += len * 1000L) {
            Date d = new Date(t);
            String name = new SimpleDateFormat(STAMP).format(d) + "_0_" + len + ".mp4";
            video(sd(devId, "/mnt/sd/record/" + name.substring(0, 8) + "/" + name.substring(8, 10) + "/" + name), 640, 360, len, tint);
        }
    }

    static void picture(File f, int tint) throws Exception {
        f.getParentFile().mkdirs();
        BufferedImage img = new BufferedImage(640, 360, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        Color c = Color.getHSBColor((tint % 6) / 6f, 0.5f, 0.8f);
        g.setPaint(new java.awt.GradientPaint(0, 0, c, 640, 360, c.darker().darker()));
        g.fillRect(0, 0, 640, 360);
        g.setColor(Color.WHITE);
        g.fillRect(260, 120, 120, 120);
        g.dispose();
        ImageIO.write(img, "jpg", f);
    }

    static void video(File f, int w, int h, int sec, int tint) throws Exception {
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), (new JSONObject().put("w", w).put("h", h).put("sec", sec).put("tint", tint) + "\n")
                .getBytes(StandardCharsets.UTF_8));
    }

    /** A plain video file, or a JPEG picture played as one second of its still frame. */
    static Clip clip(byte[] b) {
        try {
            if (b.length > 2 && (b[0] & 0xff) == 0xff && (b[1] & 0xff) == 0xd8) {
                BufferedImage img = ImageIO.read(new java.io.ByteArrayInputStream(b));
                Clip c = new Clip();
                c.w = img.getWidth() & ~1;
                c.h = img.getHeight() & ~1;
                c.sec = 1;
                c.still = new byte[][]{new byte[c.w * c.h], new byte[c.w * c.h / 4], new byte[c.w * c.h / 4]};
                for (int r = 0; r < c.h; r++) {
                    for (int x = 0; x < c.w; x++) {
                        int p = img.getRGB(x, r), R = p >> 16 & 0xff, G = p >> 8 & 0xff, B = p & 0xff;
                        c.still[0][r * c.w + x] = (byte) (((66 * R + 129 * G + 25 * B + 128) >> 8) + 16);
                        if (r % 2 == 0 && x % 2 == 0) {
                            c.still[1][r / 2 * c.w / 2 + x / 2] = (byte) (((-38 * R - 74 * G + 112 * B + 128) >> 8) + 128);
                            c.still[2][r / 2 * c.w / 2 + x / 2] = (byte) (((112 * R - 94 * G - 18 * B + 128) >> 8) + 128);
                        }
                    }
                }
                return c;
            }
            int n = 0;
            while (n < b.length && b[n] != '\n') {
                n++;
            }
            JSONObject o = new JSONObject(new String(b, 0, n, StandardCharsets.UTF_8));
            Clip c = new Clip();
            c.w = o.getInt("w");
            c.h = o.getInt("h");
            c.sec = o.getInt("sec");
            c.tint = o.getInt("tint");
            return c;
        } catch (Exception e) {
            return null;
        }
    }

    static void delete(File f) {
        File[] fs = f.listFiles();
        if (fs != null) {
            for (File c : fs) {
                delete(c);
            }
        }
        f.delete();
    }

    static String msgServer() throws Exception {
        JSONObject s = data.getJSONObject("msgServer");
        return s.getString("IP") + "|" + s.getInt("Port");
    }

    /** The device cloud's device, or else a car's camera. */
    public static JSONObject cloudDev(String devId) throws JSONException {
        JSONObject d = Devices.device(devId);
        return d != null ? d : carCamera(devId);
    }

    /** A car's camera (venues.json: the car's DevId and CtlServer): online with its car, no user's device. */
    static JSONObject carCamera(String devId) throws JSONException {
        JSONObject car = devId.isEmpty() ? null : VenueApi.find("cars", "DevId", devId);
        return car == null ? null : new JSONObject().put("DevId", devId).put("CtlServer", car.getString("CtlServer"))
                .put("status", car.getString("status").equals("离线") ? 0 : 1).put("owner", 0);
    }

    static boolean owns(JSONObject user, String devId) throws Exception {
        JSONObject d = cloudDev(devId);
        return user != null && d != null && d.getLong("owner") == user.getLong("uid");
    }

    /** True if connid reaches devId (its control server's connection or its LAN one, as Devices answers). */
    static boolean connected(long connid, String devId) throws Exception {
        return devs.containsKey(devId) && Devices.reaches(connid, devId);
    }

    /** The device is given a command: kept, and printed as the vehicles' control lines are. */
    static void command(String devId, String line) {
        devs.get(devId).commands.add(line);
        System.out.println("device " + devId + ": " + line);
    }

    /** The file behind a device path such as /mnt/sd/pic/a.jpg, or null outside the card. */
    static File sd(String devId, String path) {
        if (!path.startsWith("/mnt/sd") || path.contains("..")) {
            return null;
        }
        return new File(sdRoot, devId + path);
    }

    static void send(long conn, JSONObject msg) throws Exception {
        msg.put("RId", ShadowMiniNet2.ids.incrementAndGet());
        String s = msg.toString();
        ShadowMiniNet2.later(() -> ShadowMiniNet2.client.OnNetData(conn, s));
    }

    /** GetSDDirInfo's data: the folder's entries, folders first; each file is then served by Dev/<id>/DownFile<path>. */
    static JSONObject listing(String devId, String path) throws Exception {
        if (path == null || path.isEmpty()) {
            path = "/mnt/sd";
        }
        path = path.replaceAll("/+$", "");
        File dir = sd(devId, path);
        File[] fs = dir == null ? null : dir.listFiles(f -> !f.getName().endsWith(".part"));
        JSONArray items = new JSONArray();
        if (fs != null) {
            Arrays.sort(fs, Comparator.comparing((File f) -> f.isFile()).thenComparing(File::getName));
            for (File f : fs) {
                items.put(new JSONObject().put("path", f.getName()).put("name", f.getName()).put("isdir", f.isDirectory() ? 1 : 0));
                if (f.isFile()) {
                    serve(devId, path + "/" + f.getName());
                }
            }
        }
        return new JSONObject().put("total", items.length()).put("curpath", path).put("items", items);
    }

    static void serve(String devId, String path) throws Exception {
        WebHost.route("/Dev/" + devId + "/DownFile" + path, r -> {
            File f = sd(devId, path);
            if (!owns(Devices.user(r), devId)) {
                return new WebHost.Reply(403, "not your device");
            }
            return f.isFile() ? Files.readAllBytes(f.toPath()) : new WebHost.Reply(404, "no file");
        });
    }

    static Object userAlarms(WebHost.Request r) throws Exception {
        JSONObject u = Devices.user(r);
        if (u == null) {
            return new JSONObject().put("code", 401);
        }
        List<JSONObject> mine = new ArrayList<>();
        for (JSONObject a : alarms) {
            if (owns(u, a.getString("DevId"))) {
                mine.add(a);
            }
        }
        mine.sort(Comparator.comparing((JSONObject a) -> -a.optLong("OccurUnix")));
        int page = Math.max(1, Integer.parseInt(r.get("Page") == null ? "1" : r.get("Page")));
        JSONArray list = new JSONArray();
        for (int i = (page - 1) * 20; i < Math.min(mine.size(), page * 20); i++) {
            list.put(mine.get(i));
        }
        return new JSONObject().put("code", 200).put("DataTotal", mine.size()).put("list", list);
    }

    static Object devComSet(WebHost.Request r) throws Exception {
        String devId = r.get("DevId");
        if (!owns(Devices.user(r), devId)) {
            return new JSONObject().put("code", 401).put("DevId", devId);
        }
        if (!"GetSDDirInfo".equals(r.get("method"))) {
            return new JSONObject().put("code", 400).put("DevId", devId);
        }
        JSONObject d = r.json.optJSONObject("data");
        return new JSONObject().put("code", 200).put("DevId", devId).put("data", listing(devId, d == null ? "" : d.optString("path")));
    }

    /** Jni_Dev_SetCommInfo for the media methods (0 without the connection); null for any other method. */
    static Long setComm(long connid, String devId, String json) throws Exception {
        JSONObject req = new JSONObject(json);
        String method = req.getString("method");
        JSONObject d = req.optJSONObject("data");
        JSONObject reply;
        if (!Arrays.asList("GetSDDirInfo", "GetFsByTime", "SetVideoCfg", "KeySwitchIo").contains(method)) {
            return null;
        } else if (!connected(connid, devId)) {
            return 0L;
        } else if (method.equals("GetSDDirInfo")) {
            reply = listing(devId, d.optString("path"));
        } else if (method.equals("GetFsByTime")) {
            reply = records(devId, d.getString("StartTime"), d.getString("EndTime"));
        } else if (method.equals("SetVideoCfg")) {
            Dev dev = devs.get(devId);
            dev.picWh = d.optInt("chn1PicWh", dev.picWh);
            dev.codeRate = d.optInt("chn1MaxCodeRate", dev.codeRate);
            reply = new JSONObject();
        } else {
            command(devId, "KeySwitchIo " + d.getInt("num") + " " + d.getInt("value"));
            reply = new JSONObject();
        }
        long rid = ShadowMiniNet2.ids.incrementAndGet();
        String s = new JSONObject().put("RId", rid).put("Url", "SetComm").put("method", method).put("DevId", devId)
                .put("status", 200).put("data", reply).toString();
        ShadowMiniNet2.later(() -> ShadowMiniNet2.client.OnNetData(connid, s));
        return rid;
    }

    /** GetFsByTime's data: the recordings that start between the two times, "|"-separated, oldest first. */
    static JSONObject records(String devId, String start, String end) throws Exception {
        SimpleDateFormat in = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        String from = new SimpleDateFormat(STAMP).format(in.parse(start)), to = new SimpleDateFormat(STAMP).format(in.parse(end));
        List<String> names = new ArrayList<>();
        for (String day = from.substring(0, 8); day.compareTo(to.substring(0, 8)) <= 0; ) {
            for (int hour = 0; hour < 24; hour++) {
                String dir = String.format("/mnt/sd/record/%s/%02d", day, hour);
                String[] fs = sd(devId, dir).list();
                if (fs != null) {
                    Arrays.sort(fs);
                    for (String n : fs) {
                        if (n.substring(0, 14).compareTo(from) >= 0 && n.substring(0, 14).compareTo(to) <= 0) {
                            names.add(n);
                            serve(devId, dir + "/" + n);
                        }
                    }
                }
            }
            day = new SimpleDateFormat(DAY).format(new Date(new SimpleDateFormat(DAY).parse(day).getTime() + 26 * 3600 * 1000L));
        }
        return new JSONObject().put("total", names.size()).put("BasePath", "/mnt/sd/record").put("items", String.join("|", names));
    }

    static long activeCmd(long connid, String devId, int cmd, int value) throws Exception {
        if (!connected(connid, devId)) {
            return 0;
        }
        command(devId, "ActiveCmd " + cmd + " " + value);
        return ShadowMiniNet2.ids.incrementAndGet();
    }

    /** Message-server data: a user logging in on connid. */
    static long netSend(long connid, byte[] bytes) throws Exception {
        Long conn = ShadowMiniNet2.conns.get(msgServer());
        JSONObject msg = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
        if (conn == null || conn != connid || !msg.optString("Url").equals("OnUserMsgLogin")) {
            return 0;
        }
        msgUsers.put(connid, msg.getLong("UserId"));
        String raise = System.getProperty("media.alarm");
        if (raise != null) {
            for (String a : raise.split(",")) {
                String[] p = a.split("[:@]");
                io.schedule(() -> {
                    raiseAlarm(p[0], Integer.parseInt(p[1]));
                    System.out.println("media: alarm " + p[1] + " raised on " + p[0]);
                    return null;
                }, p.length > 2 ? Integer.parseInt(p[2]) : 5, TimeUnit.SECONDS);
            }
        }
        return bytes.length;
    }

    static long downFile(long connid, String devId, String path) throws Exception {
        File f = connected(connid, devId) ? sd(devId, path) : null;
        if (f == null || !f.isFile()) {
            return 0;
        }
        long rid = ShadowMiniNet2.ids.incrementAndGet();
        transfers.put(rid, new Transfer(devId, f, connid));
        return rid;
    }

    /** Sends a requested file into dir/<DevId>/<name> in ten steps, 300 ms apart, each told by DownInfoNotify. */
    static int bigReqPut(long reqId, String dir) throws Exception {
        Transfer t = transfers.get(reqId);
        if (t == null) {
            return 0;
        }
        File dest = new File(dir, t.devId + "/" + t.src.getName());
        dest.getParentFile().mkdirs();
        t.part = new File(dest.getPath() + ".part");
        long conn = t.conn;
        for (int step = 1; step <= 10; step++) {
            final int n = step;
            io.schedule(() -> {
                if (t.cancelled) {
                    return null;
                }
                byte[] b = Files.readAllBytes(t.src.toPath());
                int len = b.length * n / 10;
                try (OutputStream out = new FileOutputStream(t.part)) {
                    out.write(b, 0, len);
                }
                if (n == 10) {
                    t.part.renameTo(dest);
                    transfers.remove(reqId);
                }
                ShadowMiniNet2.client.OnNetData(conn, new JSONObject().put("RId", reqId).put("Url", "DownInfoNotify")
                        .put("DevId", t.devId).put("AcLen", len).put("FileSize", b.length).put("Name", t.src.getName()).toString());
                return null;
            }, 300L * step, TimeUnit.MILLISECONDS);
        }
        return 1;
    }

    static void cancel(long reqId) {
        Transfer t = transfers.remove(reqId);
        if (t != null) {
            t.cancelled = true;
            if (t.part != null) {
                t.part.delete();
            }
        }
    }

    static int createPlayer(IPlayerCall cb) {
        int id = handles.incrementAndGet();
        players.put(id, new Player(cb));
        return id;
    }

    /** Opens a local file, an http(s) URL or "ipc:<connid>|<DevId>|<path>"; "-p" opens it paused. */
    static int openMedia(int id, String src, String param) throws Exception {
        Player p = players.get(id);
        if (p == null) {
            return 0;
        }
        p.clip = null;
        p.url = src;
        p.posMs = 0;
        p.near = p.switched = false;
        p.paused = param != null && param.contains("-p");
        io.submit(() -> {
            byte[] b = null;
            try {
                if (src.startsWith("http")) {
                    try (InputStream in = new URL(src).openStream()) {
                        b = in.readAllBytes();
                    }
                } else if (src.startsWith("ipc:")) {
                    String[] s = src.substring(4).split("\\|", 3);
                    File f = connected(Long.parseLong(s[0]), s[1]) ? sd(s[1], s[2]) : null;
                    b = f != null && f.isFile() ? Files.readAllBytes(f.toPath()) : null;
                } else if (new File(src).isFile()) {
                    b = Files.readAllBytes(new File(src).toPath());
                }
            } catch (Exception e) {
                System.out.println("media: can't open " + src + ": " + e);
            }
            Clip c = b == null ? null : clip(b);
            if (c != null && src.equals(p.url)) {
                p.clip = c;
            }
            return null;
        });
        return 1;
    }

    /** After it returns the player gives no more frames; del also forgets the player. */
    static void closeMedia(int id, boolean del) {
        synchronized (players) {
            Player p = del ? players.remove(id) : players.get(id);
            if (p != null) {
                p.clip = null;
                p.url = null;
            }
        }
    }

    static void closeRtc(String key) {
        synchronized (rtcs) {
            rtcs.remove(key);
        }
    }

    static void pause(int id, int flag) {
        Player p = players.get(id);
        if (p != null) {
            p.paused = flag != 0;
        }
    }

    static void mediaInfo(int id, MediaInfo info) {
        Player p = players.get(id);
        Clip c = p == null ? null : p.clip;
        if (c != null) {
            info.CurTime = p.posMs / 1000;
            info.TotalTime = c.sec;
        }
    }

    static int openRtc(long connid, String devId, String key, IRtcIceLis lis) throws Exception {
        JSONObject d = cloudDev(devId);
        if (d == null || d.getInt("status") == 0) {
            return 300;
        }
        if (!connected(connid, devId)) {
            return 13;
        }
        if (rtcs.putIfAbsent(key, new Rtc(devId, lis)) != null) {
            return 10;
        }
        return 1;
    }

    static int preDe(String key, int enable) {
        Rtc r = rtcs.get(key);
        if (r != null) {
            r.preDe = enable != 0;
        }
        return r == null ? 0 : 1;
    }

    static int rtcSpeed(String key) {
        Rtc r = rtcs.get(key);
        return r == null ? 0 : (int) (r.lastSecBytes * 8 / 1000);
    }

    /** The device starts sending its sound (VideoChnloadAudio) or playing the app's (ReqRtcAuidoPlay). */
    static int audio(long connid, String devId, String key, boolean talk) throws Exception {
        if (!rtcs.containsKey(key) || !connected(connid, devId)) {
            return 0;
        }
        JSONObject data = talk ? new JSONObject().put("ssrc", devId.hashCode() & 0xffffL) : new JSONObject();
        long rid = ShadowMiniNet2.ids.incrementAndGet();
        String s = new JSONObject().put("RId", rid).put("Url", "SetComm").put("DevId", devId)
                .put("method", talk ? "ReqRtcAuidoPlay" : "VideoChnloadAudio").put("status", 200).put("data", data).toString();
        ShadowMiniNet2.later(() -> ShadowMiniNet2.client.OnNetData(connid, s));
        return 1;
    }

    /** The device's sound: silence, 10 ms of it a call. */
    static int needMorePlayData(int samples, byte[] buf) {
        sleep(10);
        Arrays.fill(buf, 0, Math.min(buf.length, samples * 2), (byte) 0);
        return samples;
    }

    /** The app's talk-back sound, taken 10 ms at a time. */
    static int recorded() {
        sleep(10);
        return 0;
    }

    static int createMp4(String path) {
        File f = new File(path).getAbsoluteFile();
        f.getParentFile().mkdirs();
        try {
            new FileOutputStream(f).close();
        } catch (Exception e) {
            return 0;
        }
        int id = handles.incrementAndGet();
        mp4s.put(id, new Mp4(f));
        return id;
    }

    static int putMp4(int obj, byte[] b, int len, long pts) {
        Mp4 m = mp4s.get(obj);
        if (m == null || len < 5) {
            return -1;
        }
        synchronized (m) {
            m.w = (b[0] & 0xff) << 8 | b[1] & 0xff;
            m.h = (b[2] & 0xff) << 8 | b[3] & 0xff;
            m.tint = b[4];
            m.body.write(b, 0, len);
            m.frames++;
            if (m.firstPts < 0) {
                m.firstPts = pts;
            }
            m.lastPts = pts;
        }
        return 0;
    }

    /** Finishes the file: its header line (size, length, frames) and then the frames. */
    static void deleteMp4(int obj) {
        Mp4 m = mp4s.remove(obj);
        if (m == null) {
            return;
        }
        synchronized (m) {
            try (OutputStream out = new FileOutputStream(m.file)) {
                int sec = m.frames == 0 ? 0 : (int) ((m.lastPts - m.firstPts) / 1000 + 1);
                out.write((new JSONObject().put("w", m.w).put("h", m.h).put("sec", sec).put("tint", m.tint)
                        .put("frames", m.frames) + "\n").getBytes(StandardCharsets.UTF_8));
                m.body.writeTo(out);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /** Planar I420 to packed B,G,R bytes (BT.601), rows of nRgbStep bytes when that fits the buffer, else w*3. */
    static int i420ToRgb24(byte[] y, int ys, byte[] u, int us, byte[] v, int vs, byte[] rgb, int step, int w, int h) {
        if (step < w * 3 || (long) step * h > rgb.length) {
            step = w * 3;
        }
        if ((long) step * h > rgb.length) {
            return -1;
        }
        for (int r = 0; r < h; r++) {
            int o = r * step;
            for (int c = 0; c < w; c++) {
                int yy = ((y[r * ys + c] & 0xff) - 16) * 298;
                int uu = (u[(r / 2) * us + c / 2] & 0xff) - 128;
                int vv = (v[(r / 2) * vs + c / 2] & 0xff) - 128;
                rgb[o++] = clamp((yy + 516 * uu + 128) >> 8);
                rgb[o++] = clamp((yy - 100 * uu - 208 * vv + 128) >> 8);
                rgb[o++] = clamp((yy + 409 * vv + 128) >> 8);
            }
        }
        return 0;
    }

    static byte clamp(int x) {
        return (byte) (x < 0 ? 0 : Math.min(x, 255));
    }

    static final int[][] SIZES = {{320, 240}, {640, 360}, {640, 480}, {1280, 720}, {1920, 1080}};

    /** Every 100 ms: each playing player and each RTC stream gives its next frame. */
    static void tick() {
        try {
            synchronized (players) {
                playerTick();
            }
            synchronized (rtcs) {
                rtcTick();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    static void playerTick() {
        for (Player p : players.values()) {
            Clip c = p.clip;
            if (c == null || p.paused) {
                continue;
            }
            if (p.posMs < c.sec * 1000) {
                p.posMs += 100;
                byte[][] f = c.still != null ? c.still : frame(c.w, c.h, p.posMs / 100, c.tint);
                p.cb.OnFrame(0, c.w, c.h, f[0], c.w, f[1], c.w / 2, f[2], c.w / 2, p.posMs / 100);
                if (!p.near && p.posMs >= c.sec * 1000 - 1000) {
                    p.near = true;
                    p.cb.OnPlayErr(p.url, 7);
                }
            } else if (!p.switched) {
                for (Player n : players.values()) {
                    if (n != p && n.cb == p.cb && n.clip != null && n.paused) {
                        p.switched = true;
                        p.cb.OnPlayErr(p.url, 8);
                        break;
                    }
                }
            }
        }
    }

    static void rtcTick() {
        long now = System.currentTimeMillis();
        for (Rtc r : rtcs.values()) {
            Dev d = devs.get(r.devId);
            int[] wh = SIZES[Math.max(0, Math.min(SIZES.length - 1, d.picWh))];
            byte[][] f = frame(wh[0], wh[1], ++r.seq, d.tint);
            r.lis.OnFrameData(r.devId, 0, wh[0], wh[1], f[0], wh[0], f[1], wh[0] / 2, f[2], wh[0] / 2);
            byte[] payload = new byte[d.codeRate * 1000 / 8 / 10];
            payload[0] = (byte) (wh[0] >> 8);
            payload[1] = (byte) wh[0];
            payload[2] = (byte) (wh[1] >> 8);
            payload[3] = (byte) wh[1];
            payload[4] = (byte) d.tint;
            if (r.preDe) {
                r.lis.OnPreDeFrame(r.devId, 0, payload, payload.length, r.seq * 9000);
            }
            if (now - r.secStart >= 1000) {
                r.lastSecBytes = r.secBytes;
                r.secBytes = 0;
                r.secStart = now;
            }
            r.secBytes += payload.length;
        }
    }

    /** A plain I420 test frame: a grey ramp, a white bar that moves with the frame number, a tint. */
    static byte[][] frame(int w, int h, int n, int tint) {
        byte[] y = new byte[w * h], u = new byte[w * h / 4], v = new byte[w * h / 4];
        int bar = (n * w / 50) % w, bw = Math.max(4, w / 16);
        byte[] row = new byte[w];
        for (int c = 0; c < w; c++) {
            row[c] = (byte) (c >= bar && c < bar + bw ? 235 : 40 + 150 * c / w);
        }
        for (int r = 0; r < h; r++) {
            System.arraycopy(row, 0, y, r * w, w);
        }
        Arrays.fill(u, (byte) (tint % 3 == 1 ? 90 : 160));
        Arrays.fill(v, (byte) (tint % 3 == 2 ? 90 : tint % 3 == 0 ? 110 : 170));
        return new byte[][]{y, u, v};
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException ignored) {
        }
    }
}
