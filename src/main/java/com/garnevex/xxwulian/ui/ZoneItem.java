/*
 * Holds one zone as parsed by Gson, whose @SerializedName annotations map the snake_case JSON keys
 * onto the camelCase fields. Keys missing from the JSON leave numbers at 0 and strings null. Gson
 * sets the fields directly without going through the setters, and toString prints every field for
 * logging.
 */
package com.garnevex.xxwulian.ui;

import com.google.gson.annotations.SerializedName;

public class ZoneItem {

    @SerializedName("zone_id")
    private int zoneId;

    @SerializedName("partition_name")
    private String partitionName;

    @SerializedName("vehicle_count")
    private int vehicleCount;

    @SerializedName("zone_image")
    private String zoneImage;

    @SerializedName("sort_order")
    private int sortOrder;

    // Getters and Setters
    public int getZoneId() {
        return zoneId;
    }

    public void setZoneId(int zoneId) {
        this.zoneId = zoneId;
    }

    public String getPartitionName() {
        return partitionName;
    }

    public void setPartitionName(String partitionName) {
        this.partitionName = partitionName;
    }

    public int getVehicleCount() {
        return vehicleCount;
    }

    public void setVehicleCount(int vehicleCount) {
        this.vehicleCount = vehicleCount;
    }

    public String getZoneImage() {
        return zoneImage;
    }

    public void setZoneImage(String zoneImage) {
        this.zoneImage = zoneImage;
    }

    public int getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
    }

    /**
     * Strings are wrapped in single quotes, so a null field prints as 'null'.
     */
    @Override
    public String toString() {
        return "ZoneItem{" +
                "zoneId=" + zoneId +
                ", partitionName='" + partitionName + '\'' +
                ", vehicleCount=" + vehicleCount +
                ", zoneImage='" + zoneImage + '\'' +
                ", sortOrder=" + sortOrder +
                '}';
    }
}
