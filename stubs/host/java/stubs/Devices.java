package stubs;

/** Stand-in for the cameras and their network behind MiniNet2 (used by ShadowMiniNet2): connections, each device's settings, LAN search, pictures, and the device cloud's bind and unbind. */
public class Devices {
    public static void reset() throws Exception {
    }

    public static void register() {
    }
}
