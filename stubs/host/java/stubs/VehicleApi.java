/*
 * Serves the vehicle routes on WebHost from one JSON document that reset() reloads from
 * vehicles.json and that the synchronized helpers change in place. Most routes go through paidCar,
 * which needs the car (matched by serial number or topic), a user from AccountApi and a paid
 * reservation from VenueApi for the car's venue. Orders last the reservation's minutes, and end()
 * marks that reservation done. register() also opens a TCP line reader on port 6363 that keeps
 * every frame, a WebSocket signalling server on 8089 that answers calls to known cameras, and a
 * mosquitto broker on 1883 that passLap publishes to.
 */
package stubs;

import com.garnevex.xxwulian.ui.frag.MqttHelper;
import com.hivemq.client.mqtt.MqttClient;
import com.hivemq.client.mqtt.mqtt5.Mqtt5BlockingClient;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONArray;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the backend's vehicle endpoints (control settings, claim and release, status, drive
 * orders, fault reports, lap scores), the vehicles on the control socket, the video signalling
 * server with the vehicles' WebRTC cameras, and the race-lap MQTT broker (Debian's mosquitto).
 * The backend serves a car only to a user whose reservation for its venue is paid. State starts
 * from vehicles.json and lives in memory; reset() starts it again.
 */
public class VehicleApi {
    public static JSONObject data;
    /** Every line the vehicles got on the control socket, in order. */
    public static final List<String> frames = new CopyOnWriteArrayList<>();
    /** The connections the control socket took, in order. */
    public static final List<Socket> controls = new CopyOnWriteArrayList<>();
    /** Signalling sessions by sessionId: peer, app (ownid) and state (created, called, answered, closed). */
    public static final Map<String, JSONObject> sessions = new ConcurrentHashMap<>();
    static final String ICE = "{\"iceServers\":[{\"urls\":[\"stun:control.example:3478\"]}]}";
    static Mqtt5BlockingClient gate;

