/*
 * Plain public-field holder for one alarm record: type, index, time, value and device.
 */
package com.garnevex.xxwulian.ui.model;

public class AlarmMsg {
    public int AlarmId;
    public int AlarmIndex;
    public int AlarmType;
    public int OccurUnix;
    public String OccurTime;
    public int Id;
    public String Value;
    public int Handle;
    public String DevId;
}
