/*
 * Describes one device, built either from a server JSON object or from a JSON string for a LAN or
 * remote entry. Capability flags are decoded from the trailing hex digits of the series string.
 * Both constructors call OnParseSeries last, so the flags reflect whatever series was parsed.
 * Getters and setters expose identity, addresses, online state and stream status, and clone gives
 * a shallow copy.
 */
package com.garnevex.xxwulian.ui.model;

import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

public class DevInfoModel implements Cloneable {
	static String tag = "DevInfoModel";
	long m_nTick = 0;
	int m_nParentID = 0;
	int m_nId = 0;
	/**
	 * Default port, kept whenever the string constructor reads no port.
	 */
	int m_nPort = 10032;

	int m_isLocal = 0; //0 p2p/cloud 1 lan
	int m_nDevType = 0;
	int m_nIsConnect = 0;
	int m_nOnline = 0;
	int m_nCloudStatus = 0;

	int m_nHasAudioIn = 0;
	int m_nHasAudioOut = 0;
	int m_nHasSd = 0;
	int m_nWifiType = 0;
	int m_nHasCellNet = 0;
	int m_nHasGPS = 0;
	int m_nHasCloudCtl = 0;
	int m_nHasRs485 = 0;
	int m_nExSerialCount = 0;
	int m_nLightType = 0;

	int m_nMotionDetect = 0;
	int m_nHumanoidDetect = 0;
	int m_nHumanFaceDetect = 0;
	int m_nAf = 0;

	int m_nP2pAV = 0;
	int m_nAVStatus = 0;

	int m_nIndex;

	String m_strDevId;
	String m_strSeries; 
	String m_strDevName;

	String m_strSoftName;
	String m_strSoftVer;
	String m_strHardName;
	String m_strHardVer;

	String m_strIpPort;
	String m_strMediaServer;
	String m_BindCode ;
	String m_strIp ;
	String m_strRtsp;

	public DevInfoModel() {}
	
	/**
	 * Id, devType and CloudStatus are parsed as decimal; a missing or non-numeric value throws
	 * NumberFormatException. GroupId and BindCode keep 0 and "" when absent.
	 */
	public DevInfoModel(JSONObject obj){
		m_BindCode = "";
		m_strDevId = obj.getString("DevId");
		m_strSeries = obj.getString("series");
		m_nId = Integer.parseInt(obj.getString("Id"));
		m_nDevType = Integer.parseInt(obj.getString("devType"));
		m_strDevName = obj.getString("DevName");

		m_strSoftName = obj.getString("SoftName");
		m_strSoftVer = obj.getString("SoftVer");
		m_strHardName = obj.getString("HardName");
		m_strHardVer = obj.getString("HardVer");
		
		m_nParentID = 0;
		String strValue = obj.getString("GroupId");
		if(strValue!=null){
			m_nParentID = Integer.parseInt(obj.getString("GroupId"));
		}
		strValue = obj.getString("BindCode");
		if(strValue!=null){
			m_BindCode = obj.getString("BindCode");
		}
		m_strIpPort = obj.getString("CtlServer");
		m_strMediaServer = obj.getString("MediaServer");
		m_nCloudStatus = Integer.parseInt(obj.getString("CloudStatus"));
		m_nOnline = obj.getIntValue("status");
		
		OnParseSeries();
	}

	/**
	 * nIsLocal: 1 also reads the LAN address fields, and any nonzero value marks the
	 * device online. Parse errors are swallowed, so fields read so far stay set and the rest stay
	 * unset.
	 */
	public DevInfoModel(String strJson,int nIsLocal) {
		m_isLocal = nIsLocal;
		m_BindCode = "";
		// A null input throws NullPointerException here, before the try, so it is not swallowed.
		String str = String.copyValueOf(strJson.toCharArray());
		JSONObject jsonObject;
		try {
			jsonObject = JSON.parseObject(str);
			m_strDevId = jsonObject.getString("DevId");
			if(jsonObject.containsKey("DevName")){
				m_strDevName = jsonObject.getString("DevName");
			}
			else{
				// Without a DevName key, the device id doubles as the display name.
				m_strDevName  = jsonObject.getString("DevId" );  
			}
			
			String strValue = jsonObject.getString("BindCode");
			if(strValue!=null){
				m_BindCode = jsonObject.getString("BindCode");
			}
			if(m_isLocal == 1){
				m_strSeries = jsonObject.getString("Series");
				
				m_strIp = jsonObject.getString("Ip");
				// A missing Port throws on unboxing inside the try, so the port keeps its default
				// and IpPort and Rtsp stay unset.
				m_nPort = jsonObject.getInteger("Port");
				// Joins the address and port with a bar, as "<ip>|<port>".
				m_strIpPort = m_strIp+"|"+m_nPort;
				
				m_strRtsp = jsonObject.getString("Rtsp");
			}
			else{
				m_strHardName = jsonObject.getString("HardName");
			}
		} catch (Exception e) {
		}
		
		if(m_isLocal != 0)
		{
			m_nOnline = 1;
		}
		OnParseSeries();
	}
	
	public void SetStatus(int nStatus){
		m_nOnline = nStatus;
	}
	
	public int GetStatus(){
		return m_nOnline;
	}

	public String GetIpPort(){
		return m_strIpPort;
	}
	
