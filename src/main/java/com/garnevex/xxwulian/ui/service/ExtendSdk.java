/*
 * Builds device command requests as fastjson objects, serialises them, and hands each string to
 * MiniNet2.Jni_Dev_SetCommInfo together with a connection handle and a device id; the method
 * returns that call's long result unchanged. Nearly every request has the same shape: a "method"
 * name, the AuthId and AuthCode read from the AppData singleton at call time, and a "data" value
 * that is an object, an empty string or absent. Setters copy their plain arguments, or the fields
 * of the small nested holder classes, into "data". Each sending method creates its own MiniNet2,
 * so these methods keep no state between calls. Static helpers alongside them parse capability and
 * version strings, format Unix seconds, build SD card capture paths and map numeric codes to
 * Chinese UI labels.
 */
package com.garnevex.xxwulian.ui.service;

import android.util.Log;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.ixretro.sdk.base.MiniNet2;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 
*@ClassName: ExtendSdk 
*@Description: 拓展的 sdk 接口类
 */
public class ExtendSdk {
	/**
	 * Log tag used by ReqDevDir; the other methods that log use literal tags such as "json",
	 * "path" and "shellcode".
	 */
	static String tag = "ExtendSdk";
	private int mnIsLocal = 0;
	
	
	/**
	 * Reads the character five places from the end, which is the second of the two characters cut
	 * out six places from the end, and returns true when that hex digit is non-zero. For
	 * "1234567890", substring(4, 6) is "56"; its last character "6" parses to 6, so the result is
	 * true. A 0 in that position gives false. The string needs at least six characters or
	 * substring throws, and a non-hex character there makes Integer.parseInt throw
	 * NumberFormatException.
	 */
	public static boolean isSupAf(String strCap0) {
		String strData = strCap0.substring(strCap0.length()
				- 6, strCap0.length()
				- 6
				+ 2);
		String strAf = strData.substring(strData.length() - 1, strData.length());
		int loAf = Integer.parseInt(strAf, 16);
		return loAf > 0 ? true : false;
	}
	
	/**
	 * Parses the last two characters as one hex byte and tests only its lowest bit. A string
	 * ending "3B" gives 0x3B = 59, which is odd, so the result is true; one ending "3A" gives 58
	 * and false. At least two characters are needed, and invalid hex throws NumberFormatException.
	 */
	public static boolean isSupPtzCtl(String strCap0) {
		String strData = strCap0.substring(strCap0.length()
				- 2, strCap0.length());
		int loAf = Integer.parseInt(strData, 16);
		return (loAf&1) != 0 ? true : false;
	}
	
	/**
	 * Chooses a value from the two characters at indexes 2 and 3 of strVersion and compares nPer
	 * with 0x16 (22). If that pair is "y1", nPer 10 gives 100 and nPer 30 gives 200; "b2" gives
	 * 200 or 300 in the same way. Any other pair keeps the default 1000 whatever nPer is.
	 * strVersion must have at least four characters, and the comparison is case sensitive.
	 */
	public static int GetPtzValue(String strVersion,int nPer) {
		int nValue = 1000;
		String strVersion2 = strVersion.substring(2, 2+2);
		Log.d("shellcode", strVersion2+":"+strVersion);
		if (strVersion2.equals("y1")) {
			nValue = nPer < 0x16 ? 100 : 200;
		}else if (strVersion2.equals("b2")) {
			nValue = nPer < 0x16 ?  200 : 300;
		}
		return nValue;
	}
	
	
	/**
	 * Unlike the other request builders here, this one sends no AuthId or AuthCode. Its "data"
	 * holds the directory path and a fixed index of 0, and the full JSON is logged with the device
	 * id before sending.
	 */
	public static long ReqDevDir(long nhnd,String strId,String strDir){
		JSONObject jsomMsg = new JSONObject();
		jsomMsg.put("method", "GetSDDirInfo");
		
		JSONObject jsomData = new JSONObject();
		jsomData.put("index", 0);
		jsomData.put("path", strDir);
		
		jsomMsg.put("data", jsomData);
		
		String strJson = jsomMsg.toString();
		MiniNet2 miniJni = new MiniNet2(); 
		Log.d(tag, "devId:"+strId+" "+strJson);
		return miniJni.Jni_Dev_SetCommInfo(nhnd, strId, strJson);
	}
	
	/**
	 * Sends "data" as an empty string. GetCheckReg, GetOsdInfo and GetVideoCfg omit the key
	 * instead, so keep each request's shape as it is when editing one of them.
	 */
	public static long GetDevInfo(long nhnd,String strDev) {
		AppData appData = AppData.GetAppData();
		JSONObject jsomReq = new JSONObject();
		jsomReq.put("method", "GetDevInfo");
		jsomReq.put("AuthId", appData.GetAuthId());
		jsomReq.put("AuthCode", appData.GetAuthCode());
		jsomReq.put("data", "");
		String strJson = jsomReq.toString();
		MiniNet2 miniJni = new MiniNet2(); 
		return miniJni.Jni_Dev_SetCommInfo(nhnd,strDev, strJson);
	}
	
	/**
	 * Wired interface settings that SetEth0IpInfo copies field by field into "data"; nDhncp is
	 * sent under the key "EthDhcp".
	 */
	public static class EthInfo{
		public String strIp;
		public String strGateway;
		public String strSubMask;
		public int nDhncp;
	}
	
	
	
