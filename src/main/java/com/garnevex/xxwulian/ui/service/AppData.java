/*
 * Acts as the process-wide hub between a native client SDK, a WebSocket signalling connection and
 * the app's screens. SDK callbacks such as JSON commands, device broadcasts, connection events and
 * video frames are parsed here. They are stored in lock-guarded maps of local devices, remote
 * devices, downloads and pending connection tasks, then forwarded as numbered Message codes
 * through UiMessagehandler_ to every registered IUIMessage. A background thread polls the SDK for
 * request timeouts and, every 10000 ticks, fetches or probes the message server address, while
 * ConnectHandler redials servers after a disconnect. Callers must run onCreate and then
 * initMiniNet before IniDir or any method that touches mJnisdk_ or the device maps;
 * loadInitialData then builds the WebSocket URL from a decrypted remote config and opens the
 * socket, which reopens itself 5 seconds after a close.
 */
package com.garnevex.xxwulian.ui.service;

import android.app.Application;
import android.content.res.Configuration;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.bytedance.applog.AppLog;
import com.bytedance.applog.InitConfig;
import com.ixretro.sdk.base.IBigTranOver;
import com.ixretro.sdk.base.IClient;
import com.ixretro.sdk.base.IRtcIceLis;
import com.ixretro.sdk.base.MiniNet2;
import com.garnevex.http.HttpCallBack;
import com.garnevex.http.HttpOp;
import com.garnevex.xxwulian.R;
import com.garnevex.xxwulian.ui.ApiService;
import com.garnevex.xxwulian.ui.model.DevInfoModel;
import com.garnevex.xxwulian.ui.model.DevStreamInfo;
import com.garnevex.xxwulian.ui.wsvideo.AESCipher;
import com.garnevex.xxwulian.ui.wsvideo.JWebSocketClient;
import com.garnevex.xxwulian.ui.wsvideo.WebSocketMsgCallback;
import com.umeng.commonsdk.UMConfigure;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONException;

public class AppData extends Application implements IClient, IBigTranOver, IRtcIceLis {
    /**
     * Progress record for one capture or file request, keyed in downInfoMap by the request id the
     * SDK returned; OnDownInfoNotify fills in the size, name and state as notifications arrive.
     */
    public class DownFileInfo//文件下载信息类
    {
        public String strDevId;
        public String strFilePath;
        public String strName;
        public long nAclen = 0;//已下载长度
        public long nFileSize = 0;//文件大小
        /**
         * Until the first DownInfoNotify arrives this keeps its default 0, so a freshly queued
         * request reads as finished; only the first notification sets it to 1.
         */
        public int nDownState = 0;//0 下载完毕 1 下载中
    };
    /**
     * Published by initMiniNet, not onCreate, so GetAppData returns null until the SDK has been
     * created.
     */
    static AppData G_appData = null;
    static String tag = "AppData";
    /**
     * Created in initMiniNet; every method that calls into it assumes initMiniNet has already run.
     */
    MiniNet2 mJnisdk_ = null;
    long mnObjId_ = 0;

    /**
     * Fair lock guarding localDevMaps_, remoteDevMaps_, downInfoMap and the reads and writes of
     * mDevCtlSerSet; the longest-waiting thread acquires it first.
     */
    Lock objlock_ = new ReentrantLock(true);
    /**
     * Guards mConnInfoTaskMap_ only, so connection callbacks do not contend with device-map
     * readers.
     */
    Lock mConnLock_ = new ReentrantLock(true);
    /**
     * Guards mVideoListenerMap; it is held while a frame is delivered, so registration waits for
     * any in-flight frame.
     */
    Lock mVideoLock_ = new ReentrantLock(true);
    /**
     * One frame listener per channel or device id; OnFrameData looks frames up by device id, so
     * the keys used here must match the ids the SDK reports.
     */
    private HashMap<String, IVideoListener> mVideoListenerMap = new HashMap<String, IVideoListener>();

    /**
     * Pending work per connection id in "ip|port" form, run once when OnConneced or OnConnectFail
     * reports that id.
     */
    private HashMap<String, ConnTaskInfo> mConnInfoTaskMap_ = new HashMap<String, ConnTaskInfo>();
    private Thread m_CheckDataThread;

    /**
     * Devices discovered by LAN broadcast, keyed by device id; entries are added by OnBroadData
     * and never replaced there.
     */
    private Map<String, DevInfoModel> localDevMaps_;
    /**
     * Devices from the user's account list; SetRemoteDevs swaps in a whole new map, and
     * UpdateRemoteDevStatus edits entries in place.
     */
    private Map<String, DevInfoModel> remoteDevMaps_;

    private Map<Long, DownFileInfo> downInfoMap = new HashMap<Long, DownFileInfo>();
    /**
     * Control-server "ip|port" ids collected from the remote device list; OnDiscon reconnects only
     * ids in this set or the message server.
     */
    private HashSet<String> mDevCtlSerSet = new HashSet<String>();

    public void SetUserId(long dwUserId) {
        mlUserId = dwUserId;
    }

    public void SetUserName(String strName) {
        StrUserName = strName;
    }

    public String GetUserName() {
        return StrUserName;
    }

    /**
     * Needs initMiniNet first because it calls into mJnisdk_; it creates the player, snapshot and
     * capture directories, then initializes the player and the big-file manager with this object
     * as its callback.
     */
    public void IniDir() {
        // GetBasePath ends the path with a separator when storage is mounted, e.g.
        // "<root>/<app>/<dir>/", and the substring below drops that last character to give
        // "<root>/<app>/<dir>".
        String strPlayerPath = GetBasePath(ApiUrl.strPlayerDir);
        GetBasePath(ApiUrl.strSnapshot);
        GetBasePath(ApiUrl.strCapture);
        // 去掉末尾的路径分隔符
        String strStorePath = strPlayerPath.substring(0, strPlayerPath.length() - 1);
        mJnisdk_.Jni_Player_SetStorePath(strStorePath);
        mJnisdk_.Jni_Player_Ini();
        mJnisdk_.Jni_IniClientBigTranMgr(this);
    }

    private List<IUIMessage> m_IUIMessageList = new ArrayList<IUIMessage>();
    /**
     * The no-argument Handler binds to the looper of the thread that constructs AppData, so
     * OnUIMessage runs there for every listener in registration order, whatever thread posted the
     * message.
     */
    Handler UiMessagehandler_ = new Handler() {
        public void handleMessage(Message msg) {   // handle message
            super.handleMessage(msg);
            Iterator<IUIMessage> con = m_IUIMessageList.iterator();
            while (con.hasNext()) {
                IUIMessage iUIMessage = con.next();
                iUIMessage.OnUIMessage(msg);
            }
        }
    };

