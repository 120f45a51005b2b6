/*
 * Callback contract passed to MiniNet2.Jni_CreateClient; connection events carry a long connection
 * id and a client id string.
 */
package com.ixretro.sdk.base;

public interface IClient {
	
	void OnConneced(long conid,String sClientId);
	void OnIncoming(long conid,String sClientId);
	void OnDiscon(long conid,String sClientId);
	
	void OnNetData(long conid,String jsonCmd);
	void OnBroadData(String srcDevId,String jsonCmd);
	void OnReqTimeOut(int timerId,String sReqId,String sClientDevId);
	void OnConnectFail(String sClientDevId);
	void SetObjectId(long objid);
	
}
