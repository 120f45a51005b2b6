/*
 * Serves the venue, pricing, reservation, order, car and feedback endpoints from one static JSON
 * tree, which reset loads from venues.json and the handlers read and change in place. reset must
 * run before any request, since data stays null until then; register finds image paths by scanning
 * the file itself, so it does not depend on data. Each endpoint that route installs runs under the
 * VenueApi class lock, the same lock reset and paidReservation take, so handlers never interleave
 * over the shared tree. A balance booking adds a reservation with the status "开始驾驶", and the drive
 * and video endpoints only answer when paidReservation finds that status.
 */
package stubs;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Stand-in for the backend's venues, banners, pricing, reservations, wallet, orders, the venue's
 * cars and feedback. Its state starts from the data file venues.json and lives in memory. A
 * wallet starts at nothing; booking from it needs the package's price, and the payment orders
 * made for Alipay and WeChat stay unpaid. Each image the data names is served as a plain picture.
 */
public class VenueApi {
    public static JSONObject data;

    public static synchronized void reset() throws Exception {
        data = new JSONObject(file());
    }

    static String file() throws Exception {
        try (InputStream in = VenueApi.class.getResourceAsStream("/venues.json")) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    public static void register() throws Exception {
        // Each image the data names (venues, banners, cars): a plain picture of its own colour.
        Matcher m = Pattern.compile("/app/img/[^\"]+").matcher(file());
        for (int n = 0; m.find(); n++) {
            BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = img.createGraphics();
            g.setColor(Color.getHSBColor(n * 0.618f, 0.6f, 0.9f));
            g.fillRect(0, 0, 64, 64);
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(img, "png", png);
            WebHost.route(m.group(), r -> png.toByteArray());
        }
        route("/index/indexlabe.php", r -> ok().put("data", data.getJSONObject("label")));
        route("/user/city/fetch_venues.php", VenueApi::venues);
        route("/app/venues/get_venues.php", r -> {
            JSONArray list = new JSONArray();
            for (JSONObject v : each(data.optJSONArray("venues"))) {
                if (String.valueOf(v.getInt("zone_id")).equals(r.get("zone_id"))) {
                    list.put(new JSONObject(v.toString()).put("queue_length", queue(v.getInt("id"))));
                }
            }
            return new JSONObject().put("code", 200).put("message", "ok").put("data", list);
        });
        route("/index/venun.php", r -> {
            JSONObject v = venue(r.get("venue_id"));
            JSONArray list = new JSONArray();
            for (int i = 0; v != null && i < v.getJSONArray("banners").length(); i++) {
                list.put(new JSONObject().put("image_url", v.getJSONArray("banners").getString(i)));
            }
            return ok().put("data", list);
        });
        route("/user/car/fetch_venue_cars.php", r -> {
            JSONObject v = venue(r.get("venue_id"));
            JSONArray list = new JSONArray();
            for (JSONObject c : each(data.optJSONArray("cars"))) {
                if (v != null && c.getInt("venue_id") == v.getInt("id")) {
                    JSONObject out = new JSONObject(c.toString());
                    out.remove("password");
                    out.remove("authCode");
                    list.put(out);
                }
            }
            return ok().put("venue_type", v == null ? 0 : v.getInt("venue_type")).put("data", list);
        });
        route("/user/pricing_options/fetch_pricing_options.php", r -> {
            JSONObject v = venue(r.get("bind_location_id"));
            if (v == null) {
                return fail(404, "场地不存在");
            }
            JSONArray list = new JSONArray();
            for (JSONObject p : each(data.optJSONArray("pricing"))) {
                if (p.getInt("BindLocation") == v.getInt("id")) {
                    list.put(p);
                }
            }
            return ok().put("data", new JSONObject().put("energy", v.getString("energy"))
                    .put("show_alipay", v.getInt("show_alipay")).put("show_wechat", v.getInt("show_wechat"))
                    .put("usage_based", list));
        });
        route("/user/Order/CheckReservation.php", r -> {
            String uid = uid(r);
            if (uid == null) {
                return fail(300, "请先登录");
            }
            JSONObject res = reservation(uid, r.get("reservation_location"));
            return res == null ? fail(404, "暂无预约").put("data", new JSONArray())
                    : ok().put("data", new JSONArray().put(res));
        });
        route("/user/Order/addReservation.php", VenueApi::addReservation);
        route("/pay/AlipayPackagePayment.php", r -> payOrder(r, "alipay"));
        route("/pay/PackagePayment.php", r -> payOrder(r, "wechat"));
        route("/user/car/drive_car.php", r -> {
            String uid = uid(r);
            JSONObject car = car(r.get("serial_number"));
            if (uid == null) {
                return fail(300, "请先登录");
            } else if (car == null) {
                return fail(404, "车辆不存在");
            } else if ("离线".equals(car.getString("status"))) {
                return fail(400, "车辆未上线");
            } else if (paidReservation(uid, car.getString("venue_id")) == null) {
                return fail(403, "请先预约并支付套餐");
            }
            return ok().put("data", new JSONObject().put("description", car.getString("description")));
        });
        route("/user/car/get_devices_video.php", r -> {
            String uid = uid(r);
            JSONObject car = car(r.get("serialNumber"));
            if (uid == null) {
                return fail(300, "请先登录");
            } else if (car == null || paidReservation(uid, car.getString("venue_id")) == null) {
                return fail(1, "未找到可驾驶的车辆");
            }
            JSONObject out = new JSONObject().put("code", 0).put("msg", "ok");
            for (String k : new String[]{"deviceType", "DevId", "series", "CtlServer", "authId", "authCode"}) {
                out.put(k, car.getString(k));
            }
            return out;
        });
        route("/user/car/ShareVehicleAuth.php", r -> {
            JSONObject car = car(r.get("serial_number"));
            if (uid(r) == null) {
                return fail(300, "请先登录");
            } else if (car == null || !"密码".equals(car.getString("ing_name"))) {
                return fail(404, "车辆不存在或无需密码");
            }
            return car.getString("password").equals(r.get("password")) ? ok() : fail(401, "密码错误");
        });
        route("/Feedback/get_user_reports.php", r -> {
            String uid = uid(r);
            if (uid == null) {
                return fail(300, "请先登录");
            }
            int page = Math.max(1, Integer.parseInt(r.get("page") == null ? "1" : r.get("page")));
            JSONArray list = new JSONArray();
            int n = 0;
            for (JSONObject f : each(data.optJSONArray("reports"))) {
                if (uid.equals(f.getString("uid")) && n++ >= (page - 1) * 10 && list.length() < 10) {
                    list.put(f);
                }
            }
            return ok().put("data", new JSONObject().put("page", page).put("list", list));
        });
    }

    static void route(String path, WebHost.Route h) {
        WebHost.route(path, r -> {
            synchronized (VenueApi.class) {
                return h.handle(r);
            }
        });
    }

    /** The user's paid reservation for the venue, or null. */
    public static synchronized JSONObject paidReservation(String uid, String venueId) {
        JSONObject res = reservation(uid, venueId);
        return res != null && "开始驾驶".equals(res.optString("status")) ? res : null;
    }

    static Object venues(WebHost.Request r) throws Exception {
        JSONArray list = new JSONArray();
        for (JSONObject v : each(data.optJSONArray("venues"))) {
            if (r.get("id") != null && !r.get("id").equals(String.valueOf(v.getInt("id")))) {
                continue;
            }
            int online = 0, driving = 0;
            for (JSONObject c : each(data.optJSONArray("cars"))) {
                if (c.getInt("venue_id") == v.getInt("id")) {
                    online += "离线".equals(c.getString("status")) ? 0 : 1;
                    driving += "null".equals(c.getString("driver")) ? 0 : 1;
                }
            }
            JSONObject out = new JSONObject(v.toString()).put("online_vehicles", String.valueOf(online))
                    .put("driving_vehicles", String.valueOf(driving)).put("queue_length", String.valueOf(queue(v.getInt("id"))));
            out.remove("banners");
            list.put(out);
        }
        JSONObject reply = ok().put("data", list);
        return r.get("id") == null ? reply : reply.put("queueCount", list.length() == 0 ? "0" : list.getJSONObject(0).getString("queue_length"));
    }

    static Object addReservation(WebHost.Request r) throws Exception {
        String uid = uid(r);
        String venueId = r.get("reservation_id");
        JSONObject pkg = pkg(r.get("shop_id"), venueId);
        if (uid == null) {
            return fail(300, "请先登录");
        } else if (pkg == null) {
            return fail(404, "套餐不存在");
        } else if (reservation(uid, venueId) != null) {
            return fail(409, "您在该场地已有预约");
        }
        double balance = data.getJSONObject("wallets").optDouble(uid, 0);
        if (balance < pkg.getDouble("price")) {
            return fail(402, "余额不足，请先充值");
        }
        data.getJSONObject("wallets").put(uid, balance - pkg.getDouble("price"));
        JSONObject order = order(uid, venueId, pkg, "balance").put("status", "已支付");
        data.getJSONArray("reservations").put(new JSONObject().put("id", data.getJSONArray("reservations").length() + 1)
                .put("uid", uid).put("venue_id", venueId).put("shop_id", pkg.getInt("ID")).put("title", pkg.getString("Title"))
                .put("minutes", pkg.getInt("Minutes")).put("order_number", order.getString("order_number"))
                .put("order_status", "预约成功").put("status", "开始驾驶").put("create_time", order.getString("create_time")));
        return ok().put("msg", "预约成功");
    }

    /** A payment order for Alipay or WeChat: made unpaid; only the payment's notice would pay it. */
    static Object payOrder(WebHost.Request r, String method) throws Exception {
        String uid = uid(r);
        JSONObject pkg = pkg(r.get("shop_id"), r.get("device_id"));
        if (uid == null) {
            return fail(300, "请先登录");
        } else if (pkg == null) {
            return fail(404, "套餐不存在");
        }
        JSONObject order = order(uid, r.get("device_id"), pkg, method).put("status", "未支付");
        String no = order.getString("order_number");
        if (method.equals("alipay")) {
            return ok().put("order_info", "app_id=2021000000000000&method=alipay.trade.app.pay&out_trade_no=" + no
                    + "&total_amount=" + order.getDouble("amount") + "&subject=" + pkg.getString("Title"));
        }
        return ok().put("app_pay_params", new JSONObject().put("appid", "wx0000000000000000").put("partnerid", "1900000000")
                .put("prepayid", "wx" + no).put("package", "Sign=WXPay").put("noncestr", no)
                .put("timestamp", String.valueOf(System.currentTimeMillis() / 1000)).put("sign", "unsigned"));
    }

    static JSONObject order(String uid, String venueId, JSONObject pkg, String method) throws Exception {
        JSONArray orders = data.getJSONArray("orders");
        JSONObject o = new JSONObject().put("order_number", String.format("VO%06d", orders.length() + 1)).put("uid", uid)
                .put("venue_id", venueId).put("shop_id", pkg.getInt("ID")).put("amount", pkg.getDouble("price"))
                .put("method", method).put("create_time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        orders.put(o);
        return o;
    }

    /** The user's current reservation for the venue; a finished one has the status "已完成". */
    static JSONObject reservation(String uid, String venueId) {
        for (JSONObject res : each(data.optJSONArray("reservations"))) {
            if (res.optString("uid").equals(uid) && res.optString("venue_id").equals(venueId) && !"已完成".equals(res.optString("status"))) {
                return res;
            }
        }
        return null;
    }

    static int queue(int venueId) {
        int n = 0;
        for (JSONObject res : each(data.optJSONArray("reservations"))) {
            n += res.optString("venue_id").equals(String.valueOf(venueId)) && !"已完成".equals(res.optString("status")) ? 1 : 0;
        }
        return n;
    }

    static JSONObject venue(String id) {
        return find("venues", "id", id);
    }

    static JSONObject car(String serial) {
        return find("cars", "serial_number", serial);
    }

    static JSONObject pkg(String id, String venueId) {
        JSONObject p = find("pricing", "ID", id);
        return p != null && String.valueOf(p.optInt("BindLocation")).equals(venueId) ? p : null;
    }

    static JSONObject find(String list, String key, String value) {
        for (JSONObject o : each(data.optJSONArray(list))) {
            if (o.optString(key).equals(value)) {
                return o;
            }
        }
        return null;
    }

    static Iterable<JSONObject> each(JSONArray a) {
        java.util.List<JSONObject> out = new java.util.ArrayList<>();
        for (int i = 0; i < a.length(); i++) {
            out.add(a.optJSONObject(i));
        }
        return out;
    }

    /** The request's user (AccountApi's account of its token). */
    static String uid(WebHost.Request r) {
        JSONObject u = AccountApi.user(r);
        return u == null ? null : u.optString("uid");
    }

    static JSONObject ok() throws Exception {
        return new JSONObject().put("code", 200).put("msg", "ok");
    }

    static JSONObject fail(int code, String msg) throws Exception {
        return new JSONObject().put("code", code).put("msg", msg);
    }
}