    /**
     * Lets other classes push a Message through the same fan-out that SDK callbacks use.
     */
    public void AddMsg(Message msg) {
        UiMessagehandler_.sendMessage(msg);
    }

    /**
     * ownid is fresh each process start; loadInitialData puts it into the WebSocket URL, and
     * onMessage accepts only messages addressed to it, so onCreate must run before either.
     */
    public void onCreate() {
        super.onCreate();
        ownid = UUID.randomUUID().toString();
        this.invite_peerid = "RHZL-00-D8DO-894A-00000607";
        this.peerid = "RHZL-00-KZ8P-5F4F-00002640";
        startService(new android.content.Intent(this, com.garnevex.xxwulian.ui.TipService.class));
    }

    /**
     * Order matters here: the maps must exist before Jni_CreateClient can deliver callbacks that
     * use them, and the check thread starts last because it calls into mJnisdk_ straight away.
     */
    public void initMiniNet() {
        mJnisdk_ = new MiniNet2();

        localDevMaps_ = new HashMap<String, DevInfoModel>();
        remoteDevMaps_ = new HashMap<String, DevInfoModel>();
        mJnisdk_.Jni_CreateClient(this, 1);
        // An empty name makes GetBasePath create the app's root folder "<root>/<app>/".
        GetBasePath("");
        G_appData = this;
        m_CheckDataThread = new Thread(CheckDataRun);
        m_CheckDataThread.start();
    }

    /**
     * Fetches the global config over HTTP; only a response whose code is 200 changes controlPort,
     * controlDomain or wsurl, and failures from either callback leave the old values in place.
     */
    public void loadInitialData() {
        ApiService apiService = new ApiService(this);
        String endpoint = "index/getGlobalConfig.php";
        apiService.getRequest(endpoint, response -> {
            try {
                org.json.JSONObject jsonObject = new org.json.JSONObject(response);
                int code = jsonObject.getInt("code");
                if (code == 200) {
                    String base64 = jsonObject.getString("data");
                    String key = "YOUR_AES_KEY";
                    // The data field is decrypted with AESCipher before parsing, so the payload is
                    // an encrypted string, not plain JSON.
                    String dataStr = AESCipher.decrypt(base64, key);
                    org.json.JSONObject data = new org.json.JSONObject(dataStr);
                    controlPort = data.getInt("control_port");
                    controlDomain = data.getString("control_domain");
                    String video_stream_domain = data.getString("video_stream_domain");

                    if (!video_stream_domain.isEmpty()) {
                        wsurl = "ws://" + video_stream_domain + "/wswebclient/" + ownid;
                        // A socket that already exists is kept; a second config load does not open
                        // another one, and the new URL is used only when onClose builds the next
                        // client.
                        if (client_ == null) {
                            CreateWebSocket();
                        }
                    }
                }
            } catch (Exception e) {
                // A bad config is logged; rethrown here it would crash the main thread.
                Log.e("AppData", "getGlobalConfig error: " + e.getMessage());
            }
        }, error -> {
        });
    }

    //友盟SDK模块
    public void initUmengSDK() {
        // Only turns on the SDK's log output; no init call for that SDK appears in this method.
        UMConfigure.setLogEnabled(true);
    }

    public static AppData GetAppData() {
        return G_appData;
    }

    long mlUserId = 0;
    String mstrAuthId = "";
    String mstrAuthCode = "";

    public void SetAuthInfo(String strAuthId, String strAuthCode) {
        mstrAuthId = strAuthId;
        mstrAuthCode = strAuthCode;
    }

    public String GetAuthId() {
        return mstrAuthId;
    }

    public String GetAuthCode() {
        return mstrAuthCode;
    }

    String StrUserName = "";

    String mstrMsgSerIpPort = "";
    String mstrMsgSerIp = "";
    int m_MsgSerPort = 5500;

    /**
     * strIpPort must be "ip|port"; the port half is parsed with Integer.parseInt, so a missing or
     * non-numeric port throws before any connect.
     */
    public void ConnectServerOrDev(String strIpPort) {
        String[] strtemp = strIpPort.split("\\|");
        int nport = Integer.parseInt(strtemp[1]);
        // A status below 100 is treated as not connected, so an open or pending link is not
        // dialled twice.
        if (mJnisdk_.Jni_IsConnectTurnOrDev(strIpPort) < 100) {
            mJnisdk_.Jni_ConnectTurnOrDev(strtemp[0], nport);
        }
    }

    /**
     * Returns the live shared record rather than a copy, or null when the id is unknown or already
     * removed.
     */
    public DownFileInfo GetFileDownInfo(long lReqId) {
        objlock_.lock();
        DownFileInfo downFileInfo = null;
        if (downInfoMap.containsKey(lReqId)) {
            downFileInfo = downInfoMap.get(lReqId);
        }
        objlock_.unlock();
        return downFileInfo;
    }

    /**
     * A request id above zero means the SDK accepted the capture; the picture is then routed into
     * the capture directory with an empty remote file name, and a progress record is created for
     * it.
     */
    public long OnDevCapturePic(long ncon, String strDevId) {
        MiniNet2 jniSdk = new MiniNet2();
        long lReqId = jniSdk.Jni_Dev_GetCapturePic(ncon, strDevId);
        Log.i("wlb", "reqId ---> " + lReqId);
        if (lReqId > 0) {
            jniSdk.Jni_ClientBigReqPut(lReqId, GetBasePath(ApiUrl.strCapture), "");
            objlock_.lock();
            DownFileInfo info = new DownFileInfo();
            info.strDevId = strDevId;
            info.strFilePath = "";
            info.nAclen = 0;
            info.nFileSize = 0;
            downInfoMap.put(lReqId, info);
            objlock_.unlock();
        }
        return lReqId;
    }

