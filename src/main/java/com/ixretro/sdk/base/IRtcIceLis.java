/*
 * Listener type that Jni_RtcOpenAV and Jni_OpenDevRtcVideo accept, getting frames as three byte
 * arrays with lengths.
 */
package com.ixretro.sdk.base;

public interface IRtcIceLis {
	void OnFrameData(String devId,int nFrmType,int x,int y,byte[] ybuf,int yLen,byte[] ubuf,int uLen,byte[] vbuf,int vLen);
	int OnPreDeFrame(String devId,int nFrmType,byte[] buf,int nLen,int nOutLen);
	void OnIceStatus(String devId,int nState);//状态变化
}
