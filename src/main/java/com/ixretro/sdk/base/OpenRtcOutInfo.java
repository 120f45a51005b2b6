/*
 * Mutable holder of two int ports, a port count, two long values, an int flag and an IP string,
 * all zero or empty when constructed.
 */
package com.ixretro.sdk.base;

public class OpenRtcOutInfo
{
    public int mnPort1_;
    public int mnPort2_;
    public int mnPortCount_;
    public long mnVideoSsrc1_;
    public long mnAudioSsrcIn_;
    public int  mnFlag_;
    public String  mstrIp_;//ip address
	
	public OpenRtcOutInfo(){
		mnPort1_  =  0;
		mnPort2_  =  0;
		mnPortCount_=0;
		mnVideoSsrc1_=0;
	    mnAudioSsrcIn_=0;
		mnFlag_=0;
		// Uses an empty string rather than null, so a reader can use mstrIp_ before anything sets
		// it.
		mstrIp_ = new String();
	}
}