	/**
	 * Same shape as GetDevInfo, with an empty-string "data" and only the method name changed.
	 */
	public static long GetIpInfo(long nhnd,String strDev) {
		AppData appData = AppData.GetAppData();
		JSONObject jsomReq = new JSONObject();
		jsomReq.put("method", "GetIpInfo");
		jsomReq.put("AuthId", appData.GetAuthId());
		jsomReq.put("AuthCode", appData.GetAuthCode());
		jsomReq.put("data", "");
		String strJson = jsomReq.toString();
		MiniNet2 miniJni = new MiniNet2(); 
		return miniJni.Jni_Dev_SetCommInfo(nhnd, strDev, strJson);
	}
	
	
	/**
	 * Uses method "SetIpInfo" with "IsEth0" set to 1 to mark a wired-interface change.
	 * SetWlan0Info uses the same method name and differs only by its "IsWlan0" flag and fields. A
	 * null ethInfo throws NullPointerException before anything is sent.
	 */
	public static long SetEth0IpInfo(long nhnd,String strDev,EthInfo ethInfo) {
		AppData appData = AppData.GetAppData();
		JSONObject jsomReq = new JSONObject();
		jsomReq.put("method", "SetIpInfo");
		jsomReq.put("AuthId", appData.GetAuthId());
		jsomReq.put("AuthCode", appData.GetAuthCode());
		
		JSONObject jsomData = new JSONObject();
		jsomData.put("IsEth0", 1);
		jsomData.put("EthIp", ethInfo.strIp);
		jsomData.put("EthSubMask", ethInfo.strSubMask);
		jsomData.put("EthGateway", ethInfo.strGateway);
		jsomData.put("EthDhcp", ethInfo.nDhncp);
		jsomReq.put("data", jsomData);
		
		String strJson = jsomReq.toString();
		MiniNet2 miniJni = new MiniNet2(); 
		return miniJni.Jni_Dev_SetCommInfo(nhnd, strDev, strJson);
	}
	
	/**
	 * Sends the wireless name, password and enable value under "SetIpInfo" with "IsWlan0" set to
	 * 1. No Eth fields are included, so the request carries only the wireless part.
	 */
	public static long SetWlan0Info(long nhnd,String strDev,String strWifiName,String strWifiPass,int nEnable) {
		AppData appData = AppData.GetAppData();
		JSONObject jsomReq = new JSONObject();
		jsomReq.put("method", "SetIpInfo");
		jsomReq.put("AuthId", appData.GetAuthId());
		jsomReq.put("AuthCode", appData.GetAuthCode());
		
		JSONObject jsomData = new JSONObject();
		jsomData.put("IsWlan0", 1);
		jsomData.put("WifiName", strWifiName);
		jsomData.put("WifiPass", strWifiPass);
		jsomData.put("WifiEnable", nEnable);
		jsomReq.put("data", jsomData);
		
		String strJson = jsomReq.toString();
		MiniNet2 miniJni = new MiniNet2(); 
		return miniJni.Jni_Dev_SetCommInfo(nhnd, strDev, strJson);
	}
	
	public static long GetAudioCfg(long nhnd,String strDev) {
		AppData appData = AppData.GetAppData();
		JSONObject jsomReq = new JSONObject();
		jsomReq.put("method", "GetAudioCfg");
		jsomReq.put("AuthId", appData.GetAuthId());
		jsomReq.put("AuthCode", appData.GetAuthCode());
		jsomReq.put("data", "");
		String strJson = jsomReq.toString();
		MiniNet2 miniJni = new MiniNet2(); 
		return miniJni.Jni_Dev_SetCommInfo(nhnd, strDev, strJson);
	}
	
	/**
	 * The four integers go into "data" unchanged as Ns, Echo, AiVol and AoVol; this method checks
	 * no ranges.
	 */
	public static long SetAudioCfg(long nhnd,String strDev,int nNs,int nEcho,int nAi,int nAo) {
		AppData appData = AppData.GetAppData();
		JSONObject jsomReq = new JSONObject();
		jsomReq.put("method", "SetAudioCfg");
		jsomReq.put("AuthId", appData.GetAuthId());
		jsomReq.put("AuthCode", appData.GetAuthCode());
		
		JSONObject jsomData = new JSONObject();
		jsomData.put("Ns", nNs);
		jsomData.put("Echo", nEcho);
		jsomData.put("AiVol", nAi);
		jsomData.put("AoVol", nAo);
		jsomReq.put("data", jsomData);
		
		String strJson = jsomReq.toString();
		MiniNet2 miniJni = new MiniNet2(); 
		return miniJni.Jni_Dev_SetCommInfo(nhnd, strDev, strJson);
	}
	
	/**
	 * One detection region as sent by SetCheckReg, with its polygon points held in list in order.
	 * name and list start non-null, so an area left at its defaults serialises as an empty name
	 * and an empty point array.
	 */
	public static class AICheckArea{
		public int id = 0;
		public int isShow = 0;
		public int AIExType = 0;
		public int AIType = 0;
		public String  name = new String();
		public ArrayList<SPoint> list = new ArrayList<SPoint>();
	}
	
	/**
	 * A single region point, serialised as an object with "x" and "y".
	 */
	public static class SPoint{
		public int x;
		public int y;
	}
	
	/**
	 * Unlike most getters here, this request has no "data" key at all.
	 */
	public static long GetCheckReg(long nhnd,String strDev) {
		AppData appData = AppData.GetAppData();
		JSONObject jsomReq = new JSONObject();
		jsomReq.put("method", "GetCheckReg");
		jsomReq.put("AuthId", appData.GetAuthId());
		jsomReq.put("AuthCode", appData.GetAuthCode());
		String strJson = jsomReq.toString();
		MiniNet2 miniJni = new MiniNet2(); 
		return miniJni.Jni_Dev_SetCommInfo(nhnd, strDev, strJson);
	}
	
