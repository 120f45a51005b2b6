/*
 * Shows a device snapshot and lets the user draw and save AI check regions on it, stored in
 * AICheckAreas with points scaled to a 500x500 grid. onCreate asks for the stored regions and a
 * picture capture, then starts TaskThreadRun, whose once-a-second ticks make TimerHandler poll the
 * download record for m_nReqId until the file is complete and can be shown. Replies arrive through
 * OnUIMessage: code 329 fills AICheckAreas, the checkboxes and the TouchView from JSON, and code
 * 330 ends the busy state the save button started. The checkboxes set bits 1 and 2 of an area's
 * AIType, and saving sends the whole list with ExtendSdk.SetCheckReg.
 */
package com.garnevex.xxwulian.ui.dev;

import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.ixretro.sdk.base.MiniNet2;
import com.garnevex.xxwulian.R;
import com.garnevex.xxwulian.ui.TouchView;
import com.garnevex.xxwulian.ui.ctl.ChildClickRelativeLayout;
import com.garnevex.xxwulian.ui.model.DevInfoModel;
import com.garnevex.xxwulian.ui.service.ApiUrl;
import com.garnevex.xxwulian.ui.service.AppData;
import com.garnevex.xxwulian.ui.service.ExtendSdk;
import com.garnevex.xxwulian.ui.service.IUIMessage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class DevAiRegionActivity extends AppCompatActivity implements IUIMessage {
    /**
     * Loop flag for TaskThreadRun: any nonzero value keeps the ticks coming, and TimerHandler or
     * onDestroy set it to 0.
     */
    int nTimeThRun=1;
    private Thread tskThread;
    MiniNet2 mSdkbase_;
    /**
     * Request id returned by OnDevCapturePic; TimerHandler uses it to look up the download and
     * then remove its record.
     */
    long m_nReqId=0;

    TouchView m_TouchView;

    /**
     * Read from the "nRemote" intent extra (default 0) and passed with strDevId to GetDevInfo to
     * find the device.
     */
    int m_nRemote;
    String strDevId;
    ImageView mVs_Pic;
    CheckBox cb_addRegion,cb_ai_humen,cb_ai_md;

    Button bt_delEvent,bt_saveEvent;

    ChildClickRelativeLayout ccRelativeLayout;
    ProgressBar pgb_loading;

    @Override
    protected void  onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_ai_checkregion);
        setToolbar();
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        // Registers this activity so OnUIMessage receives replies; onDestroy removes it again.
        AppData.GetAppData().AddIUiMessLis(this);

        mSdkbase_= new MiniNet2();

        m_TouchView=findViewById(R.id.touchView);

        strDevId=getIntent().getStringExtra("DevId");
        m_nRemote=getIntent().getIntExtra("nRemote",0);

        // Used only at the end of onCreate, to get the ip/port for the connection lookup.
        DevInfoModel pinfo=AppData.GetAppData().GetDevInfo(strDevId,m_nRemote);

        cb_ai_md=findViewById(R.id.cb_ai_md);
        cb_ai_humen=findViewById(R.id.cb_ai_humen);

        mVs_Pic=findViewById(R.id.vs_Pic);
        ccRelativeLayout=findViewById(R.id.ccRelativeLayout);
        pgb_loading=findViewById(R.id.pgb_loading);

        cb_addRegion=findViewById(R.id.cb_addRegion);

        cb_ai_md.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no area yet, one is created so the bit change has a target, and index 0
                // becomes the edited area.
                if(nSelectIndex==-1)
                {
                    ExtendSdk.AICheckArea paiArea=new ExtendSdk.AICheckArea();
                    AICheckAreas.add(paiArea);
                    nSelectIndex=0;
                }
                if(cb_ai_md.isChecked())
                {
                    // Bit 1 of AIType follows this box, other bits are kept: AIType 2 becomes 3
                    // when checked, and 3 becomes 2 when unchecked.
                    AICheckAreas.get(0).AIType|=1;
                }
                else
                {
                    AICheckAreas.get(0).AIType&=~1;
                }

            }
        });
        cb_ai_humen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(nSelectIndex==-1)
                {
                    ExtendSdk.AICheckArea paiArea=new ExtendSdk.AICheckArea();
                    AICheckAreas.add(paiArea);
                    nSelectIndex=0;
                }
                if(cb_ai_humen.isChecked())
                {
                    // Bit 2 follows this box; reading area 0 and writing area nSelectIndex hit the
                    // same area, since nSelectIndex is only ever set to -1 or 0. AIType 1 becomes
                    // 3 when checked.
                    AICheckAreas.get(nSelectIndex).AIType=AICheckAreas.get(0).AIType|2;
                }
                else
                {
                    AICheckAreas.get(nSelectIndex).AIType=AICheckAreas.get(0).AIType&~2;
                }

            }
        });

        cb_addRegion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The mapping is inverted: a checked box calls SetMaker(false), an unchecked one
                // SetMaker(true).
                if(cb_addRegion.isChecked())
                {
                    m_TouchView.SetMaker(false);
                }
                else
                {
                    m_TouchView.SetMaker(true);
                }
            }
        });

        bt_delEvent=findViewById(R.id.bt_delEvent);

        bt_delEvent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Delete only resets local state (areas, drawn points, selection); the device
                // keeps its regions until save sends the now empty list.
                AICheckAreas.clear();
                m_TouchView.clearData();
                m_TouchView.invalidate();
                nSelectIndex=-1;
            }
        });

        bt_saveEvent=findViewById(R.id.bt_saveEvent);

        bt_saveEvent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Save shows the spinner and sets isNoClick, so dispatchTouchEvent swallows every
                // touch until OnUIMessage gets code 330 or 329.
                pgb_loading.setVisibility(View.VISIBLE);
                ccRelativeLayout.setChildClic(true);
                isNoClick=true;
                DevInfoModel pinfo= AppData.GetAppData().GetDevInfo(strDevId,m_nRemote);

                // The device's ip/port is turned into the connection id that the ExtendSdk calls
                // take.
                long nConId=mSdkbase_.Jni_IsConnectTurnOrDev(pinfo.GetIpPort());

                ExtendSdk.SetCheckReg(nConId,strDevId,AICheckAreas);
            }
        });

        m_TouchView.setOnOverListener(new TouchView.OnOverListener() {
            @Override
            public void onOverDlg(boolean isOK) {
                // A false isOK leaves areas and checkboxes unchanged.
                if(isOK)
                {
                    // setChecked does not fire the box's OnClickListener, so SetMaker is not
                    // called here.
                    cb_addRegion.setChecked(false);
                    List<TouchView.RoundBall> points = m_TouchView.getXYList();
                    int w = m_TouchView.getWidth();
                    int h = m_TouchView.getHeight();
                    int nCount=points.size();
                    // Only shapes of more than 3 points are stored, and the loop skips the last
                    // point: 5 points store 4. Smaller shapes clear the selected area's points but
                    // keep the area and its AIType.
                    if(nCount>3)
                    {
                        if(nSelectIndex==-1)
                        {
                            ExtendSdk.AICheckArea paiArea=new ExtendSdk.AICheckArea();
                            AICheckAreas.add(paiArea);
                            nSelectIndex=0;
                        }
                        // The view holds the whole shape, so it replaces the area's points.
                        AICheckAreas.get(nSelectIndex).list.clear();
                        // 坐标按 500x500 归一化
                        for (int i = 0; i < nCount-1; i++) {
                            TouchView.RoundBall ball = points.get(i);
                            ExtendSdk.SPoint pnPt = new ExtendSdk.SPoint();
                            // Each point is scaled by view size: a ball at (300,120) on a 600x240
                            // view stores (250,250).
                            pnPt.x = (int) (((float) ball.getCurrentX()) / w * 500.0F);
                            pnPt.y = (int) (((float)ball.getCurrentY()) / h * 500.0F);
                            AICheckAreas.get(nSelectIndex).list.add(pnPt);
                        }
                    }
                    else
                    {
                        if(nSelectIndex>-1)
                            AICheckAreas.get(nSelectIndex).list.clear();
                    }
                }
            }
        });

        // Requests the stored regions and a capture; the capture's request id is kept for
        // TimerHandler to poll.
        long nConId=mSdkbase_.Jni_IsConnectTurnOrDev(pinfo.GetIpPort());
        ExtendSdk.GetCheckReg(nConId,strDevId);
        m_nReqId=AppData.GetAppData().OnDevCapturePic(nConId,strDevId);
        tskThread=new Thread(new TaskThreadRun());
        pgb_loading.setVisibility(View.VISIBLE);
        ccRelativeLayout.setChildClic(true);
        tskThread.start();
    }

    private void setToolbar() {
        TextView backTV=findViewById(R.id.devevent_scene_back);

        backTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

    }

    public class TaskThreadRun implements Runnable {
        public void run() {
            // Posts message 1 to TimerHandler once a second until the handler or onDestroy sets
            // nTimeThRun to 0.
            while (nTimeThRun!=0) {
                try {
                    // Sleeping first puts the first tick one second after start; an interrupt is
                    // printed and the loop goes on.
                    Thread.sleep(1*1000);
                    Message msg=new Message();
                    msg.what=1;
                    TimerHandler.sendMessage(msg);
                } catch (InterruptedException exc) {
                    exc.printStackTrace();
                }
            }

        }
    }
    /**
     * Built without a Looper, the handler binds to the thread that creates the activity, the main
     * thread, so handleMessage may touch views.
     */
    Handler TimerHandler = new Handler() {
        public void handleMessage(Message msg) {
            AppData.DownFileInfo file_info=AppData.GetAppData().GetFileDownInfo(m_nReqId);
            // The download counts as done once nAclen reaches a nonzero nFileSize; no record or a
            // zero size keeps polling.
            if(null !=file_info&&file_info.nAclen>=file_info.nFileSize&& file_info.nFileSize!=0) {
                nTimeThRun=0;//停止定时器
                // Capture path: capture base path, then the device id as a folder, then the
                // downloaded file name.
                final String strBaseDownFile = AppData.GetAppData().GetBasePath(ApiUrl.strCapture) + strDevId + "/" + file_info.strName;
                Log.d("strBaseDownFile", strBaseDownFile);
                // The thread can still post one tick that was sleeping when nTimeThRun went to 0.
                AppData.GetAppData().OnRemoveDownInfo(m_nReqId);
                pgb_loading.setVisibility(View.GONE);
                ccRelativeLayout.setChildClic(true);
                if (AppData.GetAppData().fileIsExists(strBaseDownFile)) {
                    // The old snapshot is deleted and the capture copied to the snapshot base path
                    // as <devId>.jpg; the view shows the capture file itself, not the copy.
                    final String strSnapshotPic = AppData.GetAppData().GetBasePath(ApiUrl.strSnapshot) + strDevId + ".jpg";
                    // 先判断文件是否存在，再删除
                    deleteSingleFile(strSnapshotPic);
                    CopySdcardFile(strBaseDownFile, strSnapshotPic);
                    Bitmap bt = BitmapFactory.decodeFile(strBaseDownFile);
                    mVs_Pic.setImageBitmap(bt);
                }
            }
            super.handleMessage(msg);
        }
    };

    /**
     * 删除单个文件
     * @param filePath 要删除的文件的文件名
     * @return 单个文件删除成功返回true，否则返回false
     */
    public boolean deleteSingleFile(String filePath) {
        // Returns true only when the path is an existing regular file and delete succeeds; a
        // missing path or a directory gives false.
        File file = new File(filePath);
        if (file.exists() && file.isFile()) {
            if (file.delete()) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Only ever set to -1 (no area) or 0 (area 0 being edited).
     */
    int nSelectIndex=-1;//默认没有点击任何一项
    /**
     * True from a save click until OnUIMessage handles code 330 or 329.
     */
    boolean isNoClick=false;
    ArrayList<ExtendSdk.AICheckArea> AICheckAreas=new ArrayList<ExtendSdk.AICheckArea>();

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        nTimeThRun=0;//停止定时器
        AppData.GetAppData().DelIUiMessLis(this);
        super.onDestroy();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Returning true consumes the event, so no view sees any touch while a save is pending.
        if (isNoClick) {

            return true;
        } else {
            return super.dispatchTouchEvent(ev);
        }
    }


    @Override
    public boolean OnUIMessage(Message msg){
        boolean bUsed = false;
        switch (msg.what) {
            case 330:
            {
                // Code 330 only unlocks touch and hides the spinner; AICheckAreas is left as is.
                isNoClick=false;
                pgb_loading.setVisibility(View.GONE);
                ccRelativeLayout.setChildClic(true);
                bUsed = true;
                break;
            }
            case 329:
            {
                // Touch is unlocked before parsing, so a reply without status 200 or without data
                // still ends the busy state.
                isNoClick=false;
                JSONObject jsonObject=(JSONObject)msg.obj;
                Log.i("wlb","reqId ---> "+jsonObject.toString());
                if(jsonObject.getIntValue("status")==200){
                    JSONObject jsData=jsonObject.getJSONObject("data");
                    if(null !=jsData){
                        JSONArray jsAreas=jsData.getJSONArray("areas");
                        for (int i=0;i<jsAreas.size();i++){
                            JSONObject jsArea=jsAreas.getJSONObject(i);
                            ExtendSdk.AICheckArea AICheckAreaNew=new ExtendSdk.AICheckArea();
                            AICheckAreaNew.AIExType=jsArea.getIntValue("AIExType");
                            AICheckAreaNew.AIType=jsArea.getIntValue("AIType");
                            AICheckAreaNew.id=jsArea.getIntValue("id");
                            AICheckAreaNew.name=jsArea.getString("name");
                            AICheckAreaNew.isShow=jsArea.getIntValue("isShow");
                            JSONArray jsPoints=jsArea.getJSONArray("list");
                            cb_ai_md=findViewById(R.id.cb_ai_md);
                            cb_ai_humen=findViewById(R.id.cb_ai_humen);
                            // The checkboxes follow the AIType bits of each area in turn, so they
                            // end up showing the last area's bits.
                            int nMdBit=AICheckAreaNew.AIType&1;
                            int nHumanBit=AICheckAreaNew.AIType&2;
                            if(nMdBit==1)
                            {
                                cb_ai_md.setChecked(true);
                            }
                            else {
                                cb_ai_md.setChecked(false);
                            }
                           if(nHumanBit==2)
                           {
                                cb_ai_humen.setChecked(true);
                           }else {
                               cb_ai_humen.setChecked(false);
                           }
                            if(null !=jsPoints){
                                for (int j=0;j<jsPoints.size();j++){
                                    JSONObject jsPoint=jsPoints.getJSONObject(j);
                                    ExtendSdk.SPoint point=new ExtendSdk.SPoint();
                                    point.x=jsPoint.getIntValue("x");
                                    point.y=jsPoint.getIntValue("y");
                                    AICheckAreaNew.list.add(point);
                                    // Stored points go back from the 500 grid to view pixels:
                                    // x=250 on a 600-wide view gives 300; a view not yet laid out
                                    // has width 0, so every point lands at 0.
                                    int w = m_TouchView.getWidth();
                                    int h = m_TouchView.getHeight();
                                    int tx = (int) (((float)point.x) / 500.0 * w);
                                    int ty = (int) ((float)point.y / 500.0 * h);
                                    m_TouchView.addPt(tx,ty);
                                }
                            }
                            // Parsed areas are appended to whatever AICheckAreas already holds.
                            AICheckAreas.add(AICheckAreaNew);
                            // The checkboxes and a new drawing edit the loaded area 0.
                            nSelectIndex=0;
                            m_TouchView.invalidate();
                        }
                    }

                }

                bUsed = true;
                break;
            }

        }
        // True only for codes 330 and 329, false for any other code.
        return bUsed;
    }

    /**
     * @param oldPath 原文件路径  如：data/user/0/com.test/files/abc.jpg
     * @param newPath 复制后路径  如：xxxx/xx/abc.jpg
     * @return 成功返回0，出错返回-1
     * @brief 复制单个文件
     */
    public int CopySdcardFile(String oldPath, String newPath) {
        try {
            int byteread = 0;
            InputStream inStream = new FileInputStream(oldPath); //读入原文件
            FileOutputStream fs = new FileOutputStream(newPath);
            byte[] buffer = new byte[1024];
            // Copies in 1024-byte chunks until read returns -1 at end of file; any exception makes
            // the method return -1.
            while ((byteread = inStream.read(buffer)) > 0) {
                fs.write(buffer, 0, byteread);
            }
            inStream.close(); //关闭
            fs.close();
        } catch (Exception e) {
            return -1;
        }
        return 0;
    }

}