    /**
     * Same flow as OnDevCapturePic but for a named device file, which lands in the download
     * directory; the request id is the handle for progress, cancel and removal.
     */
    public long OnDownDevFile(long ncon, String strDevId, String strFilePath) {
        MiniNet2 jniSdk = new MiniNet2();
        long lReqId = jniSdk.Jni_Dev_DownFile(ncon, strDevId, strFilePath, 0);
        Log.i("wlb", "reqId ---> " + lReqId);
        if (lReqId > 0) {
            jniSdk.Jni_ClientBigReqPut(lReqId, GetBasePath(ApiUrl.strDownDir), strFilePath);
            objlock_.lock();
            DownFileInfo info = new DownFileInfo();
            info.strDevId = strDevId;
            info.strFilePath = strFilePath;
            info.nAclen = 0;
            info.nFileSize = 0;
            downInfoMap.put(lReqId, info);
            objlock_.unlock();
        }
        return lReqId;
    }

    public int OnCancelDownFile(long ncon, String strDevId, long lReqId) {
        MiniNet2 jniSdk = new MiniNet2();
        // The remote cancel is sent only for a connection handle above 100; the local record is
        // dropped either way, and the return is 1 only if a record existed.
        if (ncon > 100) {
            Log.d("OnCancelDownFile", "OnCancelDownFile: " + strDevId);
            jniSdk.Jni_ClientBigCancelReq(ncon, strDevId, lReqId);
        }
        objlock_.lock();
        int nRet = 0;
        if (downInfoMap.containsKey(lReqId)) {
            downInfoMap.remove(lReqId);
            nRet = 1;
        }
        objlock_.unlock();
        return nRet;
    }

    /**
     * Drops the progress record without telling the device; returns 1 if one was present, else 0.
     */
    public int OnRemoveDownInfo(long lReqId) {
        objlock_.lock();
        int nRet = 0;
        if (downInfoMap.containsKey(lReqId)) {
            downInfoMap.remove(lReqId);
            nRet = 1;
        }
        objlock_.unlock();
        return nRet;
    }

    @Override
    public void OnIncoming(long nConId, String strServerIpPort) {

    }

    /**
     * Entry point for JSON commands from the SDK: each is routed by its Url field to a handler,
     * which ends up posting a numbered Message to the UI listeners.
     */
    @Override
    public void OnNetData(long nConId, String strJsonCmd) {//收到jason
        Log.d("IClient", "OnDataString: " + strJsonCmd);
        JSONObject obj = JSONObject.parseObject(strJsonCmd);
        // A null parse result is logged and dropped; the getString and equals calls below expect
        // Url to be present.
        if (obj == null) {
            Log.d("IClient", "OnData-JsonErr: " + strJsonCmd);
            return;
        }

        long nRid = obj.getLong("RId");
        String strUrl = obj.getString("Url");
        if (strUrl.equals("GetLookDevStream"))//获取看视频码流返回
        {
            GetLookDevStream(obj);
        } else if (strUrl.equals("SetComm")) //透传消息包括 ptz音频对讲等
        {
            SetComm(obj);
        } else if (strUrl.equals("OnUserMsgNotify"))//收到报警推送消息
        {
            OnUserMsgNotify(obj);
        } else if (strUrl.equals("OnUserDevStatusNotify")) {
            OnUserDevStatusNotify(obj);
        } else if (strUrl.equals("DownInfoNotify")) {
            OnDownInfoNotify(obj);
        } else {
            Log.d("IClient", "No handle");
        }
    }

    /**
     * Sends {"Url":"OnUserMsgLogin","RId":...,"UserId":...} as UTF-8 on the new message-server
     * link so the server can push this user's alarms and device status; an encoding or send
     * exception is swallowed.
     */
    void OnLoginMsgServer(long nConId)//向msgser登录通知包
    {
        JSONObject obj = new JSONObject();
        obj.put("Url", "OnUserMsgLogin");
        obj.put("RId", mJnisdk_.Jni_Net_GetReqId());
        obj.put("UserId", mlUserId);

        String strJson = obj.toJSONString();
        try {
            byte[] data = strJson.getBytes("utf-8");
            mJnisdk_.Jni_Net_SendData(nConId, data);
        } catch (Exception err) {

        }

    }

    /**
     * The model is built from the broadcast JSON; when it carries no IP, the sender's address from
     * strIpPort is combined with the port the device announced.
     */
    @Override
    public void OnBroadData(String strIpPort, String strJsonCmd) //收到设备广播包
    {
        Log.d("IClient", "OnBroadData: " + strJsonCmd + " ipprot:" + strIpPort);
        DevInfoModel devInfoModel = new DevInfoModel(strJsonCmd, 1);
        if (devInfoModel.GetIp() == null) {
            String[] strtemp = strIpPort.split("\\|");
            devInfoModel.SetIpPort(strtemp[0] + "|" + devInfoModel.GetPort());
            devInfoModel.SetIp(strtemp[0]);

        }
        Log.d("IClient", "devID: " + devInfoModel.GetDevId());
        // Ids of five characters or fewer are ignored; for a known id the first stored model is
        // kept, so later broadcasts do not update it.
        if (devInfoModel.GetDevId() != null && devInfoModel.GetDevId().length() > 5) {
            objlock_.lock();
            if (!localDevMaps_.containsKey(devInfoModel.GetDevId())) {
                localDevMaps_.put(devInfoModel.GetDevId(), devInfoModel);
            } else {
                DevInfoModel dev = localDevMaps_.get(devInfoModel.GetDevId());

            }
            objlock_.unlock();
        }
        Log.d("IClient", "localDevMaps_.size(): " + localDevMaps_.size());
        // Message 0 goes out for every broadcast, even one that stored nothing, so listeners
        // re-read the local list with GetLocalDevMaps_.
        Message msg = new Message();
        msg.what = 0;
        UiMessagehandler_.sendMessage(msg);
    }

    /**
     * Waiting tasks run with result 0 and the entry is removed, so a later AddConnedTask starts a
     * fresh queue.
     */
    @Override
    public void OnConnectFail(String strIpPort) {
        Log.d("IClient", "OnConnectFail: " + strIpPort);
        mConnLock_.lock();
        if (mConnInfoTaskMap_.containsKey(strIpPort)) {
            ConnTaskInfo task = mConnInfoTaskMap_.get(strIpPort);
            task.OnHandle(0);
            mConnInfoTaskMap_.remove(strIpPort);
        }
        mConnLock_.unlock();
        // A failed message-server link is redialled at once, with no delay, so failures keep
        // producing new attempts.
        if (mstrMsgSerIpPort.equals(strIpPort)) {
            mJnisdk_.Jni_ConnectTurnOrDev(mstrMsgSerIp, m_MsgSerPort);
        }
    }