	/**
	 * Serialises each area, in list order, into "data": {"areas": [...]}, and keeps each area's
	 * points in order under "list". An area whose list field has been set to null throws
	 * NullPointerException in the inner loop.
	 */
	public static long SetCheckReg(long nhnd,String strDev,ArrayList<AICheckArea> areas) {
		AppData appData = AppData.GetAppData();
		JSONObject jsomReq = new JSONObject();
		jsomReq.put("method", "SetCheckReg");
		jsomReq.put("AuthId", appData.GetAuthId());
		jsomReq.put("AuthCode", appData.GetAuthCode());
		MiniNet2 miniJni = new MiniNet2();
		
		// Replacing null here keeps the loop from throwing, so the device receives "areas": []
		// rather than a missing key.
		if (areas == null) areas = new ArrayList<AICheckArea>();
		JSONArray jsomRegs = new JSONArray();
		JSONObject jsomData = new JSONObject();
		for (int i = 0; i < areas.size(); i++) {
			AICheckArea AIArea = areas.get(i);
			JSONObject jsomArea = new JSONObject();
			jsomArea.put("id", AIArea.id);
			jsomArea.put("isShow", AIArea.isShow);
			jsomArea.put("AIType", AIArea.AIType);
			jsomArea.put("AIExType", AIArea.AIExType);
			jsomArea.put("name", AIArea.name);
			
			JSONArray jsomLists = new JSONArray();
			for(int j = 0;j < AIArea.list.size();j++)
			{
				SPoint sPoint = AIArea.list.get(j);
				JSONObject jsomList = new JSONObject();
				jsomList.put("x", sPoint.x);
				jsomList.put("y", sPoint.y);
				jsomLists.add(jsomList);
			}
			jsomArea.put("list", jsomLists);
			jsomRegs.add(jsomArea);
		}
		
		jsomData.put("areas", jsomRegs);
		jsomReq.put("data", jsomData);
		String strJson = jsomReq.toString();
		return miniJni.Jni_Dev_SetCommInfo(nhnd, strDev, strJson);
	}
	
	public static class DevAlarmCfg{
		public int nFigureEnable;
		public int nMdEnable;
		public List<SAlarmInfo> mAlarmInfos;
	}
	
	public static class SAlarmInfo{
		public int id;
		public int isShow;
		public String  name;
		public List<SPoint> list;
	}
	
	/**
	 * Like GetCheckReg, this sends no "data" key.
	 */
	public static long GetOsdInfo(long nhnd,String strDev) {
		AppData appData = AppData.GetAppData();
		JSONObject jsomReq = new JSONObject();
		jsomReq.put("method", "GetOsdInfo");
		jsomReq.put("AuthId", appData.GetAuthId());
		jsomReq.put("AuthCode", appData.GetAuthCode());
		String strJson = jsomReq.toString();
		MiniNet2 miniJni = new MiniNet2(); 
		return miniJni.Jni_Dev_SetCommInfo(nhnd, strDev, strJson);
	}
	
	/**
	 * 其它参数不设置为 -1
	 * @param nhnd            nh
	 * @param strDev 设备ID
	 * @param nchn1Encoder    主码流编码格式 0:H264 1:H265
	 * @param nchn1MaxCodeRate 主码流码率   kbps
	 * @param nchn1MaxFrameRate 主码流帧率  0:10fps  1:15fps 2:20fps 3:25fps 4:30fps 5:50fps 6:60fps
	 * @param nchn1PicWh        主码流分辨率 0:320x240 1:640x360 2:640x480 3:1280x720 4:1920x1080 7:720x1280 8:1080x1920 9:480x640 10:360x640 11:240*320
	 * @param nchn2CodeRate     子码流码率
	 * @param nchn2Encoder      子码流编码格式 0:H264 1:H265
	 * @param nchn2FrameRate    子码流帧率 0:10fps  1:15fps 2:20fps 3:25fps 4:30fps 5:50fps 6:60fps
	 * @param nchn2PicWh        子码流分辨率 0:320x240 1:640x360 2:640x480 3:1280x720 4:1920x1080 7:720x1280 8:1080x1920
	 * @return
	 */
	public static long SetVideoCfg(long nhnd,String strDev,
			int nchn1Encoder,int nchn1MaxCodeRate,int nchn1MaxFrameRate,int nchn1PicWh,
			int nchn2CodeRate,int nchn2Encoder,int nchn2FrameRate,int nchn2PicWh) {
		AppData appData = AppData.GetAppData();
		JSONObject jsomReq = new JSONObject();
		jsomReq.put("method", "SetVideoCfg");
		jsomReq.put("AuthId", appData.GetAuthId());
		jsomReq.put("AuthCode", appData.GetAuthCode());
		
		// Every field is sent exactly as passed. That includes -1 for values the caller leaves
		// unset; nothing is validated or dropped here.
		JSONObject jsomData = new JSONObject();
		jsomData.put("chn1Encoder", nchn1Encoder);
		jsomData.put("chn1MaxCodeRate", nchn1MaxCodeRate);
		jsomData.put("chn1MaxFrameRate", nchn1MaxFrameRate);
		jsomData.put("chn1PicWh", nchn1PicWh);
		jsomData.put("chn2CodeRate", nchn2CodeRate);
		jsomData.put("chn2Encoder", nchn2Encoder);
		jsomData.put("chn2FrameRate", nchn2FrameRate);
		jsomData.put("chn2PicWh", nchn2PicWh);
		jsomReq.put("data", jsomData);
		
		String strJson = jsomReq.toString();
		MiniNet2 miniJni = new MiniNet2(); 
		return miniJni.Jni_Dev_SetCommInfo(nhnd, strDev, strJson);
	}
	