    /**
     * Only the JSON state, frames and sessions start again here. The controls list, the open
     * sockets, the three servers and the lap-gate client stay as they are.
     */
    public static synchronized void reset() throws Exception {
        try (InputStream in = VehicleApi.class.getResourceAsStream("/vehicles.json")) {
            data = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        frames.clear();
        sessions.clear();
    }

    public static void register() {
        WebHost.route("/user/car/getVehicleControlSettings.php", r -> {
            JSONObject car = paidCar(r, r.get("topic"));
            if (car == null) {
                return refused();
            }
            JSONObject s = new JSONObject(data.getJSONObject("settings").toString());
            JSONObject own = car.getJSONObject("settings");
            if (own.optBoolean("yy")) {
                merge(s, data.getJSONObject("yy"));
            }
            merge(s, own);
            s.put("car_id", car.getString("car_id"));
            return new JSONObject().put("code", 200).put("success", true).put("data", s);
        });
        WebHost.route("/user/car/UpdateVehicleStatus.php", VehicleApi::updateStatus);
        WebHost.route("/user/car/VehicleStatusManager.php", r -> {
            JSONObject car = paidCar(r, r.get("serial_number"));
            if (car == null) {
                return refused();
            }
            String by = car.optString("claimed_by");
            return new JSONObject().put("code", 200)
                    .put("status", car.getBoolean("online") ? "在线" : "未连接")
                    .put("voltage", car.getString("voltage")).put("batteryLevel", car.getInt("batteryLevel"))
                    .put("speed", car.getString("speed"))
                    .put("longitude", car.getString("longitude")).put("latitude", car.getString("latitude"))
                    .put("start_status", String.valueOf(by.isEmpty() || by.equals(uid(r))));
        });
        WebHost.route("/user/car/DriveReservationManager.php", r -> {
            JSONObject order = newOrder(r);
            if (order == null) {
                return refused().put("data", new JSONObject().put("expireTime", "0").put("order_number", ""));
            }
            long left = (order.getLong("expire") - System.currentTimeMillis()) / 1000;
            return new JSONObject().put("code", 200).put("msg", "开始计时")
                    .put("data", new JSONObject().put("expireTime", String.valueOf(left))
                            .put("order_number", order.getString("order_number")));
        });
        WebHost.route("/user/Order/CreateSharedVehicleOrder.php", r -> {
            JSONObject order = newOrder(r);
            return order == null ? refused()
                    : new JSONObject().put("code", 200).put("msg", "订单已创建").put("order_id", order.getString("order_number"));
        });
        WebHost.route("/user/Order/CompleteOrder.php", r -> {
            JSONObject order = order(r);
            if (order == null) {
                return new JSONObject().put("code", 404).put("msg", "订单不存在");
            }
            if (order.getLong("end") > 0) {
                return new JSONObject().put("code", 400).put("msg", "订单已结束");
            }
            end(order, r.get("pay"));
            return new JSONObject().put("code", 200).put("msg", "本次驾驶 " + minutes(order) + " 分钟，订单已结束");
        });
        WebHost.route("/user/Order/CheckAndCompleteOrder.php", r -> {
            JSONObject order = order(r);
            if (order == null) {
                return new JSONObject().put("code", 404).put("msg", "订单不存在");
            }
            if (order.getLong("end") == 0 && System.currentTimeMillis() >= order.getLong("expire")) {
                end(order, "a");
            }
            if (order.getLong("end") > 0) {
                return new JSONObject().put("code", 400).put("duration", minutes(order)).put("msg", "订单已结束");
            }
            return new JSONObject().put("code", 200).put("msg", "驾驶中");
        });
        WebHost.route("/user/FaultReport/SubmitFaultReport.php", r -> {
            if (paidCar(r, r.get("serial_number")) == null) {
                return refused();
            }
            data.getJSONArray("faults").put(new JSONObject().put("serial_number", r.get("serial_number"))
                    .put("uid", uid(r)).put("fault_reason", r.get("fault_reason")));
            return new JSONObject().put("code", 200).put("msg", "故障已提交");
        });
        WebHost.route("/user/top/Submitscores.php", r -> {
            if (paidCar(r, r.get("serial_number")) == null) {
                return refused();
            }
            data.getJSONArray("scores").put(new JSONObject().put("serial_number", r.get("serial_number"))
                    .put("uid", uid(r)).put("lap_time", r.get("lap_time")));
            return new JSONObject().put("code", 200).put("msg", "成绩已提交：" + r.get("lap_time"));
        });
        try {
            startControl();
            startSignalling();
            startBroker();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static void merge(JSONObject into, JSONObject from) throws Exception {
        for (String k : from.keySet()) {
            into.put(k, from.get(k));
        }
    }

    static JSONObject refused() throws Exception {
        return new JSONObject().put("code", 403).put("success", false)
                .put("message", "请先预约并完成支付").put("msg", "请先预约并完成支付");
    }

    static String uid(WebHost.Request r) throws Exception {
        JSONObject user = AccountApi.user(r);
        return user == null ? null : user.optString("uid");
    }

    /** The car named by serial number or topic, for a user whose reservation for its venue is paid; else null. */
    static synchronized JSONObject paidCar(WebHost.Request r, String id) throws Exception {
        JSONObject car = car(id);
        String uid = uid(r);
        if (car == null || uid == null || VenueApi.paidReservation(uid, car.getString("venue_id")) == null) {
            return null;
        }
        return car;
    }

    static JSONObject car(String id) throws Exception {
        JSONArray cars = data.getJSONArray("vehicles");
        for (int i = 0; i < cars.length(); i++) {
            JSONObject car = cars.getJSONObject(i);
            if (car.getString("serial_number").equals(id) || car.getString("topic").equals(id)) {
                return car;
            }
        }
        return null;
    }

    static synchronized JSONObject updateStatus(WebHost.Request r) throws Exception {
        String uid = uid(r);
        // Releasing needs only the claim; claiming needs the paid reservation.
        boolean release = "2".equals(r.get("status"));
        JSONObject car = release ? car(r.get("serial_number")) : paidCar(r, r.get("serial_number"));
        if (car == null || uid == null) {
            return refused();
        }
        String by = car.optString("claimed_by");
        if (!by.isEmpty() && !by.equals(uid)) {
            return new JSONObject().put("code", 409).put("msg", "车辆使用中");
        }
        if (release) {
            car.put("claimed_by", "");
            return new JSONObject().put("code", 200).put("msg", "车辆已释放");
        }
        car.put("claimed_by", uid);
        return new JSONObject().put("code", 200).put("data", new JSONObject()
                .put("image_device_serial", car.getString("image_device_serial"))
                .put("bk_image_device_serial", car.getString("bk_image_device_serial"))
                .put("topic", car.getString("topic"))
                .put("driver_type", car.getJSONObject("settings").optInt("driver_type")));
    }

    /** The user's open order for the car, or a new one that lasts the paid reservation's minutes. */
    static synchronized JSONObject newOrder(WebHost.Request r) throws Exception {
        JSONObject car = paidCar(r, r.get("serial_number"));
        if (car == null) {
            return null;
        }
        String uid = uid(r);
        JSONArray orders = data.getJSONArray("orders");
        for (int i = 0; i < orders.length(); i++) {
            JSONObject o = orders.getJSONObject(i);
            if (o.getString("uid").equals(uid) && o.getString("serial_number").equals(car.getString("serial_number")) && o.getLong("end") == 0) {
                return o;
            }
        }
        JSONObject reservation = VenueApi.paidReservation(uid, car.getString("venue_id"));
        JSONObject o = new JSONObject().put("order_number", "D" + (100001 + orders.length()))
                .put("uid", uid).put("serial_number", car.getString("serial_number"))
                .put("start", System.currentTimeMillis())
                .put("expire", System.currentTimeMillis() + (long) (reservation.getDouble("minutes") * 60000))
                .put("end", 0);
        orders.put(o);
        return o;
    }

    /** The order named by order_id when it is the requesting user's. */
    static synchronized JSONObject order(WebHost.Request r) throws Exception {
        String uid = uid(r);
        JSONArray orders = data.getJSONArray("orders");
        for (int i = 0; i < orders.length(); i++) {
            JSONObject o = orders.getJSONObject(i);
            if (o.getString("order_number").equals(r.get("order_id")) && o.getString("uid").equals(uid)) {
                return o;
            }
        }
        return null;
    }

    /** Ends the order; the drive has used the paid reservation up. */
    static void end(JSONObject order, String pay) throws Exception {
        order.put("end", Math.min(System.currentTimeMillis(), order.getLong("expire"))).put("pay", pay);
        JSONObject reservation = VenueApi.paidReservation(order.getString("uid"), car(order.getString("serial_number")).getString("venue_id"));
        if (reservation != null) {
            reservation.put("status", "已完成");
        }
    }

    static long minutes(JSONObject order) throws Exception {
        return (order.getLong("end") - order.getLong("start") + 59999) / 60000;
    }

    /** Frames addressed to the car (by its serial number or its topic). */
    public static List<String> framesFor(String serial) throws Exception {
        JSONObject car = car(serial);
        List<String> out = new CopyOnWriteArrayList<>();
        for (String f : frames) {
            if (f.startsWith("+F+" + serial + "+") || f.startsWith("+F+" + car.getString("topic") + "+")) {
                out.add(f);
            }
        }
        return out;
    }

    /** The vehicles' side closes every control connection (as when it restarts). */
    public static void dropControl() throws Exception {
        for (Socket s : controls) {
            s.close();
        }
    }

    /** The vehicles on the control socket: each line is one frame "+F+<id>+<key>#<value>-". */
    static void startControl() throws Exception {
        ServerSocket server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(WebHost.host, 6363));
        Thread accept = new Thread(() -> {
            while (true) {
                try {
                    Socket s = server.accept();
                    controls.add(s);
                    Thread read = new Thread(() -> {
                        try (BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8))) {
                            for (String line; (line = in.readLine()) != null; ) {
                                frames.add(line);
                                if (System.getProperty("steps") != null) {
                                    System.out.println("vehicle: " + line);
                                }
                            }
                        } catch (Exception ignored) {
                        }
                    });
                    read.setDaemon(true);
                    read.start();
                } catch (Exception e) {
                    return;
                }
            }
        });
        accept.setDaemon(true);
        accept.start();
    }

