package com.ixretro.sdk.base;

/**
 * Callback sink passed to Jni_IniClientBigTranMgr for big file transfers.
 */
public interface IBigTranOver {

	void OnBigFileOver(long lReqId, long ncon, String strDevId, String strFilePath, String strName);
	void SetBigObjectId(long lObjectId);

}
