/*
 * Plain holder for one car row, built by MyShareFragment from fetch_venue_cars.php. The
 * constructor sets every field, and the fields are only read afterwards. Most getters are named
 * after the JSON field, without a get prefix.
 */
package com.garnevex.xxwulian.ui.mycar;

/**
 * One car of a venue, as shown by ShareAdapter. Every field is the server's display string;
 * driver is the text "null" when nobody drives the car.
 */
public class Share {
    private String serialNumber;
    private String name;
    private String imageUrl;
    private String status;
    /**
     * battery_level and voltage are kept as the server's text, so any arithmetic on them needs
     * parsing first.
     */
    private String battery_level;
    private String voltage;
    private String vehicle_status;
    private String ing_name;
    /**
     * Empty when the server sends no share_name. vip also defaults to empty.
     */
    private String share_name;
    /**
     * Compare with the string "null", not with Java null, because MyShareFragment stores "null"
     * when the field is absent.
     */
    private String driver;
    private String vip;

    public Share(String serialNumber, String name, String imageUrl, String status, String battery_level, String voltage,
                 String vehicle_status, String ing_name, String share_name, String driver, String vip) {
        this.serialNumber = serialNumber;
        this.name = name;
        this.imageUrl = imageUrl;
        this.status = status;
        this.battery_level = battery_level;
        this.voltage = voltage;
        this.vehicle_status = vehicle_status;
        this.ing_name = ing_name;
        this.share_name = share_name;
        this.driver = driver;
        this.vip = vip;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public String getName() {
        return name;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String status() {
        return status;
    }

    public String battery_level() {
        return battery_level;
    }

    public String voltage() {
        return voltage;
    }

    public String vehicle_status() {
        return vehicle_status;
    }

    public String ing_name() {
        return ing_name;
    }

    public String share_name() {
        return share_name;
    }

    public String driver() {
        return driver;
    }

    public String getvip() {
        return vip;
    }
}
