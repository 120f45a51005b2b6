package stubs;

/** Stand-in for the backend's accounts: login by password or SMS code, tokens, profile, sign-in codes, the user's devices. */
public class AccountApi {
    public static void reset() throws Exception {
    }

    public static void register() {
    }

    /** The account that the request's token belongs to, or null. */
    public static org.json.JSONObject user(WebHost.Request r) {
        return null;
    }
}
