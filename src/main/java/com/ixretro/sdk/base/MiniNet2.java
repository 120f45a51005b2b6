/*
 * Declares the Java side of a native API and loads its three libraries when the class is first
 * initialized. Every Jni_ method is a native instance method with no Java body, so callers need a
 * MiniNet2 object. The method names, parameter types and package must stay as the loaded libraries
 * expect, or calls fail with UnsatisfiedLinkError. The callback objects (IClient, IBigTranOver,
 * IRtcIceLis, IPlayerCall) and MediaInfo reach native code only as arguments to these calls.
 * getUint32 is the only method with a Java body.
 */
package com.ixretro.sdk.base;

public class MiniNet2
{
	/**
	 * Runs once, at class initialization, loading MiniComm, RtcApi and MiniNet2 in that order. If
	 * any of them cannot be found, loadLibrary throws UnsatisfiedLinkError and the class cannot be
	 * used.
	 */
	static
    {
	  System.loadLibrary("MiniComm");
	  System.loadLibrary("RtcApi");
      System.loadLibrary("MiniNet2");      
    }

	public  native int Jni_CreateClient(IClient sc,int nCliType);
    public  native void Jni_FreeClient();
	
    public  native int  Jni_ConnectTurnOrDev(String sDevId,int bEnConnectTurn);
    public  native long Jni_IsConnectTurnOrDev(String sDevId);
    public  native long Jni_DisconTurnOrDev(long connid);//断开网络连接
    public  native void Jni_SetConnidIsLocal(long connid,int bIsLocal);
      
    public  native long Jni_GetTickCount();
    public  native int  Jni_SetAuthInfo(int nAuthStep,String sAuthData);
    
    /**
     * There is no offset or length parameter, so the only size native code can learn is the
     * array's length; size the array to the payload.
     */
    public  native long Jni_Net_SendData(long connid,byte[] pData);
    public  native long Jni_Net_ConnectSyn(String sServerRoomAdd,int bIpv6);
    public  native long Jni_Net_GetReqId();//生成请求ID

    public  native void Jni_ClientBigTimeOutCheck();
    public  native int  Jni_ClientBigReqPut(long connid,String sReqId,String sContent);
    public  native int  Jni_ClientBigOnMsg(long connid,String sContent);
    public  native void Jni_ClientBigCancelReq(long connid,String sReqId,long ownerClientId);
    public  native void Jni_IniClientBigTranMgr(IBigTranOver oSink);

    public  native long Jni_Dev_DownFile(long connid, String oPathfn, String oRemoteFn, long uFileOffset );
    public  native long Jni_Dev_CancelReq( long connid, String oReqId, long ownerClientId );//取消当前请求
    public  native long Jni_Dev_GetDevInfo( long connid, String oDevId );
    public  native long Jni_Dev_SetCommInfo( long connid, String oDevId, String oJsonStr );
    public  native long Jni_Dev_ActiveCmd(long connid, String oDevId, int nCmdType, int nValue );//主动执行命令
    public  native int  Jni_Dev_SendAck( long connid, long uHeadLabel, int nCmdType, int nErrCode );//主动回应输入
    public  native int  Jni_Dev_SendAck2( long connid, String oDevId, int nCmdType, int nErrCode );//主动回应输入
    
    public  native String  Jni_RtcGetCandisInfo( String sDevId);
    public  native int     Jni_RtcAddCandisInfo( String sDevId, String sCandisInfo);
    public  native String  Jni_RtcGetAnserSdp( String sDevId);
    public  native int     Jni_RtcSetAnswerRtcSdp( String sAnswerSdp, String sDevId);
    public  native int     Jni_RtcOpenAV( String sDevId, IRtcIceLis oIRtcIceLis);
    public  native int     Jni_RtcSetPauseSendAudio(String sDevId, int bNotSendAudio);
    public  native int     Jni_RtcSetPauseRecAudio(String sDevId, int bPausePlayAudio);
    public  native void    Jni_SetRtcTurnUrl( String sIp, String sUserName, String sPassword );
    
    public  native long    Jni_Dev_GetCapturePic(long connid, String sDevId);
    
    public  native long    Jni_GetDevVideoSSrc1(String sDevId);    
    public  native long    Jni_GetDevAudioSSrcIn(String sDevId);
    