	/**
	 * Sends no "data" key; its counterpart SetVideoCfg uses the same chn1 and chn2 field names.
	 */
	public static long GetVideoCfg(long nhnd,String strDev) {
		AppData appData = AppData.GetAppData();
		JSONObject jsomReq = new JSONObject();
		jsomReq.put("method", "GetVideoCfg");
		jsomReq.put("AuthId", appData.GetAuthId());
		jsomReq.put("AuthCode", appData.GetAuthCode());
		String strJson = jsomReq.toString();
		MiniNet2 miniJni = new MiniNet2(); 
		return miniJni.Jni_Dev_SetCommInfo(nhnd, strDev, strJson);
	}
	
	//nQuality 0:流畅 1:标清 2:高清
	public static long SetVideoQuali(long nhnd,String strDev,int nQuality) {
		int nCodeRate = 600;
		int nFrameRate = 0;
		int nPicWh = 1;
		
		// Maps nQuality to a preset for the main stream only. 0 gives code rate 600, frame value
		// 20 and size value 1. Any other value below 2, including negatives, gives 800, 20 and 2.
		// Values of 2 and above give 1200, 15 and 3. For example, nQuality 1 sends chn1MaxCodeRate
		// 800, chn1MaxFrameRate 20 and chn1PicWh 2. One of the branches always overwrites the
		// initial values above.
		if (nQuality == 0) {
			nCodeRate = 600;
			nFrameRate = 20;
			nPicWh = 1;
		}else if (nQuality == 1 || nQuality < 2 ) {
			nCodeRate = 800;
			nFrameRate = 20;
			nPicWh = 2;
		}else {
			nCodeRate = 1200;
			nFrameRate = 15;
			nPicWh = 3;
		}
		
		AppData appData = AppData.GetAppData();
		JSONObject jsomReq = new JSONObject();
		jsomReq.put("method", "SetVideoCfg");
		jsomReq.put("AuthId", appData.GetAuthId());
		jsomReq.put("AuthCode", appData.GetAuthCode());
		
		// Only these three chn1 keys are sent; the request includes no chn2 fields and no encoder.
		JSONObject jsomData = new JSONObject();
		jsomData.put("chn1MaxCodeRate", nCodeRate);
		jsomData.put("chn1MaxFrameRate", nFrameRate);
		jsomData.put("chn1PicWh", nPicWh);
		jsomReq.put("data", jsomData);
		
		String strJson = jsomReq.toString();
		MiniNet2 miniJni = new MiniNet2(); 
		return miniJni.Jni_Dev_SetCommInfo(nhnd, strDev, strJson);
	}
	
	/**
	 * strBegin and strEnd go into "data" as plain strings; no format check or parsing is done
	 * here.
	 */
	public static long GetFsByTime(long nhnd,String strDev,String strBegin,String strEnd) {
		AppData appData = AppData.GetAppData();
		JSONObject jsomReq = new JSONObject();
		jsomReq.put("method", "GetFsByTime");
		jsomReq.put("AuthId", appData.GetAuthId());
		jsomReq.put("AuthCode", appData.GetAuthCode());
		JSONObject jsomData = new JSONObject();
		jsomData.put("StartTime", strBegin);
		jsomData.put("EndTime", strEnd);
		jsomReq.put("data", jsomData);
		
		String strJson = jsomReq.toString();
		MiniNet2 miniJni = new MiniNet2(); 
		return miniJni.Jni_Dev_SetCommInfo(nhnd, strDev, strJson);
	}
	
	public static class PushRtmpInfo{
		public int nindex = 0;
		public int nchn = 0;
		public int npushtime = 600;
		public int nautoppush = 0;
		public String strRtmpurl;
		public int nclose = 0;
	}
	
	public static long SetPushRtmp(long nhnd,String strDev,PushRtmpInfo pushRtmpInfo) {
		AppData appData = AppData.GetAppData();
		JSONObject jsomReq = new JSONObject();
		jsomReq.put("method", "SetPushRtmp");
		jsomReq.put("AuthId", appData.GetAuthId());
		jsomReq.put("AuthCode", appData.GetAuthCode());
		return 0;
	}
	
	public static long GetPushRtmpInfo(long nhnd,String strDev) {
		AppData appData = AppData.GetAppData();
		JSONObject jsomReq = new JSONObject();
		jsomReq.put("method", "GetPushRtmpInfo");
		jsomReq.put("AuthId", appData.GetAuthId());
		jsomReq.put("AuthCode", appData.GetAuthCode());
		return 0;
	}
	
	public static long GetSDBaseInfo(long nhnd,String strDev) {
		AppData appData = AppData.GetAppData();
		JSONObject jsomReq = new JSONObject();
		jsomReq.put("method", "GetSDBaseInfo");
		jsomReq.put("AuthId", appData.GetAuthId());
		jsomReq.put("AuthCode", appData.GetAuthCode());
		return 0;
	}
	
	/**
	 * Values that SetStoreInfo sends as FileStoreLong, FileCycle and Enable.
	 */
	public static class SDStoreInfo{
		public int nFileStoreLong;
		public int nFileCycle;
		public int nEnable;
	}
	
	public static long GetStoreInfo(long nhnd,String strDev) {
		AppData appData = AppData.GetAppData();
		JSONObject jsomReq = new JSONObject();
		jsomReq.put("method", "GetStoreInfo");
		jsomReq.put("AuthId", appData.GetAuthId());
		jsomReq.put("AuthCode", appData.GetAuthCode());
		jsomReq.put("data", "");
		String strJson = jsomReq.toString();
		MiniNet2 miniNet2 = new MiniNet2();
		return miniNet2.Jni_Dev_SetCommInfo(nhnd, strDev, strJson);
	}
	