    /**
     * Waiting tasks for this id run with result 1; the entry stays in the map but OnHandle has
     * emptied its queue.
     */
    @Override
    public void OnConneced(long nConId, String strId) {
        Log.d("IClient", "OnConneced: " + strId + "--conid: " + nConId);
        mConnLock_.lock();
        if (mConnInfoTaskMap_.containsKey(strId)) {
            // The lookup by a new String works because HashMap compares keys with equals, not
            // identity.
            ConnTaskInfo task = mConnInfoTaskMap_.get(new String(strId));
            task.OnHandle(1);
        }
        mConnLock_.unlock();
        // Only the message-server link gets the login packet; device and control links just
        // release their tasks.
        if (mstrMsgSerIpPort.equals(strId)) {
            Log.d("IClient", "mstrMsgSerIpPort: " + strId);
            OnLoginMsgServer(nConId);
        }

    }

    /**
     * Only control servers listed in mDevCtlSerSet and the message server get a reconnect; other
     * ids are just logged.
     */
    @Override
    public void OnDiscon(long connId, String connStrId) {
        Log.d("IClient", "OnDiscon: " + connStrId);
        objlock_.lock();
        boolean bNeedConnect = false;
        if (mDevCtlSerSet.contains(connStrId) || mstrMsgSerIpPort.equals(connStrId)) {
            bNeedConnect = true;
        } else {
            Log.d("IClient", connStrId + " OnDiscon");
        }
        objlock_.unlock();
        Log.d("IClient", "OnDiscon2: ");
        // The redial is posted to ConnectHandler with what 10 and the id as obj, so it runs on the
        // handler's thread after this callback returns.
        if (bNeedConnect) {
            Message msg = new Message();
            msg.what = 10;
            msg.obj = connStrId;
            ConnectHandler.sendMessage(msg);
        }
    }

    int m_nMsgSerListReq = 0;
    /**
     * Handles only what 10: splits the "ip|port" id and redials it; any other code is ignored.
     */
    Handler ConnectHandler = new Handler() {
        public void handleMessage(Message msg) {   // handle message
            super.handleMessage(msg);
            if (msg.what == 10) {
                String strMsg = (String) msg.obj;
                String[] strtemp = strMsg.split("\\|");
                int nport = Integer.parseInt(strtemp[1]);
                mJnisdk_.Jni_ConnectTurnOrDev(strtemp[0], nport);
            }
        }
    };

    // 后台检测线程：处理大文件超时，每10秒获取或检查消息服务器连接
    private Runnable CheckDataRun = new Runnable() {
        // Loops forever at about a 50 ms period; an interrupt is printed and the loop carries on,
        // so the thread does not stop.
        @Override
        public void run() {
            long lLastTick = 0;
            while (true) {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // Called every iteration so big-file requests that have gone quiet are timed out
                // by the SDK.
                mJnisdk_.Jni_ClientBigTimeOutCheck();
                long lTick = mJnisdk_.Jni_GetTickCount();
                // lLastTick starts at 0, so the first server check happens as soon as the tick
                // count passes 10000; after that one runs each time 10000 more ticks have gone by.
                if (lTick - lLastTick > 10000) {
                    // A logged-in user (id above 0) with no usable server address, meaning under
                    // 10 characters, triggers an HTTP lookup; m_nMsgSerListReq marks that a lookup
                    // is in flight.
                    if (mlUserId > 0 && mstrMsgSerIpPort.length() < 10) {
                        HttpOp httpOp = new HttpOp();
                        m_nMsgSerListReq = 1;
                        httpOp.SendGetData(ApiUrl.strGetUsedUserMsgSerListUrl, null, new HttpCallBack() {
                            @Override
                            public void onResponse(String strUrl, int nCode, String strBody) {
                                // Only the first server in the list is used; its IP and port are
                                // saved both separately and as the "IP|Port" key that the
                                // connection callbacks compare against.
                                JSONObject obj = JSON.parseObject(strBody);
                                if (obj.getIntValue("code") == 200) {
                                    JSONArray serList = obj.getJSONArray("list");
                                    if (serList.size() > 0) {
                                        JSONObject ser = serList.getJSONObject(0);
                                        mstrMsgSerIp = ser.getString("IP").trim();
                                        m_MsgSerPort = ser.getIntValue("Port");
                                        mstrMsgSerIpPort = ser.getString("IP") + "|" + ser.getIntValue("Port");
                                        mJnisdk_.Jni_ConnectTurnOrDev(mstrMsgSerIp, m_MsgSerPort);
                                    }
                                }
                                // Cleared on both success and failure, so the probe branch below
                                // can run again on a later round.
                                m_nMsgSerListReq = 0;
                            }

                            @Override
                            public void onFailure(String strUrl, IOException e) {
                                m_nMsgSerListReq = 0;
                            }
                        });
                    } else if (m_nMsgSerListReq == 0 && mstrMsgSerIpPort.length() > 10) {
                        // With a full address and no lookup pending, the link state is only
                        // queried; the result is not used here.
                        mJnisdk_.Jni_IsConnectTurnOrDev(mstrMsgSerIpPort);
                    }
                    lLastTick = lTick;
                }
            }
        }
    };

    @Override
    public void OnBigFileOver(long lReqId, long ncon, String strDevId, String strFilePath, String strName) {//文件下载结束通知

    }

    @Override
    public void OnReqTimeOut(int nTimerId, String strReqId, String strClientDevId) {

    }

    @Override
    public void SetBigObjectId(long lObjectId) {

    }

    /**
     * The first listener per channel wins: a second registration for the same id returns 0 and
     * leaves the existing listener in place.
     */
    public int AddVideoLis(String strChnId, IVideoListener listener) {
        int nret = 0;
        mVideoLock_.lock();
        if (!mVideoListenerMap.containsKey(strChnId)) {
            mVideoListenerMap.put(strChnId, listener);
            nret = 1;
        }
        mVideoLock_.unlock();
        return nret;
    }

    // RTC video opened with AppData as its listener: each frame goes to the screen registered for the device.
    @Override
    public void OnFrameData(String strDevId, int nFrmType, int nWidth, int nHeight, byte[] y, int yLen, byte[] u, int uLen, byte[] v, int vLen) {
        // Frames for ids with no registered listener are dropped; the listener gets width and
        // height before the frame type, which is a different order from this callback's.
        mVideoLock_.lock();
        if (mVideoListenerMap.containsKey(strDevId))
            mVideoListenerMap.get(strDevId).OnFrame(strDevId, nWidth, nHeight, nFrmType, y, yLen, u, uLen, v, vLen);
        mVideoLock_.unlock();
    }

