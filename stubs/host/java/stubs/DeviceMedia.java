package stubs;

/** Stand-in for the cameras' media behind MiniNet2 (used by ShadowMiniNet2) and the device cloud's media side: the message server and alarms, SD cards, downloads, the player, RTC video, sound and MP4 files. */
public class DeviceMedia {
    public static void reset() throws Exception {
    }

    public static void register() {
    }
}
