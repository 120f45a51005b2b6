package stubs;

import org.json.JSONObject;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the app's own backend (the relative .php endpoints that ApiService calls). Its
 * state starts from the data file backend.json and lives in memory; reset() starts it again.
 */
public class Backend {
    public static JSONObject data;

    public static synchronized void reset() throws Exception {
        try (InputStream in = Backend.class.getResourceAsStream("/backend.json")) {
            data = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    public static void register() {
        WebHost.route("/index/getGlobalConfig.php", r -> new JSONObject()
                .put("code", 200)
                .put("data", encrypt(data.getJSONObject("config").toString(), "YOUR_AES_KEY")));
    }

    /** The counterpart of the app's AESCipher.decrypt: SHA-256 of the key, AES/CBC, IV first. */
    static String encrypt(String text, String key) throws Exception {
        byte[] iv = new byte[16];
        new SecureRandom().nextBytes(iv);
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(MessageDigest.getInstance("SHA-256")
                .digest(key.getBytes(StandardCharsets.UTF_8)), "AES"), new IvParameterSpec(iv));
        byte[] enc = c.doFinal(text.getBytes(StandardCharsets.UTF_8));
        byte[] all = new byte[16 + enc.length];
        System.arraycopy(iv, 0, all, 0, 16);
        System.arraycopy(enc, 0, all, 16, enc.length);
        return Base64.getEncoder().encodeToString(all);
    }
}