    @Override
    public int OnPreDeFrame(String strDevId, int nFrmType, byte[] buf, int nLen, int nOutLen) {
        return 0;
    }

    @Override
    public void OnIceStatus(String strDevId, int nState) {
    }

    /**
     * Removal is keyed on the channel id alone; returns 1 if an entry was removed, else 0.
     */
    public int RemoveVideoLis(String strChnId, IVideoListener listener) {
        int nret = 0;
        mVideoLock_.lock();
        if (mVideoListenerMap.containsKey(strChnId)) {
            mVideoListenerMap.remove(strChnId);
            nret = 1;
        }
        mVideoLock_.unlock();
        return nret;
    }

    /**
     * The SDK reports its client object id here; the value is stored in mnObjId_.
     */
    @Override
    public void SetObjectId(long lObjectId) {
        mnObjId_ = lObjectId;
    }

    public void ReqUserDevList() {
        DevHttp devPost = new DevHttp();
        devPost.ReqUserDevList();
    }

    /**
     * Updates only devices already in the remote map, and posts message 200 only when one matched,
     * so status for unknown ids is dropped.
     */
    void UpdateRemoteDevStatus(String strDevId, String strIpPort, int nStatue) {
        objlock_.lock();
        int nRet = 0;
        if (remoteDevMaps_.containsKey(strDevId)) {
            nRet = 1;
            DevInfoModel devInfo = remoteDevMaps_.get(strDevId);
            devInfo.SetIpPort(strIpPort);
            devInfo.SetStatus(nStatue);
        }
        objlock_.unlock();
        if (nRet == 1) {
            Message msg = new Message();
            msg.what = 200;
            UiMessagehandler_.sendMessage(msg);
        }
    }


    /**
     * Builds a replacement map so devices that left the account list disappear; AV status and the
     * P2P flag are local state, so they are copied from the old entry with the same id.
     */
    public void SetRemoteDevs(List<DevInfoModel> devs) {
        objlock_.lock();
        Map<String, DevInfoModel> mapTemps = new HashMap<String, DevInfoModel>();
        for (DevInfoModel obj : devs) {
            if (remoteDevMaps_.containsKey(obj.GetDevId())) {
                DevInfoModel oldDev = remoteDevMaps_.get(obj.GetDevId());
                obj.SetAVStatus(oldDev.GetAVStatus());
                obj.SetP2p(oldDev.GetP2p());
            }
            mapTemps.put(obj.GetDevId(), obj);
            String strIpPort = obj.GetDevIpPort();
            // Each control server is added to mDevCtlSerSet, so OnDiscon will reconnect it, and is
            // dialled now; a "ip|port" value without a numeric port throws mid-loop while the lock
            // is held.
            if (strIpPort != null) {
                if (!mDevCtlSerSet.contains(strIpPort)) {
                    mDevCtlSerSet.add(strIpPort);
                }
                String[] strtemp = strIpPort.split("\\|");
                int nport = Integer.parseInt(strtemp[1]);
                mJnisdk_.Jni_ConnectTurnOrDev(strtemp[0], nport);
            }
        }
        // Swapped in under objlock_, so readers see either the old or the new map and never a
        // partly built one.
        remoteDevMaps_ = mapTemps;
        objlock_.unlock();
        Message msg = new Message();
        msg.what = 200;
        UiMessagehandler_.sendMessage(msg);
    }

    /**
     * The caller's list is cleared and refilled with clones, so callers can edit their copies
     * without touching the shared models; clones that come back null are skipped.
     */
    public void GetRemoteDevMaps_(List<DevInfoModel> devs) {
        devs.clear();
        objlock_.lock();
        for (String key : remoteDevMaps_.keySet()) {
            DevInfoModel value = remoteDevMaps_.get(key);
            DevInfoModel dev = (DevInfoModel) value.clone();
            if (dev != null) {
                devs.add(dev);
            }
        }
        Log.i("wlb", "devList.size() ---> " + devs.size());
        objlock_.unlock();
    }

    /**
     * Same as GetRemoteDevMaps_ but for broadcast-discovered devices.
     */
    public void GetLocalDevMaps_(List<DevInfoModel> devs) {
        devs.clear();
        objlock_.lock();
        for (String key : localDevMaps_.keySet()) {
            DevInfoModel value = localDevMaps_.get(key);
            DevInfoModel dev = (DevInfoModel) value.clone();
            if (dev != null) {
                devs.add(dev);
            }
        }
        objlock_.unlock();
    }

    /**
     * nRemote above 0 selects the remote map, otherwise the local one; unlike the list getters
     * this returns the live shared model, not a clone.
     */
    public DevInfoModel GetDevInfo(String strDevId, int nRemote) {
        Log.i("devId", "devId:" + strDevId + " isRemoate:" + nRemote);
        DevInfoModel devInfo = null;
        objlock_.lock();
        if (nRemote > 0) {
            if (remoteDevMaps_.containsKey(strDevId)) {
                devInfo = remoteDevMaps_.get(strDevId);
            }
        } else {
            if (localDevMaps_.containsKey(strDevId)) {
                devInfo = localDevMaps_.get(strDevId);
            }
        }
        objlock_.unlock();
        return devInfo;
    }

    /**
     * Sets the P2P flag and AV status on the live model; SetRemoteDevs carries these two values
     * over when the list is refreshed. Always returns 0, even when the device is not found.
     */
    public int SetDevAVStatus(String strDevId, int nRemote, int nAVStatus, int nP2p) {
        DevInfoModel devInfo = null;
        objlock_.lock();
        if (nRemote > 0) {
            if (remoteDevMaps_.containsKey(strDevId)) {
                devInfo = remoteDevMaps_.get(strDevId);
            }
        } else {
            if (localDevMaps_.containsKey(strDevId)) {
                devInfo = localDevMaps_.get(strDevId);
            }
        }
        if (devInfo != null) {
            devInfo.SetP2p(nP2p);
            devInfo.SetAVStatus(nAVStatus);
        } else {
            Log.i("devmodel", "devmodel******No*********");
        }
        objlock_.unlock();
        return 0;
    }

    /**
     * Duplicates are detected by identity, and a repeat add returns 0; listeners are called in the
     * order they were added.
     */
    public int AddIUiMessLis(IUIMessage messlis) {
        int nret = 0;
        for (int i = 0; i < m_IUIMessageList.size(); i++) {
            if (m_IUIMessageList.get(i) == messlis) {
                nret = 0;
                return nret;
            }
        }
        m_IUIMessageList.add(messlis);
        nret = 1;
        Log.i("wlb", "m_IUIMessageList.size() ---> " + m_IUIMessageList.size());
        return nret;
    }

