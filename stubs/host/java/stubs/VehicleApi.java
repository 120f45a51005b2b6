package stubs;

/** Stand-in for the backend's vehicle endpoints, the vehicle on the control socket, the signalling server and its WebRTC camera, the MQTT broker for race laps. */
public class VehicleApi {
    public static void reset() throws Exception {
    }

    public static void register() {
    }
}
