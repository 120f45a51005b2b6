/*
 * Shows the files stored for one alarm event on a device. onCreate attaches a list adapter, works
 * out a directory path from the alarm time fields, and posts a "GetSDDirInfo" request through
 * HttpOp. Both HTTP callbacks forward the reply text to UiMessagehandler_; on failure that text is
 * an empty string. The handler calls OnFilesInfo, which parses the JSON and refreshes the adapter.
 * Tapping a .jpg or .mp4 entry opens an image or video viewer with a signed URL. mstrDevId,
 * m_strOccurTime and m_nOccurUnix must be set before the dialog is shown, because onCreate reads
 * them.
 */
package com.garnevex.xxwulian.ui.dlg;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatDialog;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.garnevex.http.HttpCallBack;
import com.garnevex.http.HttpOp;
import com.garnevex.xxwulian.R;
import com.garnevex.xxwulian.ui.JpgViewActivity;
import com.garnevex.xxwulian.ui.VideoViewActivity;
import com.garnevex.xxwulian.ui.model.FileItemModel;
import com.garnevex.xxwulian.ui.model.HttpFileListAdapter;
import com.garnevex.xxwulian.ui.service.ApiUrl;
import com.garnevex.xxwulian.ui.service.AppData;
import com.garnevex.xxwulian.ui.service.ExtendSdk;
import com.garnevex.xxwulian.ui.service.ICommEvent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class AlarmMsgDialog extends AppCompatDialog implements ICommEvent {
    private TextView txtDlgTittle;
    private ListView lvw_FileList;
    private ProgressBar pgb_loading;
    /**
     * Device id given to the adapter and sent as "DevId" in the request, so it must be assigned
     * before onCreate runs.
     */
    public String mstrDevId;

    public int m_nMsgId=0;
    /**
     * Together with m_nOccurUnix, the alarm time that ExtendSdk.GetAlarmFileDir turns into the
     * directory to list.
     */
    public String m_strOccurTime;
    public int m_nOccurUnix=0;
    private TextView txtDateTip;

    /**
     * Message code that UiMessagehandler_ uses to route HTTP replies to OnFilesInfo.
     */
    static int  GetFileList = 1;
    private long nReqId = 0;
    /**
     * Reused across replies and cleared before each fill, so repeated replies never stack
     * duplicates.
     */
    private List<FileItemModel> FileList = new ArrayList<>();

    public AlarmMsgDialog(@NonNull Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(View.inflate(getContext(), R.layout.dlg_alarm_info, null));
        txtDlgTittle = findViewById(R.id.txtDlgTittle);
        lvw_FileList = findViewById(R.id.lvw_FileList);
        txtDateTip = findViewById(R.id.txtDateTip);
        pgb_loading = findViewById(R.id.pgb_loading);

        // The "no data" tip stays hidden until a reply shows the list is empty or the request
        // failed.
        txtDateTip.setVisibility(View.GONE);

        // The dialog passes itself as the ICommEvent listener; its OnEventClick does nothing, so
        // adapter events end here.
        HttpFileListAdapter adapter =  new HttpFileListAdapter(this, getContext(), mstrDevId);
        lvw_FileList.setAdapter(adapter);

        // Keeps the screen on for as long as this dialog's window is showing.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        lvw_FileList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View v, int position, long id) {

                HttpFileListAdapter adapter =  (HttpFileListAdapter)lvw_FileList.getAdapter();
                FileItemModel model = (FileItemModel) adapter.getItem(position);

                // The signed URL is built from the item's own device id and path and becomes the
                // "FilePath" extra for the viewer.
                String FilePath = ExtendSdk.GetSignDevFileHttpUrl(model.GetDevId(), model.GetFilePath());
                Log.d("FilePath", FilePath);
                Log.d("FilePath2", model.GetFilePath());


                Intent intent = null;

                // 没有扩展名的文件无法预览
                int nDot = model.GetFilePath().lastIndexOf(".");
                if (nDot < 0) return;
                // The extension keeps its dot: "dir/clip.mp4" gives ".mp4", while "dir.v2/file"
                // gives ".v2/file", which matches neither branch and returns.
                String extension = model.GetFilePath().substring(nDot);

                Log.d("extension", extension);
                if(extension.endsWith(".jpg")){

                    intent = new Intent(getContext(), JpgViewActivity.class);
                }
                else if(extension.endsWith(".mp4")){
                    intent = new Intent(getContext(), VideoViewActivity.class);
                }
                else return ;
                // Only reached for .jpg or .mp4; every other extension returned above, so intent
                // is non-null here.
                intent.putExtra("FilePath", FilePath);
                getContext().startActivity(intent);
            }
        });

        // Lists the alarm's directory as soon as the dialog is created; the reply arrives later
        // through UiMessagehandler_.
        String path=  ExtendSdk.GetAlarmFileDir(m_strOccurTime,m_nOccurUnix);

        GetFilesInfo(path);

        Log.d("path", path);
    }

    @Override
    public  void dismiss(){
        super.dismiss();

    }

    /**
     * Always hides the spinner first. An empty reply (a failed request) or a total of 0 shows the
     * tip. A reply whose code is not 200 leaves the list unchanged and the tip hidden.
     */
    void OnFilesInfo(String strReply){

        pgb_loading.setVisibility(View.GONE);
        txtDateTip.setVisibility(View.GONE);

        if ( strReply.equals("") ){
            txtDateTip.setVisibility(View.VISIBLE);
            return;
        }

        JSONObject jsonAll = JSON.parseObject(strReply);
        int code = jsonAll.getIntValue("code");
        if ( code == 200){
            JSONObject datas = jsonAll.getJSONObject("data");
            int nCount = datas.getIntValue("total");
            // DevId is read from the top level of the reply, not from "data", and stamped on every
            // item so each can build its signed URL.
            String DevId = jsonAll.getString("DevId");;

            // The count decides between showing the list and showing the tip, but the loop walks
            // the actual items array.
            if ( nCount > 0){
                String curpath =  datas.getString("curpath");
                JSONArray items = datas.getJSONArray("items");
                int i;
                FileList.clear();
                for( i = 0; i<items.size(); i++){
                    JSONObject jsItem = items.getJSONObject(i);
                    FileItemModel item =  new FileItemModel(curpath, jsItem);
                    item.SetDevId(DevId);
                    FileList.add( item );
                }

                HttpFileListAdapter adapter =  (HttpFileListAdapter)lvw_FileList.getAdapter();
                adapter.Refresh(FileList);
            }
            else{
                txtDateTip.setVisibility(View.VISIBLE);
            }
        }

    }

    /**
     * Builds a body such as
     * {"DevId":..,"method":"GetSDDirInfo","AuthId":..,"AuthCode":..,"data":{"path":path,"index":0}}
     * using the credentials held by AppData.
     */
    void GetFilesInfo(String path){
        AppData appData = AppData.GetAppData();

        JSONObject jsonReq = new JSONObject();
        jsonReq.put("DevId", mstrDevId);
        jsonReq.put("method", "GetSDDirInfo");
        jsonReq.put("AuthId", appData.GetAuthId());
        jsonReq.put("AuthCode", appData.GetAuthCode());

        JSONObject data = new JSONObject();
        data.put("path", path);
        data.put("index", 0);
        jsonReq.put("data", data);

        String strReq = jsonReq.toString();


        HttpOp httpOp = new HttpOp();
        httpOp.SendPost(ApiUrl.strOnDevComSet, strReq, new HttpCallBack() {

            @Override
            public void onFailure(String url, IOException e) {
                // An empty string makes OnFilesInfo show the "no data" tip instead of parsing.
                Message message = new Message();
                message.what = GetFileList;
                message.obj = "";
                UiMessagehandler_.sendMessage(message);

            }

            @Override
            public void onResponse(String url, int code, String val) {

                // The HTTP status code is not checked; the body is forwarded and its JSON "code"
                // field is tested in OnFilesInfo.
                Message message = new Message();
                message.what = GetFileList;
                message.obj = val;
                UiMessagehandler_.sendMessage(message);

            }
        });

    }

    Handler TimerHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    };

    /**
     * Runs on the looper of the thread that created the dialog, so OnFilesInfo can touch views
     * even though HttpOp callbacks may arrive elsewhere.
     */
    Handler UiMessagehandler_ = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            if ( msg.what == GetFileList){
                OnFilesInfo((String) msg.obj);
            }
        }
    };



    /**
     * Intentionally empty, so clicks the adapter reports through ICommEvent have no effect in this
     * dialog.
     */
    @Override
    public void OnEventClick(int nIndex, int nFunId) {

    }
}