    /**
     * Removes the listener if present; the result is 1 whether or not it was found.
     */
    public int DelIUiMessLis(IUIMessage messlis) {
        int nret = 0;
        for (int i = 0; i < m_IUIMessageList.size(); i++) {
            if (m_IUIMessageList.get(i) == messlis) {
                m_IUIMessageList.remove(messlis);
                nret = 1;
                break;
            }
        }
        nret = 1;
        return nret;
    }

    /**
     * Tasks queue per connection id and run in order on the next connect or connect-fail callback
     * for that id. Because mConnLock_ is reentrant, a task that adds another task from inside
     * OnHandle is appended to the queue being drained and runs in the same pass.
     */
    public void AddConnedTask(String strConnId, IUITask devLis) {
        mConnLock_.lock();
        ConnTaskInfo connTaskInfo;
        if (mConnInfoTaskMap_.containsKey(strConnId)) {
            connTaskInfo = mConnInfoTaskMap_.get(strConnId);
            connTaskInfo.AddTask(devLis);
        } else {
            connTaskInfo = new ConnTaskInfo();
            connTaskInfo.AddTask(devLis);
            mConnInfoTaskMap_.put(strConnId, connTaskInfo);
        }
        mConnLock_.unlock();
    }

    /**
     * The raw StreamInfo string goes to listeners as message 1 inside DevStreamInfo; the parsed
     * object is not used, and a parse failure is ignored.
     */
    void GetLookDevStream(JSONObject obj) {
        String strDevId = obj.getString("DevId");
        String strStreamInfo = obj.getString("StreamInfo");
        JSONObject Streamobj = null;
        try {
            Streamobj = JSONObject.parseObject(strStreamInfo);

        } catch (Exception err) {

        }
        DevStreamInfo devInfo = new DevStreamInfo();
        Message msg = new Message();
        msg.what = 1;
        devInfo.mstrDevId = strDevId;
        devInfo.mstrDevStremInfo = strStreamInfo;
        msg.obj = devInfo;
        UiMessagehandler_.sendMessage(msg);
    }

    //client透传消息
    void SetComm(JSONObject obj) {
        // Maps the method of a pass-through reply to a UI message code, mostly through OnCommMsg
        // with the whole object as payload; unknown methods are only logged.
        String strMethod = obj.getString("method");

        if (strMethod.equals("GetRtcSdpOffer"))//消息透传返回
        {
            OnGetRtcSdpOffer(obj);
        } else if (strMethod.equals("GetAICfg"))//消息透传返回
        {
            OnCommMsg(obj, 327);
        } else if (strMethod.equals("SetAICfg"))//消息透传返回
        {
            OnCommMsg(obj, 328);
        } else if (strMethod.equals("GetCandis"))//消息透传返回
        {
            OnGetCandis(obj);
        } else if (strMethod.equals("VideoChnloadAudio"))//设备音频流返回
        {
            OnVideoChnloadAudio(obj);
        } else if (strMethod.equals("ReqRtcAuidoPlay"))//设备rtc语音对讲回应设备语音播放
        {
            OnReqRtcAuidoPlay(obj);
        } else if (strMethod.equals("GetSDDirInfo"))//获取sd卡目录返回
        {
            OnCommMsg(obj, 310);
        } else if (strMethod.equals("GetIpInfo"))//获取网络设置返回
        {
            OnCommMsg(obj, 320);
        } else if (strMethod.equals("SetIpInfo"))//设置网络返回
        {
            OnCommMsg(obj, 321);
        } else if (strMethod.equals("GetStoreInfo"))//获取存储返回
        {
            OnCommMsg(obj, 322);
        } else if (strMethod.equals("SetStoreInfo"))//设置存储返回
        {
            OnCommMsg(obj, 323);
        } else if (strMethod.equals("GetIoAlaEvent"))//获取IO报警事件返回
        {
            OnCommMsg(obj, 324);
            Log.d(tag, obj.toJSONString());
        } else if (strMethod.equals("SetIoAlaEvent"))//设置IO报警事件返回
        {
            OnCommMsg(obj, 325);
        } else if (strMethod.equals("GetFsByTime"))//按时间获取文件返回
        {
            OnCommMsg(obj, 311);
        } else if (strMethod.equals("GetCheckReg"))//获取侦测区域
        {
            OnCommMsg(obj, 329);
        } else if (strMethod.equals("SetCheckReg"))//设置侦测区域
        {
            OnCommMsg(obj, 330);
        } else if (strMethod.equals("GetAITimeCtl"))//获取侦测布防时间
        {
            OnCommMsg(obj, 331);
        } else if (strMethod.equals("SetAITimeCtl"))//设置侦测布防时间
        {
            OnCommMsg(obj, 332);
        } else if (strMethod.equals("GetStoreTimeCtl"))//获取录像计划时间
        {
            OnCommMsg(obj, 333);
        } else if (strMethod.equals("SetStoreTimeCtl"))//设置录像计划时间
        {
            OnCommMsg(obj, 334);
        } else {
            Log.d(tag, obj.toJSONString());
        }
    }

    /**
     * Listeners get the whole alarm object under code 326; the field reads here do not change the
     * message.
     */
    void OnUserMsgNotify(JSONObject obj)//推送报警消息回应
    {
        String strDevId = obj.getString("DevId");
        String strAlaId = obj.getString("AlaId");
        String strAlaIndex = obj.getString("AlaIndex");
        String strUTime = obj.getString("UTime");
        String strAlaType = obj.getString("AlaType");
        String strValue = obj.getString("Value");
        Message msg = new Message();
        msg.what = 326;
        msg.obj = obj;
        UiMessagehandler_.sendMessage(msg);
    }

    /**
     * Status is read as a string and parsed, so a value such as "1" or 1 both give 1; a
     * non-numeric value throws before the device is updated.
     */
    void OnUserDevStatusNotify(JSONObject obj)//更新设备状态
    {
        String strDevId = obj.getString("DevId");
        String strCtlIpport = obj.getString("CtlServer");
        int nstatus = Integer.parseInt(obj.getString("Status"));
        UpdateRemoteDevStatus(strDevId, strCtlIpport, nstatus);
    }