	/**
	 * A null sdStoreInfo throws NullPointerException before the request is sent.
	 */
	public static long SetStoreInfo(long nhnd,String strDev,SDStoreInfo sdStoreInfo) {
		AppData appData = AppData.GetAppData();
		JSONObject jsomReq = new JSONObject();
		jsomReq.put("method", "SetStoreInfo");
		jsomReq.put("AuthId", appData.GetAuthId());
		jsomReq.put("AuthCode", appData.GetAuthCode());
		
		JSONObject jsomData = new JSONObject();
		jsomData.put("FileStoreLong", sdStoreInfo.nFileStoreLong);
		jsomData.put("FileCycle", sdStoreInfo.nFileCycle);
		jsomData.put("Enable", sdStoreInfo.nEnable);
		
		jsomReq.put("data", jsomData);
		String strJson = jsomReq.toString();
		MiniNet2 miniJni = new MiniNet2();
		return miniJni.Jni_Dev_SetCommInfo(nhnd, strDev, strJson);
	}
	
	/**
	 * Defaults that SetDevAICfg sends for any field the caller leaves alone: BseAiLimit 1000, and
	 * Notify, FigureEnable and MdEnable all 0.
	 */
	public static class AICfgInfo{
		public int nBseAiLimit = 1000;

		public int nFigureEnable = 0;
		public int nMdEnable = 0;
		public int nNotify = 0;
	}
	
	public static long GetDevAICfg(long nhnd,String strDev) {
		AppData appData = AppData.GetAppData();
		JSONObject jsomReq = new JSONObject();
		jsomReq.put("method", "GetAICfg");
		jsomReq.put("AuthId", appData.GetAuthId());
		jsomReq.put("AuthCode", appData.GetAuthCode());
		jsomReq.put("data", "");
		String strJson = jsomReq.toString();
		MiniNet2 miniJni = new MiniNet2();
		return miniJni.Jni_Dev_SetCommInfo(nhnd, strDev, strJson);
	}
	
	/**
	 * 
	 * @param nhnd
	 * @param strDev 设备id
	 * @param aiCfgInfo AI 配置
	 * @return
	 */
	public static long SetDevAICfg(long nhnd,String strDev,AICfgInfo aiCfgInfo) {
		// The request method is "SetAICfg", which pairs with the "GetAICfg" sent by GetDevAICfg.
		// All four fields of aiCfgInfo are always sent, and the JSON is logged under "json" before
		// sending.
		AppData appData = AppData.GetAppData();
		JSONObject jsomReq = new JSONObject();
		jsomReq.put("method", "SetAICfg");
		jsomReq.put("AuthId", appData.GetAuthId());
		jsomReq.put("AuthCode", appData.GetAuthCode());
		
		JSONObject jsomData = new JSONObject();
		jsomData.put("BseAiLimit", aiCfgInfo.nBseAiLimit);
		jsomData.put("Notify", aiCfgInfo.nNotify);
		jsomData.put("FigureEnable", aiCfgInfo.nFigureEnable);
		jsomData.put("MdEnable", aiCfgInfo.nMdEnable);
		
		jsomReq.put("data", jsomData);
		MiniNet2 miniJni = new MiniNet2(); 
		String strJson = jsomReq.toString();
		Log.d("json", strJson);
		return miniJni.Jni_Dev_SetCommInfo(nhnd, strDev, strJson);
	}
	
	/**
	 * 获取 ai 时间段布防配置
	 * @param nhnd
	 * @param strDev
	 * @return
	 */
	public static long GetAITimeCtlCfg(long nhnd,String strDev) {
		AppData appData = AppData.GetAppData();
		JSONObject jsomReq = new JSONObject();
		jsomReq.put("method", "GetAITimeCtl");
		jsomReq.put("AuthId", appData.GetAuthId());
		jsomReq.put("AuthCode", appData.GetAuthCode());
		jsomReq.put("data", "");
		String strJson = jsomReq.toString();
		MiniNet2 miniJni = new MiniNet2(); 
		Log.d("json", strJson);
		return miniJni.Jni_Dev_SetCommInfo(nhnd, strDev, strJson);
	}
	
	/**
	 * 设置 AI 时间段布防配置
	 * @param nhnd
	 * @param strDev
	 * @param nTimeCtl  时间段数组
	 * @return
	 */
	public static long SetAITimeCtlCfg(long nhnd,String strDev,int[] nTimeCtl) {
		AppData appData = AppData.GetAppData();
		JSONObject jsomReq = new JSONObject();
		jsomReq.put("method", "SetAITimeCtl");
		jsomReq.put("AuthId", appData.GetAuthId());
		jsomReq.put("AuthCode", appData.GetAuthCode());
		JSONObject jsomData = new JSONObject();
		
		// nTimeCtl must have at least 24 entries or this throws ArrayIndexOutOfBoundsException
		// before sending. Entry i becomes key "hour" + i, so index 0 maps to hour0 and index 23 to
		// hour23. Entries past index 23 are ignored, and no value range is checked.
		jsomData.put("hour0", nTimeCtl[0]);
		jsomData.put("hour1", nTimeCtl[1]);
		jsomData.put("hour2", nTimeCtl[2]);
		jsomData.put("hour3", nTimeCtl[3]);
		jsomData.put("hour4", nTimeCtl[4]);
		jsomData.put("hour5", nTimeCtl[5]);
		jsomData.put("hour6", nTimeCtl[6]);
		jsomData.put("hour7", nTimeCtl[7]);
		jsomData.put("hour8", nTimeCtl[8]);
		jsomData.put("hour9", nTimeCtl[9]);
		jsomData.put("hour10", nTimeCtl[10]);
		jsomData.put("hour11", nTimeCtl[11]);
		jsomData.put("hour12", nTimeCtl[12]);
		jsomData.put("hour13", nTimeCtl[13]);
		jsomData.put("hour14", nTimeCtl[14]);
		jsomData.put("hour15", nTimeCtl[15]);
		jsomData.put("hour16", nTimeCtl[16]);
		jsomData.put("hour17", nTimeCtl[17]);
		jsomData.put("hour18", nTimeCtl[18]);
		jsomData.put("hour19", nTimeCtl[19]);
		jsomData.put("hour20", nTimeCtl[20]);
		jsomData.put("hour21", nTimeCtl[21]);
		jsomData.put("hour22", nTimeCtl[22]);
		jsomData.put("hour23", nTimeCtl[23]);
		
		jsomReq.put("data", jsomData);
		String strJson = jsomReq.toString();
		MiniNet2 miniJni = new MiniNet2(); 
		Log.d("json", strJson);
		return miniJni.Jni_Dev_SetCommInfo(nhnd, strDev, strJson);
	}
	
