/*
 * Screen that lists devices found by a local network search and opens a video session with one.
 * onCreate registers for UI messages, binds a RemoteDevListAdapter, starts a countdown thread and
 * fires Jni_SearchMiniDev; the refresh button repeats the search. A search reply arrives as
 * message 0 in OnUIMessage, which refreshes the list and hides the spinner. nFindDevFlag is shared
 * with the countdown thread: while it is 1, the thread counts seconds and, after more than 10,
 * posts to TimerHandler to hide the spinner. Tapping an item either starts a connection and shows
 * WaitConDlg, or opens WebP2pRtcActivity once the device is connected.
 */
package com.garnevex.xxwulian.ui;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.ixretro.sdk.base.MiniNet2;
import com.garnevex.xxwulian.R;
import com.garnevex.xxwulian.ui.dlg.WaitConDlg;
import com.garnevex.xxwulian.ui.model.DevInfoModel;
import com.garnevex.xxwulian.ui.model.RemoteDevListAdapter;
import com.garnevex.xxwulian.ui.service.AppData;
import com.garnevex.xxwulian.ui.service.IUIMessage;
import com.garnevex.xxwulian.ui.service.BaseActivity;

public class localDevListActivity extends BaseActivity implements IUIMessage {
    MiniNet2  mJnisdk_;
    ListView m_locadevlistview  ;
    ProgressBar m_Pgb_loading;
    ImageButton m_ImgBtn_Refreah;
    String tag = "localDevListActivity";
    Thread  tskThread;
    /**
     * Loop condition of the countdown thread; onDestroy sets it to 0, and the thread exits after
     * its current one-second sleep.
     */
    int  nTimeThRun = 1;
    /**
     * 1 while a search waits for its reply; it is cleared by message 0 or by the timeout, and a
     * value of 0 pauses the countdown.
     */
    int nFindDevFlag = 1 ;
    /**
     * Created during activity construction, so it runs on the main thread and may touch views. The
     * message content is ignored; any message ends the wait.
     */
    Handler TimerHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            nFindDevFlag = 0;
            m_Pgb_loading.setVisibility(View.GONE);
            super.handleMessage(msg);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        mJnisdk_ = new MiniNet2();
        super.onCreate(savedInstanceState);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        //隐藏标题
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_local_dev_list);
        View decorView = getWindow().getDecorView();
        // 布局充满全屏需要将状态栏设置这再加与状态栏相同的颜色就可以了
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        //IUIMessage在AppData.GetAppData()注册UI界面委托，背景执行线程就可以刷新UI界面的Handler
        AppData.GetAppData().AddIUiMessLis(this);

        //得到ListView列表UI控件id
        m_locadevlistview=findViewById(R.id.locadevlistview) ;
        //为ListView控件添加适配器
        RemoteDevListAdapter remoteDevListAdapter_ = new RemoteDevListAdapter(0,this,mJnisdk_);
        m_locadevlistview.setAdapter(remoteDevListAdapter_);

        //得到刷新按钮
        m_ImgBtn_Refreah  = findViewById(R.id.ImgBtn_Refreah);
        m_Pgb_loading = findViewById(R.id.pgb_loading);
        //文字按钮退出界面
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        //启动刷新倒计时10秒没回应则主动关
        tskThread = new Thread(new TaskThreadRun());
        // nFindDevFlag already starts at 1, so the countdown also covers the first search started
        // just below.
        tskThread.start();


        //局域开始搜索内网设备
        mJnisdk_.Jni_SearchMiniDev();
        //按搜索按钮
        m_ImgBtn_Refreah.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The thread's counter is not reset here, so seconds counted during an earlier
                // search that was answered carry over. For example, a reply after 4 s leaves the
                // counter at 4, so the next search times out after about 7 more seconds.
                nFindDevFlag = 1;
                m_Pgb_loading.setVisibility(View.VISIBLE);
                mJnisdk_.Jni_SearchMiniDev();
                Log.i("wlb", "Jni_SearchMiniDev ");
            }
        });
        //按设备项开视频互联
        m_locadevlistview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                //获取被点击的项的对象
                DevInfoModel model = (DevInfoModel) ((RemoteDevListAdapter) m_locadevlistview.getAdapter()).getItem(position);
                //获取IP地址
                String strIpPort = model.GetDevIpPort();
                // Items with no address cannot be connected, so the tap is ignored.
                if(strIpPort == null)
                    return;
                //得到会话连接ID,>100表示有连接，少于100的数表示要连接的转发IP或设备IP
                long nConId = mJnisdk_.Jni_IsConnectTurnOrDev(strIpPort);
                Log.i("wlb", "model.GetDevIpPort() 000 ---> " + model.GetDevIpPort());
                Log.i("wlb", "conid_000 ---> " + nConId);
                Log.i("wlb", "strIpPort ---> "+strIpPort);
                if(nConId < 100) {
                    //没连接则发起连接请求
                    String[] IpPortInfo = strIpPort.split("\\|");
                    //注意Jni_SearchMiniDev与返回的结构不同有第二个就是端口Ip1|Port1|series1
                    int nPort = Integer.parseInt(IpPortInfo[1]);
                    // The address is "host|port|series". For example, "h|8000|s" gives host "h"
                    // and port 8000. A string without a second field throws
                    // ArrayIndexOutOfBoundsException, and a non-numeric port throws
                    // NumberFormatException.
                    mJnisdk_.Jni_ConnectTurnOrDev(IpPortInfo[0], nPort);
                    Log.i("wlb", "nPort ---> "+nPort);
                    Log.i("wlb", "IpPortInfo[0] ---> "+IpPortInfo[0]);

                    //显示等待
                    WaitConDlg WaitDlg_ = new WaitConDlg(view.getContext());
                    // Only the dialog is shown; a further tap on the item after the connection is
                    // made takes the other branch.
                    WaitDlg_.mstrIpPort = strIpPort;
                    WaitDlg_.show();
                }
                else {
                    // Even with a connection, the video screen opens only when AV status is 0; any
                    // other value is shown in a toast.
                    if(model.GetAVStatus() == 0) {
                        //连接成功调转P2P视频互联窗口
                        Intent intent = new Intent();
                        intent.setClass(localDevListActivity.this, WebP2pRtcActivity.class );
                        intent.putExtra("IpPort", strIpPort);
                        intent.putExtra("DevId", model.GetDevId());
                        intent.putExtra("Series", model.GetDevSeries());
                        intent.putExtra("IsLocalDev", model.IsLocal());
                        intent.putExtra("name", model.GetDevName());
                        startActivity(intent);
                    }
                    else{
                        Toast.makeText(localDevListActivity.this, "AVStatus:" + model.GetAVStatus(), Toast.LENGTH_LONG).show();

                        Log.d(tag , "devVideo:" + model.GetAVStatus());
                    }
                }

            }
        });

    }
    //消息响应函数,主要响应搜索结果刷新界面的响应消息
    @Override
    public boolean OnUIMessage(Message msg) {
        // Message 0 is the search reply. Clearing the flag stops the countdown before it can fire.
        if(msg.what == 0) {
            nFindDevFlag = 0;
            m_Pgb_loading.setVisibility(View.GONE);
            RemoteDevListAdapter remoteDevListAdapter_ = (RemoteDevListAdapter) m_locadevlistview.getAdapter();
            remoteDevListAdapter_.Refresh(1);
            return(true);
        }

        return (false);
    }

    @Override
    public void onDestroy() {
        //清除UI界面委托
        AppData.GetAppData().DelIUiMessLis(this);
        // Ends the countdown thread.
        nTimeThRun = 0;
        super.onDestroy();
    }

    //子线程处理倒计时器
    public class TaskThreadRun implements Runnable {
        @Override
        public void run() {
            int CountDown_ = 0;
            new MiniNet2();
            // Each pass is one one-second tick. An interrupt is only printed, and the loop goes
            // on.
            while(nTimeThRun != 0) {
                try {
                    Thread.sleep(1000);
                }catch (InterruptedException e) {
                    e.printStackTrace();
                }
                //主要用来处理搜索返回消息
                if(nFindDevFlag == 1)
                    CountDown_ ++;
                //倒计时10秒没收到回应则主动关闭
                if(CountDown_ > 10){
                    // The counter fires at 11 ticks, about 11 seconds of waiting. It is reset to 0
                    // so that the next timeout needs another 11 ticks. The handler clears
                    // nFindDevFlag on the main thread, which stops further counting.
                    Message message = new Message();
                    message.what = 1;
                    TimerHandler.sendMessage(message);
                    CountDown_  = 0;
                }
            }
        }
    }
}
