/*
 * Immutable value holding the parts of a pricing package that the package grid shows, plus the id
 * that PackagesAdapter reports for the selected card.
 */
package com.garnevex.xxwulian.ui.mycar;

/**
 * One pricing package of a venue, from fetch_pricing_options.php usage_based.
 */
public class PackageOption {
    private int id;
    private String title;
    /**
     * A whole number of minutes, which PackagesAdapter formats through the package_minutes string.
     */
    private int minutes;
    private String battery;
    private String notes;

    public PackageOption(int ID, String Title, int Minutes, String Battery, String Notes, int BindLocation,
                         String PricingType, String energy) {
        this.id = ID;
        this.title = Title;
        this.minutes = Minutes;
        this.battery = Battery;
        this.notes = Notes;
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public int getMinutes() {
        return minutes;
    }

    public String getBattery() {
        return battery;
    }

    public String getNotes() {
        return notes;
    }
}
