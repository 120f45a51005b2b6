package stubs;

/** Stand-in for the backend's venues, banners, pricing, reservations, wallet, orders, the venue's cars and feedback. */
public class VenueApi {
    public static void reset() throws Exception {
    }

    public static void register() {
    }

    /** The user's paid reservation for the venue, or null. */
    public static org.json.JSONObject paidReservation(String uid, String venueId) {
        return null;
    }
}