    /**
     * Only a 200 status is forwarded, as message 300 carrying the data sub-object; other statuses
     * are dropped silently.
     */
    void OnGetRtcSdpOffer(JSONObject obj)//pc转发回应，设备回应开始推送视频数据了
    {
        int nStatus = obj.getIntValue("status");
        String strDevId = obj.getString("DevId");
        if (nStatus == 200) {
            Message msg = new Message();
            msg.what = 300;
            msg.obj = obj.getJSONObject("data");
            UiMessagehandler_.sendMessage(msg);
        }
    }

    /**
     * Forwarded as message 301 whatever the status; the payload is the data.cands array, so a
     * reply without data throws here.
     */
    void OnGetCandis(JSONObject obj)//设备端的candis更新
    {
        int nStatus = obj.getIntValue("status");
        String strDevId = obj.getString("DevId");
        Message msg = new Message();
        msg.what = 301;
        msg.obj = obj.getJSONObject("data").getJSONArray("cands");
        UiMessagehandler_.sendMessage(msg);
    }

    void OnVideoChnloadAudio(JSONObject obj)//rtc 通知关闭音频结果
    {
        Message msg = new Message();
        msg.what = 302;
        msg.obj = obj;
        UiMessagehandler_.sendMessage(msg);
    }

    void OnReqRtcAuidoPlay(JSONObject obj)//设备端 开始和停止播放语音消息的通知
    {
        Message msg = new Message();
        msg.what = 303;
        msg.obj = obj;
        UiMessagehandler_.sendMessage(msg);
    }

    void OnGetSDDirInfo(JSONObject obj)//获取sd卡信息返回
    {
        Message msg = new Message();
        msg.what = 310;
        msg.obj = obj;
        UiMessagehandler_.sendMessage(msg);
    }

    /**
     * Shared path for pass-through replies: nHandle becomes msg.what and the full JSON object is
     * the payload.
     */
    public void OnCommMsg(JSONObject obj, int nHandle)//通用的jason消息
    {
        Message msg = new Message();
        msg.what = nHandle;
        msg.obj = obj;
        UiMessagehandler_.sendMessage(msg);
    }

    /**
     * Updates progress for a known request id and marks it finished once the received length
     * reaches the size; e.g. AcLen 4096 of FileSize 10240 gives state 1, and AcLen 10240 gives 0.
     * Unknown ids are only logged.
     */
    void OnDownInfoNotify(JSONObject obj)//文件下载信息通知
    {
        Long lReqId = obj.getLong("RId");
        String strDevId = obj.getString("DevId");
        Long lAclen = obj.getLong("AcLen");
        objlock_.lock();
        if (downInfoMap.containsKey(lReqId)) {
            DownFileInfo info = downInfoMap.get(lReqId);
            info.nAclen = lAclen;
            info.nFileSize = obj.getLong("FileSize");
            info.nDownState = 1;
            info.strName = obj.getString("Name");
            if (info.nAclen >= info.nFileSize) {
                info.nDownState = 0;
            }
        } else {
            Log.i(tag, "OnDownInfoNotify ---> " + lReqId);
        }
        objlock_.unlock();
    }

    /**
     * True when anything exists at the path, file or directory.
     */
    public boolean FileIsExit(String strPath) {
        File file = new File(strPath);
        return file.exists();
    }

