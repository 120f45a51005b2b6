/*
 * Browses the folders on a device's storage and lets files be downloaded, cancelled or played. The
 * device address and id come from the intent. Folder listings are requested through
 * ExtendSdk.ReqDevDir on the link found for that address, and they return as message 310, which
 * rebuilds FileList and refreshes the adapter. A background thread posts to TimerHandler once a
 * second, so the adapter also refreshes on the UI thread until onDestroy sets mTimeThRun to 0.
 */
package com.garnevex.xxwulian.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.ixretro.sdk.base.MiniNet2;
import com.garnevex.xxwulian.R;
import com.garnevex.xxwulian.ui.model.DevFileListAdapter;
import com.garnevex.xxwulian.ui.model.FileItemModel;
import com.garnevex.xxwulian.ui.service.ApiUrl;
import com.garnevex.xxwulian.ui.service.AppData;
import com.garnevex.xxwulian.ui.service.ExtendSdk;
import com.garnevex.xxwulian.ui.service.ICommEvent;
import com.garnevex.xxwulian.ui.service.IUIMessage;

import java.util.ArrayList;
import java.util.List;

public class DevSdActivity extends AppCompatActivity implements IUIMessage, ICommEvent {

    /**
     * Address and device id from the intent, used for every link lookup and request made here.
     */
    private String m_strIpPort;
    private String m_strDevId;
    private ListView mDevSdList_;
    /**
     * Path of the folder last listed, taken from the reply's curpath.
     */
    private String mstrCurPath;
    /**
     * Non-zero while the timer thread should keep looping.
     */
    private int mTimeThRun = 1;
    private List<FileItemModel> FileList = new ArrayList<FileItemModel>();
    private Toolbar toolbar;
    LinearLayout ll_Wait;

