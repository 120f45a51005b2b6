/*
 * Answers the routes that register() binds on WebHost from state that reset() rebuilds: the
 * accounts read from the resource, a token-to-phone map that login() fills, and a phone-to-code
 * map that a sent code fills and its use empties. reset() has to run before any route or
 * tokenFor(), since accounts starts null. get_devices.php is checked against DeviceCloud's AuthID
 * and AuthCode, not against a token.
 */
package stubs;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the backend's accounts: login by password or SMS code, tokens, profile, sign-in
 * codes, the user's devices. Accounts start from the data file accounts.json; an SMS code is
 * "delivered" by printing it to standard output, as a gateway stand-in would.
 */
public class AccountApi {
    static JSONArray accounts;
    static final Map<String, String> tokens = new HashMap<>();
    static final Map<String, String> codes = new HashMap<>();

    public static synchronized void reset() throws Exception {
        try (InputStream in = AccountApi.class.getResourceAsStream("/accounts.json")) {
            accounts = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONArray("accounts");
        }
        tokens.clear();
        codes.clear();
    }

    public static void register() {
        WebHost.route("/user/login/password_login.php", r -> {
            synchronized (AccountApi.class) {
                JSONObject a = find(r.get("phone_number"));
                if (a == null || a.optString("password").isEmpty() || !a.optString("password").equals(r.get("password"))) {
                    return fail("手机号或密码错误");
                }
                return ok("登录成功").put("token", login(a));
            }
        });
        WebHost.route("/code/send-verification-code.php", r -> {
            synchronized (AccountApi.class) {
                String phone = r.get("phoneNumber");
                if (phone == null || !phone.matches("1\\d{10}")) {
                    return fail("手机号格式错误");
                }
                String code = String.format("%06d", new SecureRandom().nextInt(1000000));
                codes.put(phone, code);
                System.out.println("[SMS] " + phone + " 验证码: " + code);
                return ok("验证码已发送");
            }
        });
        WebHost.route("/user/login/login.php", r -> {
            synchronized (AccountApi.class) {
                JSONObject a = byCode(r);
                return a == null ? fail("验证码错误") : ok("登录成功").put("token", login(a));
            }
        });
        WebHost.route("/user/login/bind_mobile.php", r -> {
            synchronized (AccountApi.class) {
                JSONObject a = byCode(r);
                if (a == null) {
                    return fail("验证码错误");
                }
                a.put(r.get("type") + "_user", r.get("userInfo"));
                return ok("绑定成功").put("token", login(a));
            }
        });
        WebHost.route("/user/login/verifyToken.php", r -> {
            JSONObject a = user(r);
            if (a == null) {
                return fail("登录已失效，请重新登录");
            }
            JSONObject data = new JSONObject();
            for (String k : new String[]{"uid", "phone_number", "wallet", "nickname", "vip_name", "headimgurl"}) {
                data.put(k, a.get(k));
            }
            return ok("").put("data", data);
        });
        // 没有快手的应用密钥，无法用授权码换取用户
        WebHost.route("/user/login/ks_login.php", r -> fail("快手授权码无效").put("code", 400));
        WebHost.route("/user/car/get_devices.php", r -> {
            JSONObject u = DeviceCloud.userByAuth(r.get("AuthID"), r.get("AuthCode"));
            return u == null ? new JSONObject().put("code", 1).put("message", "授权无效")
                    : new JSONObject().put("code", 0).put("data", DeviceCloud.devicesOf(u.getInt("uid")));
        });
    }

    /** The account that the request's token belongs to, or null. */
    public static synchronized JSONObject user(WebHost.Request r) {
        return r.token == null ? null : find(tokens.get(r.token));
    }

    /** A login token for the account uid, as the login endpoints issue one (tests begin behind the login). */
    public static synchronized String tokenFor(String uid) throws Exception {
        for (int i = 0; i < accounts.length(); i++) {
            if (String.valueOf(accounts.getJSONObject(i).getInt("uid")).equals(uid)) {
                return login(accounts.getJSONObject(i));
            }
        }
        return null;
    }

    static JSONObject find(String phone) {
        for (int i = 0; i < accounts.length(); i++) {
            if (accounts.optJSONObject(i).optString("phone_number").equals(phone)) {
                return accounts.optJSONObject(i);
            }
        }
        return null;
    }

    /** The account of the phone whose SMS code is given (used once), made if new; null for a wrong code. */
    static JSONObject byCode(WebHost.Request r) throws Exception {
        String phone = r.get("phoneNumber");
        String code = codes.get(phone);
        if (code == null || !code.equals(r.get("verificationCode"))) {
            return null;
        }
        codes.remove(phone);
        JSONObject a = find(phone);
        if (a == null) {
            // A new account's uid is the account count plus one, so with three accounts it gets 4.
            a = new JSONObject().put("uid", accounts.length() + 1).put("phone_number", phone).put("password", "")
                    .put("wallet", "0.00").put("nickname", "用户" + phone.substring(7)).put("vip_name", "普通会员").put("headimgurl", "");
            accounts.put(a);
        }
        return a;
    }

    static String login(JSONObject a) throws Exception {
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, a.getString("phone_number"));
        return token;
    }

    static JSONObject ok(String message) throws Exception {
        return new JSONObject().put("success", true).put("message", message);
    }

    static JSONObject fail(String message) throws Exception {
        return new JSONObject().put("success", false).put("message", message);
    }
}
