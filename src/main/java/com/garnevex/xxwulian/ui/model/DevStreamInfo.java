/*
 * Pairs a device id with its stream-info text; both start empty, not null.
 */
package com.garnevex.xxwulian.ui.model;

public class DevStreamInfo  {
	public DevStreamInfo(){
		mstrDevId = new String();
		mstrDevStremInfo  = new String();
	}
	public String  mstrDevId ;
	public String  mstrDevStremInfo; //数据流信息
}