    public  native int     Jni_OpenDevRtcVideo(long connid,String sDevId,int nChn, String strAudioPT8records,IRtcIceLis iLis);
    public  native int     Jni_CloseDevRtcAV(String sDevId);
    public  native int     Jni_GetRtcRecSpeed(String sDevId);
    
    
    public native int      Jni_RtcVideoChnLoadAudio(long connid,String sDevId, String sGsmBuff,int nFrame,int nGsmLen);
    public native int      Jni_RtcSendAudioToDevByVideoChn(long connid,String sDevId, String sGsmBuff,int nGsmLen );
    
    /**
     * Frame and sample data are passed as byte arrays, with lengths and counts given as separate
     * ints that are independent of the array sizes.
     */
    public native int   Jni_PutRtcVideoStream(int nVType,int Yyy,int Uuu,int Vvv,byte[] pY,int ylen);
    public native int   Jni_RecordedDataIsAvailable(byte[] audioSamples, int nSamples,int nBytesPerSample,int nChannels,int nSamplesPerSecond,int totalDelayMS,int clockDrift,int currentMicLevel);
    public native  int    Jni_PutVideoStreamForMp4Obj(int nMp4Obj,int nType,int yuv_bytes,byte[] pData,int nLen,long prm_u32GroupPts,int bBeIKeyFrame);
    public native  int    Jni_SetEnbleLowDelay(int bLowDelay);    
    public native  int    Jni_GetEnbleLowDelay();
    
    public  native String  Jni_GetOfferRtcSdp(String sDevId);
    public  native int     Jni_SetOfferRtcSdp(String sDevId, String sOfferSdp);
	public  native int     Jni_RtcPreDeFrameCallEnable(String sDevId,int bEnable);
	
    public  native int  Jni_GetDevAudioEnType( String sDevId );
	public  native void  Jni_SearchMiniDev();//自动侦适提示广播
	public  native void  Jni_ReiniCommuni();
	
    public native int  Jni_CreateSavefMp4Obj(String sSaveFn);//创建录像对象
    public native void Jni_DeletefMp4Obj(int nObjSavePtr);

	/**
	 * Keeps only the low 32 bits and reads them as unsigned: -1L becomes 4294967295, and
	 * 0x100000005L becomes 5.
	 */
	public static long getUint32(long value) {
		  return value & 0xFFFFFFFFL;
	}
	
	
	public native  void         Jni_Player_Ini();
    public native  int          Jni_Player_CreatePlayer(IPlayerCall iPlaCall);
    public native  int          Jni_Player_OpenMedia(int nPrmPalyerObj,String sMediaPath,String sJsonParam );
    public native  int          Jni_Player_GetPlayerState(int nPrmPalyerObj);
    public native  int          Jni_Player_CheckReConnect(int nPrmPalyerObj);
    public native  void         Jni_Player_CloseMedia(int nPrmPalyerObj);
    public native  void         Jni_Player_SetStorePath(String sPicStoreP);
    public native  void         Jni_Player_DelPlayer(int nPrmPalyerObj);
    public native  void         Jni_Player_Seek(int nPrmPalyerObj,int nmSeekPos);
	public native  void         Jni_Player_Pause(int nPrmPalyerObj,int nPauseFlag);
	public native  void         Jni_Player_ForceFlushQue(int nPrmPalyerObj);
	public native  int          Jni_Player_IsReady(int nPrmPalyerObj);
	public native  int          Jni_I420ToRgb24( byte[] pYY1, int nYStep, byte[] pUU2, int nUStep, byte[] pVVr, int nVStep, byte[] pRgb85y, int nRgbStep, int nWidth, int nHeight );
	
	/**
	 * pToBuf is an array the caller supplies; Java passes a reference to it, so anything native
	 * code writes lands in the caller's array.
	 */
	public native  int       Jni_Get_NeedMorePlayData(int nUser5Idx,int nSamplesPerSec,int nBits,int nChannelCount,byte[] pToBuf);
	/**
	 * MediaInfo is passed by reference, so native code can fill in its fields; the int return
	 * value is separate from that.
	 */
	public native  int     Jni_Player_GetMediaInfo( int nPrmPalyerObj,MediaInfo oMediaInfo );
}