    /** The signalling server (ws://control.example:8089/wswebclient/<ownid>) and the cars' cameras as its peers. */
    static void startSignalling() {
        WebSocketServer server = new WebSocketServer(new InetSocketAddress(WebHost.host, 8089)) {
            @Override
            public void onOpen(WebSocket conn, ClientHandshake handshake) {
            }

            @Override
            public void onClose(WebSocket conn, int code, String reason, boolean remote) {
            }

            @Override
            public void onMessage(WebSocket conn, String message) {
                try {
                    answer(conn, message);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            void answer(WebSocket conn, String message) throws Exception {
                JSONObject in = new JSONObject(message);
                JSONObject d = in.getJSONObject("data");
                String sid = d.optString("sessionId");
                String peer = d.optString("to");
                String event = in.getString("eventName");
                if (event.equals("__connectto")) {
                    if (camera(peer)) {
                        sessions.put(sid, new JSONObject().put("peer", peer).put("app", d.getString("from")).put("state", "created"));
                        send(conn, "_create", sid, new JSONObject().put("state", "online")
                                .put("iceServers", ICE).put("domainnameiceServers", ""));
                    }
                    return;
                }
                JSONObject session = sessions.get(sid);
                if (session == null) {
                    return;
                }
                switch (event) {
                    case "__call":
                        session.put("state", "called").put("source", d.optString("source"));
                        // The offer is a fixed minimal SDP with no ICE credentials or DTLS
                        // fingerprint. A real WebRTC camera's offer carries both, so no media
                        // stream can start from this one, and only the signalling steps play out.
                        send(conn, "_offer", sid, new JSONObject().put("type", "offer").put("sdp",
                                "v=0\r\no=- 1 2 IN IP4 " + WebHost.host.getHostAddress() + "\r\ns=-\r\nt=0 0\r\n"
                                        + "m=audio 9 UDP/TLS/RTP/SAVPF 111\r\nm=video 9 UDP/TLS/RTP/SAVPF 96\r\n"));
                        send(conn, "_ice_candidate", sid, new JSONObject().put("candidate", new JSONObject()
                                .put("candidate", "candidate:1 1 udp 2122260223 " + WebHost.host.getHostAddress() + " 9 typ host")
                                .put("sdpMid", "0").put("sdpMLineIndex", 0).toString()));
                        break;
                    case "__answer":
                        session.put("state", "answered");
                        break;
                    case "__ice_candidate":
                        session.put("candidates", session.optInt("candidates") + 1);
                        break;
                    case "__disconnected":
                        session.put("state", "closed");
                        break;
                }
            }

            void send(WebSocket conn, String event, String sid, JSONObject d) throws Exception {
                JSONObject session = sessions.get(sid);
                d.put("sessionId", sid).put("messageId", UUID.randomUUID().toString())
                        .put("from", session.getString("peer")).put("to", session.getString("app"));
                conn.send(new JSONObject().put("eventName", event).put("data", d).toString());
            }

            @Override
            public void onError(WebSocket conn, Exception ex) {
            }

            @Override
            public void onStart() {
            }
        };
        server.setReuseAddr(true);
        server.start();
        signalling = server;
    }

    static WebSocketServer signalling;

    /** The signalling server closes the app's websockets (as when it restarts). */
    public static void dropSignalling() {
        for (WebSocket conn : signalling.getConnections()) {
            conn.close();
        }
    }

    static boolean camera(String peer) throws Exception {
        JSONArray cars = data.getJSONArray("vehicles");
        for (int i = 0; i < cars.length(); i++) {
            JSONObject car = cars.getJSONObject(i);
            if (car.getString("image_device_serial").equals(peer) || car.getString("bk_image_device_serial").equals(peer)) {
                return true;
            }
        }
        return false;
    }

    /** Debian's mosquitto on this machine's address, port 1883; MqttHelper is pointed at it. */
    static void startBroker() throws Exception {
        MqttHelper.SERVER_HOST = WebHost.host.getHostAddress();
        MqttHelper.SERVER_PORT = 1883;
        File conf = File.createTempFile("mosquitto", ".conf");
        Files.writeString(conf.toPath(), "listener 1883 " + WebHost.host.getHostAddress() + "\nallow_anonymous true\n");
        Process broker;
        try {
            // The broker is an outside mosquitto binary at this fixed path. If it cannot start,
            // only a line is printed and the lap messages have no broker.
            broker = new ProcessBuilder("/usr/sbin/mosquitto", "-c", conf.getPath())
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectErrorStream(true).start();
        } catch (java.io.IOException e) {
            System.out.println("no MQTT broker for race laps (apt-get install mosquitto): " + e.getMessage());
            return;
        }
        Runtime.getRuntime().addShutdownHook(new Thread(broker::destroy));
        for (int i = 0; i < 50; i++) {
            try (Socket s = new Socket(WebHost.host, 1883)) {
                return;
            } catch (Exception e) {
                Thread.sleep(100);
            }
        }
    }

    /** The car passes the lap gate: the gate publishes "detected" on the car's topic (its car_id). */
    public static synchronized void passLap(String serial) throws Exception {
        if (gate == null) {
            gate = MqttClient.builder().useMqttVersion5().identifier("lap-gate")
                    .serverHost(MqttHelper.SERVER_HOST).serverPort(MqttHelper.SERVER_PORT).buildBlocking();
            gate.connect();
        }
        gate.publishWith().topic(car(serial).getString("car_id")).payload("detected".getBytes(StandardCharsets.UTF_8)).send();
    }
}