	/**
	 * 获取 sd 卡录像计划
	 * @param nhnd
	 * @param strDev
	 * @return
	 */
	public static long GetStoreTimeCtlCfg(long nhnd,String strDev) {
		AppData appData = AppData.GetAppData();
		JSONObject jsomReq = new JSONObject();
		jsomReq.put("method", "GetStoreTimeCtl");
		jsomReq.put("AuthId", appData.GetAuthId());
		jsomReq.put("AuthCode", appData.GetAuthCode());
		jsomReq.put("data", "");
		String strJson = jsomReq.toString();
		MiniNet2 miniJni = new MiniNet2(); 
		Log.d("json", strJson);
		return miniJni.Jni_Dev_SetCommInfo(nhnd, strDev, strJson);
	}
	
	/**
	 * 设置 sd 卡录像计划
	 * @param nhnd
	 * @param strDev
	 * @param nTimeCtl
	 * @return
	 */
	public static long SetStoreTimeCtlCfg(long nhnd,String strDev,int[] nTimeCtl) {
		AppData appData = AppData.GetAppData();
		JSONObject jsomReq = new JSONObject();
		jsomReq.put("method", "SetStoreTimeCtl");
		jsomReq.put("AuthId", appData.GetAuthId());
		jsomReq.put("AuthCode", appData.GetAuthCode());
		JSONObject jsomData = new JSONObject();
		
		// Same 24-entry layout as SetAITimeCtlCfg, sent under "SetStoreTimeCtl". A shorter array
		// throws before anything is sent.
		jsomData.put("hour0", nTimeCtl[0]);
		jsomData.put("hour1", nTimeCtl[1]);
		jsomData.put("hour2", nTimeCtl[2]);
		jsomData.put("hour3", nTimeCtl[3]);
		jsomData.put("hour4", nTimeCtl[4]);
		jsomData.put("hour5", nTimeCtl[5]);
		jsomData.put("hour6", nTimeCtl[6]);
		jsomData.put("hour7", nTimeCtl[7]);
		jsomData.put("hour8", nTimeCtl[8]);
		jsomData.put("hour9", nTimeCtl[9]);
		jsomData.put("hour10", nTimeCtl[10]);
		jsomData.put("hour11", nTimeCtl[11]);
		jsomData.put("hour12", nTimeCtl[12]);
		jsomData.put("hour13", nTimeCtl[13]);
		jsomData.put("hour14", nTimeCtl[14]);
		jsomData.put("hour15", nTimeCtl[15]);
		jsomData.put("hour16", nTimeCtl[16]);
		jsomData.put("hour17", nTimeCtl[17]);
		jsomData.put("hour18", nTimeCtl[18]);
		jsomData.put("hour19", nTimeCtl[19]);
		jsomData.put("hour20", nTimeCtl[20]);
		jsomData.put("hour21", nTimeCtl[21]);
		jsomData.put("hour22", nTimeCtl[22]);
		jsomData.put("hour23", nTimeCtl[23]);
		
		jsomReq.put("data", jsomData);
		String strJson = jsomReq.toString();
		MiniNet2 miniJni = new MiniNet2(); 
		Log.d("json", strJson);
		return miniJni.Jni_Dev_SetCommInfo(nhnd, strDev, strJson);
	}
	
	/**
	 * Per-input alarm settings sent by SetIoAlaEvent. nFirstSecAfferTrigger defaults to -1, which
	 * GetFirstValueString shows as the off label. nTwoSecAfferTrigger defaults to 0, which
	 * GetTwoValueString also shows as off because it is below 5.
	 */
	public static class IOAlarmEvent{
		public int nAlarmType = 0;
		public int nFirstSecAfferTrigger = -1;
		public int nTwoSecAfferTrigger   = 0;
		public int nAction               = 0;
		public int nAutoLight = 0;
	}
	
	public static long GetIoAlaEvent(long nhnd,String strDev) {
		AppData appData = AppData.GetAppData();
		JSONObject jsomReq = new JSONObject();
		jsomReq.put("method", "GetIoAlaEvent");
		jsomReq.put("AuthId", appData.GetAuthId());
		jsomReq.put("AuthCode", appData.GetAuthCode());
		jsomReq.put("data", "");
		String strJson = jsomReq.toString();
		MiniNet2 miniJni = new MiniNet2(); 
		return miniJni.Jni_Dev_SetCommInfo(nhnd, strDev, strJson);
	}
	
