/*
 * Checks the digest logins, registration, password changes and device listing that register()
 * binds on WebHost against the users and devices arrays that reset() loads, so reset() must run
 * before any request. postLogin hands out a user's AuthId and AuthCode. userByAuth() then matches
 * that pair for GetUserDevs and, through AccountApi, for get_devices.php. devicesOf() picks
 * devices by their owner uid.
 */
package stubs;

import com.garnevex.http.HttpOp;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

/**
 * Stand-in for the device cloud (ApiUrl's servers and DevHttp's): device accounts, bindings,
 * alarms and files. Its state starts from the data file devicecloud.json and lives in memory.
 * A user's "Pass" is the MD5 of the password (the digests are made from it).
 */
public class DeviceCloud {
    public static JSONObject data;

    public static synchronized void reset() throws Exception {
        try (InputStream in = DeviceCloud.class.getResourceAsStream("/devicecloud.json")) {
            data = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    public static void register() {
        // 摘要 = MD5(MD5("/user/postlogin:"+Other) + ":" + MD5(Name+":"+Realm) + ":" + MD5(密码))
        WebHost.route("/user/postLogin", r -> {
            synchronized (DeviceCloud.class) {
                JSONObject u = user(r.get("Name"));
                if (u == null || !HttpOp.Md5(HttpOp.Md5("/user/postlogin:" + r.get("Other")) + ":"
                        + HttpOp.Md5(r.get("Name") + ":" + r.get("Realm")) + ":" + u.getString("Pass")).equals(r.get("Result"))) {
                    return new JSONObject().put("status", 401).put("msg", "用户名或密码错误");
                }
                return new JSONObject().put("status", 200).put("uid", u.getInt("uid"))
                        .put("AuthInfo", new JSONObject().put("ID", String.valueOf(u.get("AuthId"))).put("AuthCode", u.getString("AuthCode")));
            }
        });
        WebHost.route("/user/OnReg", r -> {
            synchronized (DeviceCloud.class) {
                String acc = r.get("acc");
                if (acc == null || acc.isEmpty() || r.get("pwd") == null || r.get("pwd").isEmpty()) {
                    return new WebHost.Reply(400, new JSONObject().put("code", 400));
                }
                if (user(acc) != null) {
                    return new WebHost.Reply(201, new JSONObject().put("code", 201).put("msg", "用户已存在"));
                }
                JSONArray users = data.getJSONArray("users");
                int uid = 1001, authId = 5001;
                for (int i = 0; i < users.length(); i++) {
                    uid = Math.max(uid, users.getJSONObject(i).getInt("uid") + 1);
                    authId = Math.max(authId, users.getJSONObject(i).getInt("AuthId") + 1);
                }
                users.put(new JSONObject().put("Name", acc).put("Pass", HttpOp.Md5(r.get("pwd"))).put("uname", r.get("uname"))
                        .put("uid", uid).put("AuthId", authId).put("AuthCode", String.format("%04d", new SecureRandom().nextInt(10000))));
                return new JSONObject().put("code", 200);
            }
        });
        // 摘要 = MD5(MD5("/user/updatePass:"+Rand) + ":" + MD5(Realm) + ":" + MD5(旧密码))，NewPass = MD5(新密码)
        WebHost.route("/user/updatePass", r -> {
            synchronized (DeviceCloud.class) {
                JSONObject u = user(r.get("Name"));
                if (u == null || r.get("NewPass") == null || !HttpOp.Md5(HttpOp.Md5("/user/updatePass:" + r.get("Rand")) + ":"
                        + HttpOp.Md5(r.get("Realm")) + ":" + u.getString("Pass")).equals(r.get("Result"))) {
                    return new JSONObject().put("code", 401).put("msg", "旧密码错误");
                }
                u.put("Pass", r.get("NewPass"));
                return new JSONObject().put("code", 200);
            }
        });
        WebHost.route("/Iot/Dev/GetUserDevs", r -> {
            JSONObject u = userByAuth(r.get("AuthId"), r.get("AuthCode"));
            return u == null ? new JSONObject().put("code", 401).put("msg", "授权无效")
                    : new JSONObject().put("code", 200).put("list", devicesOf(u.getInt("uid")));
        });
    }

    static JSONObject user(String name) {
        JSONArray users = data.optJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            if (users.optJSONObject(i).optString("Name").equals(name)) {
                return users.optJSONObject(i);
            }
        }
        return null;
    }

    /** The user whose AuthId and AuthCode these are, or null. */
    public static synchronized JSONObject userByAuth(String authId, String authCode) {
        JSONArray users = data.optJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            JSONObject u = users.optJSONObject(i);
            if (u.optString("AuthId").equals(authId) && u.optString("AuthCode").equals(authCode)) {
                return u;
            }
        }
        return null;
    }

    /** The devices the user owns. */
    public static synchronized JSONArray devicesOf(int uid) {
        JSONArray devs = data.optJSONArray("devices"), out = new JSONArray();
        for (int i = 0; i < devs.length(); i++) {
            if (devs.optJSONObject(i).optInt("owner") == uid) {
                out.put(devs.optJSONObject(i));
            }
        }
        return out;
    }
}
