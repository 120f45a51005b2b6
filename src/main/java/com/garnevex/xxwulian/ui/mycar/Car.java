/*
 * Holds one vehicle's details as strings, all set once by the constructor and never changed, since
 * there are no setters. Each getter returns its field as stored except getSerialNumber, which
 * returns display text instead of the raw value.
 */
package com.garnevex.xxwulian.ui.mycar;

public class Car {
    private String serialNumber;
    private String name;
    private String imageUrl;
    private String status;
    private String battery_level;
    private String voltage;
    private String vehicle_status;
    private String sharing_status;

    public Car(String serialNumber, String name, String imageUrl, String status, String battery_level,String voltage,
               String vehicle_status, String sharing_status){
        this.serialNumber = serialNumber;
        this.name = name;
        this.imageUrl = imageUrl;
        this.status = status;
        this.battery_level = battery_level;
        this.voltage = voltage;
        this.vehicle_status = vehicle_status;
        this.sharing_status = sharing_status;
    }

    /**
     * Prefixes a fixed label and colon, so serial "A1" returns "序列号:A1". Callers that need the
     * bare serial cannot get it from this class.
     */
    public String getSerialNumber() {
        return "序列号:"+serialNumber;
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

    public String vehicle_status(){
        return vehicle_status;
    }

    public String sharing_status(){
        return sharing_status;
    }
}