	/**
	 * 
	 * @param nhnd nhnd
	 * @param strDev 设备 id
	 * @param nNum IO 序号
	 * @param nNewValue	IO 值
	 * @param nDelay 延时时间
	 * @return
	 */
	public static long SetKeyGpioSwitch(long nhnd,String strDev,int nNum,int nNewValue,int nDelay) {
		// Sends method "KeySwitchIo" with num, value and delay passed through unchanged; no range
		// is checked here.
		AppData appData = AppData.GetAppData();
		JSONObject jsomReq = new JSONObject();
		
		jsomReq.put("method", "KeySwitchIo");
		jsomReq.put("AuthId", appData.GetAuthId());
		jsomReq.put("AuthCode", appData.GetAuthCode());
		
		JSONObject jsomData = new JSONObject();
		jsomData.put("num", nNum);
		jsomData.put("value", nNewValue);
		jsomData.put("delay", nDelay);
		jsomReq.put("data", jsomData);
		
		String strJson = jsomReq.toString();
		MiniNet2 miniJni = new MiniNet2(); 
		return miniJni.Jni_Dev_SetCommInfo(nhnd, strDev, strJson);
	}
	
	/**
	 * 
	 * @param nhnd nh值
	 * @param strDev 设备id
	 * @param SIOAlarmEvents I/O 告警数组
	 * @return
	 */
	public static long SetIoAlaEvent(long nhnd,String strDev,List<IOAlarmEvent> SIOAlarmEvents) {
		AppData appData = AppData.GetAppData();
		JSONObject jsomReq = new JSONObject();
		jsomReq.put("method", "SetIoAlaEvent");
		jsomReq.put("AuthId", appData.GetAuthId());
		jsomReq.put("AuthCode", appData.GetAuthCode());
		
		JSONArray jlist = new JSONArray();
		JSONObject jsomData = new JSONObject();
		// Events are sent in list order, each as an object with AlarmType, FirstSec, TwoSec,
		// Action and AutoLight. An empty list sends "list": [], while a null list throws
		// NullPointerException at size().
		for (int i = 0; i < SIOAlarmEvents.size(); i++) {
			IOAlarmEvent ioAlarmEvent = SIOAlarmEvents.get(i);
			JSONObject jset = new JSONObject();
			jset.put("AlarmType", ioAlarmEvent.nAlarmType);
			jset.put("FirstSec",ioAlarmEvent.nFirstSecAfferTrigger);
			jset.put("TwoSec", ioAlarmEvent.nTwoSecAfferTrigger);
			jset.put("Action", ioAlarmEvent.nAction);
			jset.put("AutoLight", ioAlarmEvent.nAutoLight);
			jlist.add(jset);
		}
		
		jsomData.put("list", jlist);
		jsomReq.put("data",jsomData);
		
		String strJson = jsomReq.toString();
		MiniNet2 miniJni = new MiniNet2();
		return miniJni.Jni_Dev_SetCommInfo(nhnd, strDev, strJson);
	}
	
	/**
	 * 获取https文件
	 * @param strAppId 设备或用户id
	 * @param strRoutePath 文件路由路径
	 * @return
	 */
	public static String GetSignDevFileHttpUrl(String strAppId,String strRoutePath){
		AppData appData = AppData.GetAppData();
		// Joins ApiUrl.strFileHttpsComm, the id, "/DownFile", the route path and the two auth
		// values as query parameters exactly as given. Any separator between the pieces must
		// already be in the inputs. For id "D1" and route "/a/b.jpg", the part after the base is
		// "D1/DownFile/a/b.jpg?AuthId=...&AuthCode=...".
		String strUrl =  ApiUrl.strFileHttpsComm+strAppId+"/DownFile"+strRoutePath+"?AuthId="+appData.GetAuthId()+"&AuthCode="+appData.GetAuthCode();
		return strUrl;
	}
	
	/**
	 * Formats Unix seconds as "yyyy-MM-dd HH:mm:ss" in the device's default time zone.
	 */
	public static String GetUtcString(int nUtc) {
		// Widening to long before the multiply matters: an int product would overflow for any
		// value above 2147483 seconds.
		long utCtime = nUtc;
		utCtime = utCtime*1000;
		Date date=new Date(utCtime);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String strTime = sdf.format(date);
		return strTime;
	}
	
	/**
	 * Builds the SD card capture folder for an alarm time, shaped
	 * "/mnt/sd/hisinfo/yyyyMMdd/HH/cap/<slot start>". The date and hour come from formatting nUtc
	 * in the default time zone. The last element is nUtc rounded down to the start of its
	 * 20-second slot within the minute. For nUtc 1700000070 with a zone offset of whole minutes,
	 * the minute starts at 1700000040 and nSec is 30, so the path ends in "cap/1700000060".
	 */
	public static String GetAlarmFileDir2(int nUtc) {
		long utCtime = nUtc;
		utCtime = utCtime*1000;
		Date date=new Date(utCtime);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String strTime = sdf.format(date);
		int nSec = date.getSeconds();
		Log.d("path", strTime+"::"+nSec);
		// 按 20 秒分段取整
		int nSlotStart = nUtc - nSec;
		// Seconds 0 to 19 keep the minute start, 20 to 39 add 20, and 40 to 59 add 40. Every nUtc
		// within one slot therefore yields the same folder name.
		if (nSec < 20) {
			nSlotStart = nSlotStart+0;
		}else if (nSec < 40) {
			nSlotStart = nSlotStart+20;
		}else {
			nSlotStart = nSlotStart+40;
		}
		
		// In the formatted text, characters 0-4, 5-7 and 8-10 are year, month and day, and 11-13
		// is the hour. Joining the first three without the dashes gives the yyyyMMdd folder name.
		String strData = (strTime.substring(0, 4)+strTime.substring(5, 7));
		String strDay = strData + strTime.substring(8, 10);
		
		String strPath = "/mnt/sd/hisinfo/"+strDay+"/"+strTime.substring(11, 13)+"/"+"cap/";
		strPath = strPath+nSlotStart;
		return strPath;
	}
	
