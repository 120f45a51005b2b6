/*
 * Shows two lists of alarm messages and lets a two-tab switch choose which one is visible. The
 * history list is filled once from a POST request for page 1. The reply string is posted to
 * UiMessagehandler_, so OnHandleHisMsg parses it and refreshes the adapter on the thread that
 * created the activity. The device list grows from messages that AppData delivers to OnUIMessage
 * while the activity is registered as a listener, from onCreate to onDestroy. Each message with
 * what 326 becomes one AlarmMsg marked with Id -1. Both lists bind rows through CommentAdapter
 * with the same item layout.
 */
package com.garnevex.xxwulian.ui;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.garnevex.http.HttpCallBack;
import com.garnevex.http.HttpOp;
import com.garnevex.xxwulian.R;
import com.garnevex.xxwulian.ui.dlg.AlarmMsgDialog;
import com.garnevex.xxwulian.ui.model.AlarmMsg;
import com.garnevex.xxwulian.ui.model.CommentAdapter;
import com.garnevex.xxwulian.ui.service.ApiUrl;
import com.garnevex.xxwulian.ui.service.AppData;
import com.garnevex.xxwulian.ui.service.ExtendSdk;
import com.garnevex.xxwulian.ui.service.IUIMessage;
import com.garnevex.xxwulian.ui.frag.GridSpacingItemDecoration;
import com.garnevex.xxwulian.ui.service.BaseActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import lib.kingja.switchbutton.SwitchMultiButton;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

public class ErrorListActivity extends BaseActivity implements IUIMessage {

    private RecyclerView hisMsgList;
    private RecyclerView.Adapter hisAdapter;
    /**
     * Backing list for the history adapter; the adapter is built over this same list object, so
     * rows are added here and then the adapter is notified.
     */
    private List<AlarmMsg> hisDatas = new ArrayList<>();


    private RecyclerView DevMsgList;
    private RecyclerView.Adapter DevMsgAdapter;
    /**
     * Backing list for the device adapter; only OnHandleDevMsg adds to it, and nothing removes
     * entries while the activity lives.
     */
    private List<AlarmMsg> DevMsgDatas = new ArrayList<>();

