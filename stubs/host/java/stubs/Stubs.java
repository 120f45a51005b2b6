package stubs;

/** Starts every stand-in once per JVM and gives each its first state again on reset(). */
public class Stubs {
    static boolean started;

    public static synchronized void startAll() throws Exception {
        if (!started) {
            WebHost.start();
            Backend.register();
            DeviceCloud.register();
            AccountApi.register();
            VenueApi.register();
            VehicleApi.register();
            Devices.register();
            DeviceMedia.register();
            started = true;
        }
        reset();
    }

    public static void reset() throws Exception {
        Backend.reset();
        DeviceCloud.reset();
        AccountApi.reset();
        VenueApi.reset();
        VehicleApi.reset();
        Devices.reset();
        DeviceMedia.reset();
    }
}