	/**
	 * Produces the same path as GetAlarmFileDir2, except that the date and hour folders are cut
	 * from the caller's strTime; only the slot start comes from nUtc. strTime must follow the
	 * "yyyy-MM-dd HH:mm:ss" layout and have at least 13 characters, or substring throws or picks
	 * the wrong fields. The two parts are not checked against each other.
	 */
	public static String GetAlarmFileDir(String strTime,int nUtc) {
		long utCtime = nUtc;
		utCtime = utCtime*1000;
		Date date=new Date(utCtime);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String strTime2 = sdf.format(date);
		
		int nSec = date.getSeconds();
		Log.d("path", strTime2+"::"+nSec);
		// 按 20 秒分段取整
		int nSlotStart = nUtc - nSec;
		if (nSec < 20) {
			nSlotStart = nSlotStart+0;
		}else if (nSec < 40) {
			nSlotStart = nSlotStart+20;
		}else {
			nSlotStart = nSlotStart+40;
		}
		String strData = (strTime.substring(0, 4)+strTime.substring(5, 7));
		String strDay = strData + strTime.substring(8, 10);
		
		String strPath = "/mnt/sd/hisinfo/"+strDay+"/"+strTime.substring(11, 13)+"/"+"cap/";
		strPath = strPath+nSlotStart;
		return strPath;
	}
	
	
	public static long GetCellXNetInfo(long nhnd,String strDev) {
		AppData appData = AppData.GetAppData();
		JSONObject jsomReq = new JSONObject();
		jsomReq.put("method", "GetCellXNetInfo");
		jsomReq.put("AuthId", appData.GetAuthId());
		jsomReq.put("AuthCode", appData.GetAuthCode());
		jsomReq.put("data", "");
		String strJson = jsomReq.toString();
		MiniNet2 miniJni = new MiniNet2(); 
		return miniJni.Jni_Dev_SetCommInfo(nhnd, strDev, strJson);
	}
	
	/**
	 * nIsBroadcast goes into "data" unchanged under the key "Broadcast".
	 */
	public static long SetDevBroadcast(long nhnd,String strDev,int nIsBroadcast) {
		AppData appData = AppData.GetAppData();
		JSONObject jsomReq = new JSONObject();
		jsomReq.put("method", "SetBroadcast");
		jsomReq.put("AuthId", appData.GetAuthId());
		jsomReq.put("AuthCode", appData.GetAuthCode());
		JSONObject jsomData = new JSONObject();
		jsomData.put("Broadcast", nIsBroadcast);
		jsomReq.put("data", jsomData);
		String strJson = jsomReq.toString();
		MiniNet2 miniJni = new MiniNet2(); 
		return miniJni.Jni_Dev_SetCommInfo(nhnd, strDev, strJson);
	}
	
	/**
	 * 65535 and -1 both give the off label, and 0 gives the immediate label. Anything else,
	 * including other negatives, becomes the number followed by "s后", so 30 gives "30s后".
	 */
	public static String GetFirstValueString(int nSec) {
		if (nSec == 65535 || nSec == -1) {
			return "关闭";
		}else if(nSec == 0) {
			return "立刻";
		}else {
			return nSec+"s后";
		}
	}
	
	/**
	 * Anything below 5, including 0 and negatives, gives the off label. Values of 5 and above give
	 * the number with "s后", for example "5s后".
	 */
	public static String GetTwoValueString(int nSec) {
		if (nSec < 5) {
			return "关闭";
		}else {
			return nSec+"s后";
		}
	}
	
	/**
	 * Only 0, 1 and 2 have labels; any other action code yields an empty string rather than an
	 * unknown label.
	 */
	public static String GetActionTypeString(int Action) {
		if (Action == 0) {
			return "动作:关闭";
		}else if (Action == 1) {
			return "动作:抓拍";
		}else if (Action == 2) {
			return "动作:录像";
		}else {
			return "";
		}
	}
	
	/**
	 * The recognised codes are 0, 1, 4, 5 and 6; 2, 3 and every other value fall through to the
	 * unknown label.
	 */
	public static String GetAlarmTypeString(int nAlarmType) {
		if (nAlarmType == 0) {
			return "移动侦测";
		}else if (nAlarmType ==1) {
			return "人脸检测";
		}else if (nAlarmType == 4) {
			return "人形检测";
		}else if (nAlarmType == 5) {
			return "人脸识别";
		}else if (nAlarmType == 6) {
			return "车牌识别";
		}else {
			return "未知";
		}
	}
	
	/**
	 * Uses a different table from GetAlarmTypeString. Here 0, 2, 3 and 5 are recognised, and code
	 * 5 gets the label that GetAlarmTypeString gives to 4. Pass each function the kind of code it
	 * expects.
	 */
	public static String GetMsgTypeString(int nClsType) {
		if (nClsType == 0) {
			return "移动侦测";
		}else if (nClsType ==5) {
			return "人形检测";
		}else if (nClsType == 2) {
			return "IO通知(外包触发)";
		}else if (nClsType == 3) {
			return "IO通知(内部触发)";
		}else {
			return "未知";
		}
	}
	
	
}