    private SwitchMultiButton switchmultibutton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_errorlist);

        // Asks for dark status bar icons so they stay readable over a light background.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        setToolbar();
        // initView must run before initData, because initData calls hisAdapter, which initView
        // creates; swapping them would throw a NullPointerException.
        initView();
        initData();

        // From here on AppData can call OnUIMessage; the matching removal in onDestroy stops
        // callbacks into a destroyed activity.
        AppData.GetAppData().AddIUiMessLis(this);
    }

    @Override
    protected void onDestroy() {

        m_WebSocket = null;
        // Unregistering before super.onDestroy ends the listener window that onCreate opened.
        AppData.GetAppData().DelIUiMessLis(this);
        super.onDestroy();
    }

    private void initData() {

        hisAdapter.notifyDataSetChanged();
    }

    private void setToolbar() {
        findViewById(R.id.nav_msg_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    /**
     * Requests one page of the user's alarm history; nPage is sent as "Page", and the first call
     * passes 1. Failures are ignored, so the list just stays as it was.
     */
    private void GetHisMsg(int nPage) {

        AppData app = AppData.GetAppData();

        JSONObject jsonReq = new JSONObject();
        jsonReq.put("Page", nPage);
        jsonReq.put("AuthId", app.GetAuthId());
        jsonReq.put("AuthCode", app.GetAuthCode());

        String strSend = jsonReq.toString();

        HttpOp httpOp = new HttpOp();
        httpOp.SendPost(ApiUrl.strGetUserDevAlarms, strSend, new HttpCallBack() {
            @Override
            public void onFailure(String url, IOException e) {
            }

            @Override
            public void onResponse(String url, int code, String str) {

                Message msg = new Message();
                msg.what = UpdateHisList;
                msg.obj = str;
                UiMessagehandler_.sendMessage(msg);

            }
        });


    }


    WebSocket m_WebSocket;
    OkHttpClient m_HttpClient = null;
    Request m_HttpRequest = null;

    /**
     * Opens a socket through m_HttpClient and m_HttpRequest. Once it is open, the listener sends
     * the same AuthId and AuthCode pair that GetHisMsg uses, with AuthId parsed to a number, and
     * it only logs incoming text, closing and failure.
     */
    void InitWebsocket() {

        WebSocketListener wsListener = new WebSocketListener() {
            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                Log.d("WebSocket", "WebSocket ok");

                JSONObject js = new JSONObject();
                // Integer.parseInt throws NumberFormatException if the stored AuthId is not a
                // decimal integer.
                js.put("AuthId", Integer.parseInt(AppData.GetAppData().GetAuthId()));
                js.put("AuthCode", AppData.GetAppData().GetAuthCode());

                String strSend = js.toString();
                Log.d("WebSocket", strSend);

                m_WebSocket.send(strSend);
            }

            @Override
            public void onMessage(WebSocket webSocket, String text) {
                Log.d("WebSocket Msg", text);
            }

            @Override
            public void onClosing(WebSocket webSocket, int code, String reason) {
                Log.d("WebSocket", "WebSocket onClosing");
            }

            @Override
            public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                Log.d("WebSocket", "WebSocket onFailure");
            }
        };

        m_WebSocket = m_HttpClient.newWebSocket(m_HttpRequest, wsListener);
    }


    private void initView() {
        switchmultibutton = findViewById(R.id.switchmultibutton);
        switchmultibutton.setOnSwitchListener(new SwitchMultiButton.OnSwitchListener() {
            @Override
            public void onSwitch(int position, String tabText) {

                Log.i("wlb", "positoin ---> " + position);

                // Position 0 shows the device list and position 1 shows the history list; any
                // other position leaves visibility unchanged. The listener refers to fields
                // assigned further down in this method, which is fine because it only runs after
                // the user taps.
                switch (position) {
                    case 0:

                        DevMsgList.setVisibility(View.VISIBLE);
                        hisMsgList.setVisibility(View.GONE);

                        break;
                    case 1:

                        hisMsgList.setVisibility(View.VISIBLE);
                        DevMsgList.setVisibility(View.GONE);

                        break;

                }
            }
        });

        hisMsgList = findViewById(R.id.hislist);
        hisMsgList.setLayoutManager(new LinearLayoutManager(this));
        // Adds 24 units of spacing around the rows of a single-column list.
        hisMsgList.addItemDecoration(new GridSpacingItemDecoration(1, 24, true, 0));


        hisAdapter = new CommentAdapter.Builder()
                .setDatas(hisDatas)
                .setLayoutId(R.layout.item_error)
                .bindView(new CommentAdapter.BindView() {
                    @Override
                    public void onBindView(CommentAdapter.MyViewHolder holder, Object obj) {
                        AlarmMsg msgObj = (AlarmMsg) obj;
                        TextView strTip = holder.itemView.findViewById(R.id.strTip);
                        strTip.setText(msgObj.DevId
                                + " 区域ID:" + msgObj.AlarmId);

                        TextView strdate = holder.itemView.findViewById(R.id.strdate);
                        // OccurTime is sliced by position: the first 10 characters are shown as
                        // the date and everything from index 11 as the time, so index 10 is
                        // skipped as a separator. A string shorter than 11 characters makes one of
                        // these substring calls throw.
                        strdate.setText(msgObj.OccurTime.substring(0, 10));

                        TextView strTime = holder.itemView.findViewById(R.id.strTime);
                        strTime.setText(msgObj.OccurTime.substring(11));

                        TextView strAlarmType = holder.itemView.findViewById(R.id.strAlarmType);
                        ImageView fileTypPic = holder.itemView.findViewById(R.id.fileTypePic);
                        CardView fileTypPic_layout = holder.itemView.findViewById(R.id.fileTypePic_layout);
                        // Only AlarmId values 0, 5, 2 and 3 get a specific label; every other
                        // value falls back to the last label.
                        if (msgObj.AlarmId == 0) {
                            strAlarmType.setText("移动侦测");
                        } else if (msgObj.AlarmId == 5) {
                            strAlarmType.setText("人形检测");
                        } else if (msgObj.AlarmId == 2) {
                            strAlarmType.setText("IO通知(外包触发)");
                        } else if (msgObj.AlarmId == 3) {
                            strAlarmType.setText("IO通知(内部触发)");
                        } else {
                            strAlarmType.setText("未知");
                        }

                        // Handle 0 gets the red icon on a reddish card and any other value gets
                        // the plain icon on a bluish card, so unhandled alarms stand out.
                        if (msgObj.Handle == 0) {

                            fileTypPic.setImageResource(R.mipmap.redcomment);
                            fileTypPic_layout.setCardBackgroundColor(Color.parseColor("#FFF3F0"));
                        } else {
                            fileTypPic.setImageResource(R.mipmap.comment);
                            fileTypPic_layout.setCardBackgroundColor(Color.parseColor("#EFF5FD"));
                        }

                    }
                }).create();

        hisMsgList.setAdapter(hisAdapter);


        // Requests only the first page; nothing else in this class asks for later pages.
        GetHisMsg(1);


        DevMsgList = findViewById(R.id.devlist);

        DevMsgList.setLayoutManager(new LinearLayoutManager(this));
        DevMsgAdapter = new CommentAdapter.Builder()
                .setDatas(DevMsgDatas)
                .setLayoutId(R.layout.item_error)
                .bindView(new CommentAdapter.BindView() {
                    @Override
                    public void onBindView(CommentAdapter.MyViewHolder holder, Object obj) {

                        AlarmMsg msgObj = (AlarmMsg) obj;

                        TextView strTip = holder.itemView.findViewById(R.id.strTip);
                        strTip.setText(msgObj.DevId
                                + " 区域ID:" + msgObj.AlarmId);

                        // Rows pushed by a device carry Id -1 and hold a raw UTime in OccurTime,
                        // so the time text is rebuilt from OccurUnix before the substring slicing
                        // below. The rebuilt value is written back into the shared AlarmMsg.
                        if (msgObj.Id == -1) {  //设备上传的警报
                            msgObj.OccurTime = ExtendSdk.GetUtcString(msgObj.OccurUnix);
                        }

                        TextView strdate = holder.itemView.findViewById(R.id.strdate);
                        strdate.setText(msgObj.OccurTime.substring(0, 10));

                        TextView strTime = holder.itemView.findViewById(R.id.strTime);
                        strTime.setText(msgObj.OccurTime.substring(11));

                        TextView strAlarmType = holder.itemView.findViewById(R.id.strAlarmType);

                        ImageView fileTypPic = holder.itemView.findViewById(R.id.fileTypePic);

                        // Unlike the history list, the type label here comes from
                        // ExtendSdk.GetMsgTypeString instead of a fixed mapping.
                        strAlarmType.setText(ExtendSdk.GetMsgTypeString(msgObj.AlarmId));

                        if (msgObj.Handle == 0) {
                            fileTypPic.setImageResource(R.mipmap.redcomment);
                        } else {
                            fileTypPic.setImageResource(R.mipmap.comment);
                        }

                        TextView btnEdit = holder.itemView.findViewById(R.id.btnEdit);
                        // The row's AlarmMsg is stored as the button's tag, and the click handler
                        // reads the tag. When a view is recycled, a rebind replaces the tag, so a
                        // click always uses the message currently shown in that row.
                        btnEdit.setTag(msgObj);
                        btnEdit.setBackgroundColor(ContextCompat.getColor(ErrorListActivity.this, R.color.greeco));
                        btnEdit.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View vv) {
                                TextView btn = (TextView) vv;
                                AlarmMsg msgTag = (AlarmMsg) btn.getTag();

                                // The dialog receives the device id, alarm id, Unix time and
                                // formatted time of the tapped alarm before it is shown.
                                AlarmMsgDialog dlg = new AlarmMsgDialog(vv.getContext());
                                dlg.mstrDevId = msgTag.DevId;
                                dlg.m_nMsgId = msgTag.AlarmId;
                                dlg.m_nOccurUnix = msgTag.OccurUnix;
                                dlg.m_strOccurTime = msgTag.OccurTime;
                                dlg.show();
                            }
                        });


                        TextView btnDelete = holder.itemView.findViewById(R.id.btnDelete);
                        btnDelete.setBackgroundColor(ContextCompat.getColor(ErrorListActivity.this, R.color.orange));
                        btnDelete.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View vv) {
                                Log.i("wlb", "点击了删除");
                            }
                        });

                    }
                }).create();
        DevMsgList.setAdapter(DevMsgAdapter);


        // Creates the client that InitWebsocket uses to open its socket.
        m_HttpClient = new OkHttpClient();
    }

    /**
     * Created with the activity, so handleMessage runs on that thread's looper and can touch the
     * RecyclerView adapter whichever thread HttpOp uses for its callback.
     */
    Handler UiMessagehandler_ = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            if (msg.what == UpdateHisList) {
                OnHandleHisMsg((String) msg.obj);
            }


        }
    };

    /**
     * Message code that GetHisMsg uses to mark a history reply for UiMessagehandler_.
     */
    static int UpdateHisList = 1;

    /**
     * Appends one page of history to hisDatas; nothing is cleared first, so loading the same page
     * twice duplicates rows. A code other than 200, a reply without "code" and a body that is not
     * a JSON object leave the list unchanged.
     */
    void OnHandleHisMsg(String str) {
        // A reply that is not a JSON object is replaced by an empty object, so getIntValue yields
        // 0 and the code check below returns early.
        JSONObject returnObj = JSON.isValidObject(str) ? JSON.parseObject(str) : new JSONObject();

        JSONArray jsonArray = returnObj.getJSONArray("list");

        int nCode = returnObj.getIntValue("code");
        if (nCode != 200) {
            return;
        }


        // With code 200, the reply must contain "DataTotal" and "list": unboxing a missing
        // DataTotal throws, and the loop dereferences jsonArray.
        int DataTotal = returnObj.getInteger("DataTotal");

        for (int i = 0; i < jsonArray.size(); ++i) {

            AlarmMsg msgObj = new AlarmMsg();

            JSONObject jsonObject = jsonArray.getJSONObject(i);

            msgObj.DevId = jsonObject.getString("DevId");
            // Every numeric field is read as a string and then parsed, so a value that is absent
            // or not an integer throws NumberFormatException and aborts the rest of the page.
            msgObj.Id = Integer.parseInt(jsonObject.getString("Id"));
            msgObj.AlarmId = Integer.parseInt(jsonObject.getString("AlarmId"));
            msgObj.AlarmIndex = Integer.parseInt(jsonObject.getString("AlarmIndex"));
            msgObj.AlarmType = Integer.parseInt(jsonObject.getString("AlarmType"));
            msgObj.OccurTime = jsonObject.getString("OccurTime");
            msgObj.OccurUnix = Integer.parseInt(jsonObject.getString("OccurUnix"));
            msgObj.Value = jsonObject.getString("Value");
            msgObj.Handle = Integer.parseInt(jsonObject.getString("Handle"));

            hisDatas.add(msgObj);
        }

        hisAdapter.notifyDataSetChanged();
    }


    /**
     * Turns one pushed device alarm into a row. Short field names map onto AlarmMsg (AlaId to
     * AlarmId, AlaIndex to AlarmIndex, AlaType to AlarmType), and Handle starts at 0 so the row
     * shows the unhandled icon.
     */
    void OnHandleDevMsg(JSONObject jsonObject) {
        AlarmMsg msgObj = new AlarmMsg();

        String strMsg = jsonObject.getString("msg");
        msgObj.DevId = jsonObject.getString("DevId");
        // Id -1 is the marker that makes the device list binder rebuild OccurTime from OccurUnix.
        msgObj.Id = -1;
        msgObj.AlarmId = Integer.parseInt(jsonObject.getString("AlaId"));
        msgObj.AlarmIndex = Integer.parseInt(jsonObject.getString("AlaIndex"));
        msgObj.AlarmType = Integer.parseInt(jsonObject.getString("AlaType"));
        // UTime fills both time fields; the raw string in OccurTime is only a placeholder until
        // the binder formats it, and it must parse as an int for OccurUnix.
        msgObj.OccurTime = jsonObject.getString("UTime");
        msgObj.OccurUnix = Integer.parseInt(jsonObject.getString("UTime"));
        msgObj.Value = jsonObject.getString("Value");
        msgObj.Handle = 0;
        DevMsgDatas.add(msgObj);


        Log.i("wlb", "DevMsgDatas.size() ---> " + DevMsgDatas.size());


        DevMsgAdapter.notifyDataSetChanged();

    }

    @Override
    public boolean OnUIMessage(Message message) {

        // Only messages with what 326 are consumed, and their obj must be a fastjson JSONObject.
        // The method returns true when it handled the message and false otherwise.
        if (message.what == 326) {
            JSONObject jsonObject = (JSONObject) message.obj;
            OnHandleDevMsg(jsonObject);

            return true;
        }

        return false;
    }
}
