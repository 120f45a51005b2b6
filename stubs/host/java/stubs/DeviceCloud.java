package stubs;

import org.json.JSONObject;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the device cloud (ApiUrl's servers and DevHttp's): device accounts, bindings,
 * alarms and files. Its state starts from the data file devicecloud.json and lives in memory.
 */
public class DeviceCloud {
    public static JSONObject data;

    public static synchronized void reset() throws Exception {
        try (InputStream in = DeviceCloud.class.getResourceAsStream("/devicecloud.json")) {
            data = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    public static void register() {
    }
}