    /**
     * With storage mounted, a null or one-character name gives "<root>/<app>/", and a longer name
     * gives "<root>/<app>/<name>/", creating the folders; a mkdirs failure is only logged and the
     * path is still returned.
     */
    public String GetBasePath(String strPathName) {
        String strPath = strPathName;
        // When external storage is not mounted the argument comes back unchanged, with no root
        // prefix and no trailing separator.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            File sdDir = null;

            try {
                sdDir = Environment.getExternalStorageDirectory();//获取跟目录
                if (strPathName == null || strPathName.length() <= 1) {
                    strPath = sdDir.getAbsolutePath() + File.separator + getString(R.string.app_name) + File.separator;
                } else {
                    strPath = sdDir.getAbsolutePath() + File.separator + getString(R.string.app_name) + File.separator + strPathName + File.separator;
                }
                File path = new File(strPath);
                if (!path.exists()) {
                    Log.d(tag, "mkdirs0:" + strPath);
                    if (!path.mkdirs()) {
                        Log.d(tag, "mkdirs err:" + strPath);
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
                Log.d(tag, "Exception:" + e.getMessage());
            }

        }
        return strPath;
    }

    /**
     * Builds "<root>/<app>/<dirName>/<fileName>" without a trailing separator, creating the folder
     * if needed; returns null when storage is not mounted.
     */
    public File openSnapFile(String dirName, String fileName) {
        String strPath = null;
        File sddir = null;
        File snapFile = null;
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            try {
                sddir = Environment.getExternalStorageDirectory();
                strPath = sddir.getAbsolutePath() + File.separator + getString(R.string.app_name) + File.separator + dirName;
                File f = new File(strPath);
                if (!f.exists()) {

                    Log.d(tag, "mkdirs1:" + strPath);
                    if (!f.mkdirs()) {
                        Log.d(tag, "mkdirs err:" + strPath);
                    }

                } else {
                    Log.d(tag, "exit:" + strPath);
                }
                sddir = f;
                snapFile = new File(sddir, fileName);
                // createNewFile leaves an existing file alone, so the File is returned either way;
                // if this call throws, the File object assigned above is still returned.
                snapFile.createNewFile();

            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return snapFile;
    }

    /**
     * Any exception while checking counts as not existing.
     */
    public boolean fileIsExists(String strFile) {
        try {
            File f = new File(strFile);
            if (!f.exists()) {
                return false;
            }

        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * ownid is set in onCreate; the two peer ids hold the fixed strings assigned there.
     */
    public String ownid;
    public String invite_peerid;
    public String peerid;


    /**
     * Closes and drops the socket; Android does not call onTerminate on production devices, so
     * this cleanup is not guaranteed to run.
     */
    @Override
    public void onTerminate() {
        super.onTerminate();
        if (client_ != null) {
            client_.close();
            client_ = null;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Filled by loadInitialData from the decrypted config; they keep their defaults until a 200
     * response arrives.
     */
    public int controlPort;
    public String controlDomain;
    public String wsurl;

    /**
     * Builds a new client for wsurl with its event handlers, then connects on the calling thread;
     * it runs both from the config callback and from the reconnect timer.
     */
    private void CreateWebSocket() {

        Log.d("APPAplication", "CreateWebSocket url = " + wsurl);

        // URI.create throws on a malformed URL, and wsurl is null if this runs before
        // loadInitialData has set it.
        URI uri = URI.create(wsurl);
        client_ = new JWebSocketClient(uri) {
            @Override
            public void onMessage(String message) {
                try {
                    org.json.JSONObject root = new org.json.JSONObject(message);
                    String eventName = root.getString("eventName");
                    org.json.JSONObject dataObj = root.getJSONObject("data");
                    String data_to = dataObj.getString("to");

                    // Messages are expected as {"eventName":...,"data":{"to":...}}; only those
                    // whose to field equals ownid reach the listeners, and each listener gets the
                    // raw text unchanged.
                    if (data_to.equals(ownid)) {
                        for (int i = 0; i < ListCallBack.size(); i++) {
                            WebSocketMsgCallback callback = ListCallBack.get(i);
                            if (callback != null) {
                                callback.OnWebSocketMessage(message);
                            }
                        }
                    } else {
                        Log.e("JWebSClientService", data_to + " !=" + ownid);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onOpen(ServerHandshake handshakedata) {
                Log.d("JWebSocketClient", "onOpen()");
                // Set before the flush so WebSocketIsOpen is already true while queued messages go
                // out.
                websocket_opened = true;
                // Messages queued while the socket was not open go out now, in order.
                synchronized (wsSendQueue) {
                    // wsSend takes the same lock, so a message sent during this flush waits and
                    // goes out after the queued ones, keeping send order.
                    for (String data : wsSendQueue) {
                        send(data);
                    }
                    wsSendQueue.clear();
                }
                for (int i = 0; i < ListCallBack.size(); i++) {
                    WebSocketMsgCallback callback = ListCallBack.get(i);
                    if (callback != null) {
                        callback.OnWebSocketState(1);
                    }
                }
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {

                Log.e("JWebSocketClient", "onClose()   " + reason);
                websocket_opened = false;
                for (int i = 0; i < ListCallBack.size(); i++) {
                    WebSocketMsgCallback callback = ListCallBack.get(i);
                    if (callback != null) {
                        callback.OnWebSocketState(0);
                    }
                }
                // Drops the closed client so wsSend queues until the next socket opens.
                if (client_ != null) {
                    client_.close();
                    client_ = null;
                }

                // A close schedules a fresh CreateWebSocket 5000 ms later on the shared Timer, so
                // the socket keeps reconnecting for as long as the process runs.
                TimerTask task = new TimerTask() {    //创建一个新的计时器任务。

                    @Override
                    public void run() {
                        CreateWebSocket();

                    }
                };
                timer.schedule(task, 1000 * 5);//5秒后重新创建连接
            }

            @Override
            public void onError(Exception ex) {
                // Marks the socket down and drops the client like onClose, but schedules no
                // reconnect by itself.
                websocket_opened = false;
                for (int i = 0; i < ListCallBack.size(); i++) {
                    WebSocketMsgCallback callback = ListCallBack.get(i);
                    if (callback != null) {
                        callback.OnWebSocketState(0);
                    }
                }
                if (client_ != null) {
                    client_.close();
                    client_ = null;
                }
                Log.e("JWebSocketClient", "onError()" + ex.getMessage());
            }
        };

        // An interrupt while connecting is logged and the client object stays assigned to client_.
        try {
            client_.connectBlocking();
        } catch (InterruptedException e) {
            e.printStackTrace();
            Log.e("JWebSocketClient", "connect error =" + e.getMessage());
        }

    }

    /**
     * A single Timer thread runs every scheduled reconnect in turn.
     */
    Timer timer = new Timer();

    private JWebSocketClient client_ = null;
    /**
     * Tracks the open and closed callbacks; wsSend checks client_.isOpen instead.
     */
    private boolean websocket_opened = false;

    public boolean WebSocketIsOpen() {
        return websocket_opened;
    }

    /**
     * Called on every onMessage and on state changes; each listener gets 1 when the socket opens
     * and 0 on close or error.
     */
    private final List<WebSocketMsgCallback> ListCallBack = new ArrayList<>();

    public void AddWebSocketListener(WebSocketMsgCallback callback) {
        ListCallBack.add(callback);
    }

    /**
     * Removes entries that are identical to the callback, not equal by value.
     */
    public void RemoveWebSocketListener(WebSocketMsgCallback callback) {
        for (int i = 0; i < ListCallBack.size(); i++) {
            if (ListCallBack.get(i) == callback) {
                ListCallBack.remove(i);
            }
        }
    }

    /**
     * Holds text sent while no socket is open; onOpen sends it in order and clears it.
     */
    private final List<String> wsSendQueue = new ArrayList<>();

    /**
     * Sends straight away on an open socket, otherwise queues, so callers can send before the
     * config has loaded or while a reconnect is pending.
     */
    public void wsSend(String data) {
        synchronized (wsSendQueue) {
            if (client_ != null && client_.isOpen()) {
                client_.send(data);
            } else {
                wsSendQueue.add(data);
            }
        }
    }

    //第三方SDK模块
    public void initTrackerSDK() {
        InitConfig config =
                new InitConfig(
                        "YOUR_APP_ID",    //上报服务器的appId
                        "CHANNEL");

        config.setUriConfig(0);
        config.setImeiEnable(false);
        config.setAutoTrackEnabled(false);
        config.setLogEnable(false);//关闭调试日志
        // 开启压缩与加密
        AppLog.setEncryptAndCompress(true);
        config.setEnablePlay(true);  //开启播放音频的媒体采集功能，EnablePlay采集功能会申请更多权限,
        // 默认是 false，不开启
        config.setOaidEnabled(true);
        // init is called last, after every option has been set on the config it receives.
        AppLog.newInstance().init(this, config);
    }

    /**
     * FIFO of tasks waiting on one connection id; OnHandle drains it in insertion order.
     */
    class ConnTaskInfo {
        Queue<IUITask> queue = new LinkedList<>();

        public ConnTaskInfo() {
        }

        /**
         * The queue is unbounded and offer always succeeds.
         */
        public void AddTask(IUITask task) {
            queue.offer(task);
        }

        // 依次执行并清空等待中的连接任务
        public void OnHandle(int nResult) {
            // Each task gets the connect result (1 connected, 0 failed) and null as its second
            // argument; the queue is empty afterwards, so a later result runs only tasks added
            // since.
            while (queue.size() > 0) {
                queue.poll().OnTask(nResult, null);
            }
        }
    }
}