    /**
     * True only for names longer than 4 characters that end in lowercase ".mp4": "a.mp4" passes,
     * but ".mp4" and "a.MP4" do not.
     */
    boolean isVideo(String name)
    {
        if(TextUtils.isEmpty(name)) return false;
        if(name.length()>4) {
            if(name.substring(name.length() - 4, name.length()).equals(".mp4")) return true;
        }
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // 设置为竖屏模式
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        setContentView(R.layout.activity_dev_sd);

        setToolbar();
        AppData appdata = AppData.GetAppData();
        appdata.AddIUiMessLis(this);

        mDevSdList_ = this.findViewById(R.id.DevSdList);

        Intent jIntent = getIntent();
        m_strIpPort = jIntent.getStringExtra("IpPort");
        m_strDevId = jIntent.getStringExtra("DevId");
        // Asks for the top-level listing with an empty path. The wait animation started below
        // keeps running until message 310 arrives.
        ExtendSdk.ReqDevDir(new MiniNet2().Jni_IsConnectTurnOrDev(m_strIpPort), m_strDevId, "");
        m_TimerThread = new Thread(new TaskThreadRun());
        m_TimerThread.start();
        m_nImagevWait = findViewById(R.id.iv_Wait);
        ll_Wait = findViewById(R.id.ll_Wait);

        ((AnimationDrawable)m_nImagevWait.getDrawable()).start();

        final DevFileListAdapter fileAdapter = new DevFileListAdapter(this, this.getBaseContext(), m_strDevId);

        mDevSdList_.setAdapter(fileAdapter);

        // 使屏幕长亮
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        mDevSdList_.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position,
                                    long id)
            {
                FileItemModel fileItemModel = (FileItemModel) mDevSdList_.getAdapter().getItem(position);
                String strPath = appdata.GetBasePath(ApiUrl.strDownDir);
                String strName = m_strDevId;
                String strFileName = fileItemModel.GetFileName();
                // Only directories react to a tap here: their path is requested, and the new
                // listing replaces the list when message 310 arrives.
                if(fileItemModel.GetIsDir()>0){
                    MiniNet2 mn = new MiniNet2();
                    ExtendSdk.ReqDevDir(mn.Jni_IsConnectTurnOrDev(m_strIpPort), m_strDevId, fileItemModel.GetFilePath());
                }
            }
        });
    }
    @Override
    public void OnEventClick(int position, int state)
    {
        FileItemModel fileItemModel = (FileItemModel) mDevSdList_.getAdapter().getItem(position);

        // State 1 cancels the item's pending download by its stored request id, then clears the id
        // to 0 and sets the row's info to 3.
        if(state == 1)
        {
            //取消下载
            MiniNet2 mn = new MiniNet2();
            AppData appData = AppData.GetAppData();
            appData.OnCancelDownFile(mn.Jni_IsConnectTurnOrDev(m_strIpPort), m_strDevId, fileItemModel.GetReqId());
            fileItemModel.SetReqId(0L);
            fileItemModel.setInfo(3);
        }
        else if(state == 3)
        {
            // State 3 starts a download only when the link id is above 100, and keeps the returned
            // request id for cancelling. The row's info becomes 1 even when no request was made.
            MiniNet2 mn = new MiniNet2();
            long nLinkId = mn.Jni_IsConnectTurnOrDev(m_strIpPort);
            if(nLinkId>100) {
                long reqid = AppData.GetAppData().OnDownDevFile(nLinkId, m_strDevId, fileItemModel.GetFilePath());
                fileItemModel.SetReqId(reqid);
                Log.i("wlb", "ReqId： ---> " + reqid);
            }
            fileItemModel.setInfo(1);
        }
        else if(state == 2)
        {
            {
                // State 2 plays a file. The local copy at base path + device id + "/" + file name
                // is used if it exists, so device "D1" and "a.mp4" give <base>D1/a.mp4. Otherwise
                // the device-side path is passed with RomoteFile set to 1.
                Intent jIntent = new Intent(DevSdActivity.this, PlayerActivity.class);
                AppData app = AppData.GetAppData();
                String strFilePath = app.GetBasePath(ApiUrl.strDownDir) + m_strDevId + "/" + fileItemModel.GetFileName();

                if(app.FileIsExit(strFilePath) == false)
                {
                    strFilePath = fileItemModel.GetFilePath();
                    jIntent.putExtra("RomoteFile", 1);
                }

                Log.i("wlb", "FilePath ---> " + strFilePath);
                jIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                jIntent.putExtra("IpPort", m_strIpPort);
                jIntent.putExtra("DevId", m_strDevId);
                jIntent.putExtra("FilePath", strFilePath);

                startActivity(jIntent);
            }
        }
    }
    /**
     * Maps the tapped label to an OnEventClick state by exact text; any other label does nothing.
     */
    private void showDialog(final String[]item, final int position, FileItemModel fileItemModel)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(DevSdActivity.this);
        builder.setTitle("选择操作项");

        builder.setItems(item, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String txt = item[which];
                if(txt.equals("下载"))
                {
                    OnEventClick(position, 1);
                }
                else if(txt.equals("观看"))
                {
                    OnEventClick(position, 2);
                }
            }
        });
        builder.show();

    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }


    private void setToolbar(){
        TextView tvReturn = findViewById(R.id.sd_scene_back);
        tvReturn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }
    @Override
    public boolean OnUIMessage(Message msg) {
        // Reply to a listing request. The wait indicator is hidden for any status, but the list
        // changes only for status 200, and a total of 0 empties it.
        if(msg.what == 310)//设备目录列表返回
        {
            ((AnimationDrawable)m_nImagevWait.getDrawable()).stop();
            ll_Wait.setVisibility(View.GONE);
            JSONObject jsonObject = (JSONObject) msg.obj;
            int status = jsonObject.getIntValue("status");
            if(status==200) {
                JSONObject reData = jsonObject.getJSONObject("data");
                int total = reData.getIntValue("total");
                if (total > 0) {
                    String strPath = reData.getString("curpath");
                    JSONArray items = reData.getJSONArray("items");
                    FileList.clear();

                    // Each model is built from its item together with the reply's curpath.
                    for (int i = 0; i < items.size(); i++) {
                        JSONObject fitem = items.getJSONObject(i);
                        FileItemModel fileItemModel = new FileItemModel(strPath, fitem);
                        FileList.add(fileItemModel);
                    }
                    mstrCurPath = reData.getString("curpath");
                    DevFileListAdapter fileAdapter = (DevFileListAdapter) mDevSdList_.getAdapter();
                    fileAdapter.Refresh(FileList);
                } else {
                    // An empty folder: the previous folder's files go.
                    FileList.clear();
                    ((DevFileListAdapter) mDevSdList_.getAdapter()).Refresh(FileList);
                }
            }
            return true;
        }
        return false;
    }


    @Override
    public void onDestroy() {
        // Stops the timer loop after its current sleep and stops listening for messages.
        mTimeThRun = 0;
        AppData appdata = AppData.GetAppData();
        appdata.DelIUiMessLis(this);
        super.onDestroy();
    }
    /**
     * Loops until mTimeThRun is 0: it sleeps a second, then posts message 1. An interrupt is only
     * printed, and the loop goes on.
     */
    public class TaskThreadRun implements Runnable {
        public TaskThreadRun() {
        }

        public void run() {
            while (mTimeThRun != 0) {
                try {
                    Thread.sleep(1000);
                    Message m = new Message();
                    m.what = 1;
                    TimerHandler.sendMessage(m);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    Thread m_TimerThread = null;
    ImageView m_nImagevWait = null;

    /**
     * Created with the no-argument Handler constructor while the activity is built on the main
     * thread, so the timer's messages run there. Every message, whatever its what value, refreshes
     * the adapter's current list.
     */
    Handler TimerHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            DevFileListAdapter devFileListAdapter = (DevFileListAdapter) mDevSdList_.getAdapter();
            devFileListAdapter.Refresh();
            super.handleMessage(msg);
        }
    };
}