	public void SetIpPort(String strIpPort){
		m_strIpPort = strIpPort;
	}
	
	public int GetPort()
	{
		return m_nPort;
	}
	
	public String GetIp()
	{
		return m_strIp;
	}
	public void SetIp(String strIp)
	{
		 m_strIp = strIp;
	}
	
	public void SetP2p(int nStatus){
		m_nP2pAV = nStatus;
	}
	
	public int GetP2p(){
		return m_nP2pAV;
	}
	
	public void SetAVStatus(int nStatus){
		m_nAVStatus = nStatus;
	}
	
	public int GetAVStatus(){
		return m_nAVStatus;
	}
	
	public String GetBindCode(){
		return  m_BindCode;
	}
	/**
	 * Reads the series from the right as hex digits; a null series or one shorter than 6
	 * characters leaves every flag at 0. Flags keep their bit positions and are not shifted to
	 * 0/1, so audio out is 0 or 2 and SD is 0 or 4. A non-hex digit throws NumberFormatException
	 * out of the constructor.
	 */
	void OnParseSeries()
	{
		if(m_strSeries==null || m_strSeries.length()<6){
			return;
		}
		
		// For example, a series ending in "c5" gives 0xc5: audio in 1, audio out 0, SD 4, Wi-Fi
		// bits 0, cellular 0x40 and GPS 0x80.
		String sub2 = m_strSeries.substring(m_strSeries.length() - 2, m_strSeries.length());
		int v = Integer.parseInt(sub2, 16);

		m_nHasAudioIn = v & 0x01;
		m_nHasAudioOut = v & 0x02;
		m_nHasSd = v & 0x04;
		m_nWifiType = v & 0x38;
		m_nHasCellNet = v & 0x40;
		m_nHasGPS = v & 0x80;

		Log.d("",m_strSeries + ":" + m_strDevId + ":" + m_strSeries.length());
		// The third and fourth digits from the end hold cloud control (bit 0), the serial count
		// bits (0x06) and the light type bits (0x60).
		sub2 = m_strSeries.substring(m_strSeries.length() - 4, m_strSeries.length() - 2);
		
		Log.d("fixx",sub2);
		v = Integer.parseInt(sub2, 16);

        m_nHasCloudCtl = v & 0x01;
		m_nExSerialCount = v & 0x06;
        m_nLightType = v & 0x60;


		sub2 = m_strSeries.substring(m_strSeries.length() - 6, m_strSeries.length() - 4);
        // Of the digit pair fifth and sixth from the end, only the fifth-from-end digit becomes
        // the AF value, from 0 to 15.
        v = Integer.parseInt(sub2.substring(sub2.length() - 1), 16);

        m_nAf = v;

        // A sixth-from-end digit of lowercase a through e turns on motion and humanoid detection;
        // uppercase letters and numerals leave both off.
        sub2 = m_strSeries.substring(m_strSeries.length() - 6, m_strSeries.length() - 5);
        if("a".equals(sub2) || "b".equals(sub2) || "c".equals(sub2) || "d".equals(sub2) || "e".equals(sub2))
        {
            m_nMotionDetect = 1;
            m_nHumanoidDetect = 1;
        }
		Log.d("",m_strSeries + ":" + m_strDevId + ":" + m_strSeries.length());
		// The eighth character from the end is one hex digit; an odd one enables RS485. A series
		// of 6 or 7 characters has none and leaves RS485 off.
		if(m_strSeries.length() >= 8) {
			sub2 = m_strSeries.substring(m_strSeries.length() - 8, m_strSeries.length() - 7);
			v = Integer.parseInt(sub2, 16);
			if((v & 0x01) == 0x01) {
				m_nHasRs485 = 1;
			}
		}
	}

	public String GetDevId() {
		return m_strDevId;
	}
	
	public String GetDevName() {
		// Returns "IPCAM" when no name was parsed.
		return m_strDevName == null ? "IPCAM" : m_strDevName;
	}
	
	public String GetDevSeries() {
		return m_strSeries;
	}
	
	public String GetDevIpPort() {
		return m_strIpPort;
	}
	
	public int IsLocal() {
		return m_isLocal;
	}

	public String GetRtsp(){
		return m_strRtsp;
	}

	//支持音频输入
	public int GetSupAudioIn() {
		return m_nHasAudioIn;
	}

	//支持音频输出
	public int GetSupAudioOut() {
		return m_nHasAudioOut;
	}

	//支持SD卡
	public int GetSupSd() {
		return m_nHasSd;
	}

	//支持WiFi
	public int GetSupWifi() {
		return m_nWifiType;
	}

	//支持4G流量
	public int GetSupCellNet() {
		return m_nHasCellNet;
	}

	//支持GPS定位
	public int GetSupGPS() {
		return m_nHasGPS;
	}

	//支持云台控制
	public int GetSupCloudCtl() {
		return m_nHasCloudCtl;
	}

	//支持RS485
	public int GetSupRs485() {
		return m_nHasRs485;
	}

	//支持透出外围串口
	public int GetSupExSerial() {
		return m_nExSerialCount;
	}

	public int GetAf() {
		return m_nAf;
	}

	@Override
	public Object clone() {
		DevInfoModel copy = null;
		try{
			copy = (DevInfoModel)super.clone();
		}catch(CloneNotSupportedException e) {
		}
		return copy;
	}
}
