/*
 * Holds one venue as parsed from the server. The text fields are stored as given. The vehicle and
 * queue counts arrive as text and the constructor turns them into ints, so every getter is a plain
 * read.
 */
package com.garnevex.xxwulian.ui.myset;

public class Site {
    private int id;
    private String imageUrl;
    private String venueName;
    private String venueDescription;
    private int onlineVehicles;
    private int drivingVehicles;
    private String venueTags;
    private int queueLength;
    private String status;

    public Site(int id, String imageUrl, String venueName, String venueDescription, String onlineVehicles, String drivingVehicles, String venueTags, String queueLength, String status) {
        this.id = id;
        this.imageUrl = imageUrl;
        this.venueName = venueName;
        this.venueDescription = venueDescription;
        // parseInt accepts only base-10 whole numbers with an optional sign. "12" gives 12, while
        // "3.5" or "abc" throws NumberFormatException and no Site is built.
        this.onlineVehicles = Integer.parseInt(onlineVehicles);
        this.drivingVehicles = Integer.parseInt(drivingVehicles);
        this.venueTags = venueTags;
        this.queueLength = Integer.parseInt(queueLength);
        this.status = status;
    }

    // Getter方法
    public int getId() { return id; }
    public String getImageUrl() { return imageUrl; }
    public String getVenueName() { return venueName; }
    public String getVenueDescription() { return venueDescription; }
    public int getOnlineVehicles() { return onlineVehicles; }
    public int getDrivingVehicles() { return drivingVehicles; }
    public String getVenueTags() { return venueTags; }
    public int getQueueLength() { return queueLength; }
    public String getStatus() { return status; }
}
