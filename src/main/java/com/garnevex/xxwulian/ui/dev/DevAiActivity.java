/*
 * Screen that reads and writes a device's two AI detection switches, motion detection and human
 * shape detection. onCreate looks up the device model from the DevId and nRemote intent extras,
 * gets its connection ID and asks ExtendSdk for the current config. The reply arrives
 * asynchronously in OnUIMessage as code 327, which fills aiCfgInfo and the checkboxes. The save
 * button copies the checkbox states into the same aiCfgInfo, blocks input and sends it with
 * SetDevAICfg. Code 328 then unblocks the screen and shows a result toast. The UI listener is
 * registered with AppData in onCreate and removed in onDestroy.
 */
package com.garnevex.xxwulian.ui.dev;

import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.alibaba.fastjson.JSONObject;
import com.ixretro.sdk.base.MiniNet2;
import com.garnevex.xxwulian.R;
import com.garnevex.xxwulian.ui.ctl.ChildClickRelativeLayout;
import com.garnevex.xxwulian.ui.model.DevInfoModel;
import com.garnevex.xxwulian.ui.service.AppData;
import com.garnevex.xxwulian.ui.service.ExtendSdk;
import com.garnevex.xxwulian.ui.service.IUIMessage;

import java.io.File;

public class DevAiActivity  extends AppCompatActivity implements IUIMessage {
    MiniNet2 mSdkbase_;
    //当前选中的远端视频设备ID
    String strDevId;
    //远端还是本地设备0为远端
    int  m_nRemote = 0;

    long m_nReqId = 0;
    Button bt_saveEvent;
    CheckBox cbx_move,cbx_humanShap;
    ChildClickRelativeLayout ccRelativeLayout;
    ProgressBar pgb_loading;
    /**
     * Shared between the fetch reply and the save. Only the two enable flags are changed from the
     * UI, so nBseAiLimit and nNotify go back to the device exactly as read in the 327 reply. If no
     * reply has arrived yet, they keep whatever AICfgInfo was constructed with.
     */
    ExtendSdk.AICfgInfo  aiCfgInfo = new ExtendSdk.AICfgInfo();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //隐藏标题
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_dev_ai_setting);
        setToolbar();
        View decorView = getWindow().getDecorView();
        // 布局充满全屏需要将状态栏设置这再加与状态栏相同的颜色就可以了
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        //IUIMessage在AppData.GetAppData()注册UI界面委托，背景执行线程就可以刷新UI界面的Handler
        AppData.GetAppData().AddIUiMessLis(this);

        mSdkbase_ = new MiniNet2();
        strDevId  = getIntent().getStringExtra("DevId");
        //远端时设置为0
        m_nRemote  = getIntent().getIntExtra("nRemote", 0);
        DevInfoModel model = AppData.GetAppData().GetDevInfo(strDevId,m_nRemote);
        String strIpPort = model.GetIpPort();//获取IP地址
        long nConId = mSdkbase_.Jni_IsConnectTurnOrDev(strIpPort);
        //底下放一个保存按钮
        bt_saveEvent = findViewById(R.id.bt_saveEvent);
        cbx_move = findViewById(R.id.cbx_move);
        cbx_humanShap = findViewById(R.id.cbx_humanShap);
        ccRelativeLayout = findViewById(R.id.ccRelativeLayout);
        pgb_loading = findViewById(R.id.pgb_loading);
        // This returns nothing here; the config arrives later through OnUIMessage as message 327.
        ExtendSdk.GetDevAICfg(nConId,strDevId);
        bt_saveEvent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shows progress and blocks every child touch until the 328 reply arrives, so the
                // checkboxes cannot change while a save is in flight.
                pgb_loading.setVisibility(View.VISIBLE);
                ccRelativeLayout.setChildClic(false);
                // A checked box is sent as 1 and an unchecked one as 0.
                if(cbx_move.isChecked() == true){
                    aiCfgInfo.nMdEnable = 1;
                }
                else{
                    aiCfgInfo.nMdEnable = 0;
                }
                if(cbx_humanShap.isChecked() == true){
                    aiCfgInfo.nFigureEnable = 1;
                }
                else{
                    aiCfgInfo.nFigureEnable = 0;
                }
                // The connection ID is looked up again at save time instead of reusing nConId from
                // onCreate.
                ExtendSdk.SetDevAICfg(mSdkbase_.Jni_IsConnectTurnOrDev(model.GetIpPort()),strDevId,aiCfgInfo);
            }
        });



    }

    //标题返回按钮处理
    private void setToolbar() {
        TextView back = findViewById(R.id.devevent_scene_back);
        //退回响应处理
        back.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onBackPressed();

            }
        });
    }

    //文件删除
    public boolean deleteSingleFile(String filePath) {
        // Returns true only when the path exists, is a regular file, and delete succeeds; a
        // directory or missing path gives false without touching anything.
        File file = new File(filePath);
        // 如果文件路径所对应的文件存在，并且是一个文件，则直接删除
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

    //执行onStart之后执行onPostCreate
    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        //清除UI界面委托
        AppData.GetAppData().DelIUiMessLis(this);
        // The listener is removed before super.onDestroy, so replies that arrive later are no
        // longer handed to this finished activity.
        super.onDestroy();
    }

    @Override
    public boolean OnUIMessage(Message msg) {
        // The spinner is hidden for any status, but the config is copied only when status is 200;
        // otherwise aiCfgInfo and the boxes stay as they were.
        if(msg.what == 327){//获取成功
            pgb_loading.setVisibility(View.GONE);
            JSONObject jsonObject = (JSONObject)msg.obj;
            int nStatus = jsonObject.getIntValue("status");//获取状态码
            if(nStatus == 200) {
                JSONObject jsData = jsonObject.getJSONObject("data");
                aiCfgInfo.nFigureEnable = jsData.getIntValue("FigureEnable");
                aiCfgInfo.nMdEnable = jsData.getIntValue("MdEnable");
                aiCfgInfo.nBseAiLimit = jsData.getIntValue("BseAiLimit");
                aiCfgInfo.nNotify =  jsData.getIntValue("Notify");
                // Boxes are only ever set to checked here, never unchecked, so a 0 leaves the box
                // in its layout state. Any nonzero value counts as on: for example, MdEnable 2
                // checks the box, and a later save sends 1.
                if(aiCfgInfo.nFigureEnable != 0){//人型检查开启
                    cbx_humanShap.setChecked(true);
                }
                if(aiCfgInfo.nMdEnable != 0){//移动侦测开启
                    cbx_move.setChecked(true);
                }
            }
            return(true);
        }
        else  if(msg.what == 328){//设置成功
            // Input is unblocked and the spinner hidden before the status is checked, so a failed
            // save also frees the screen.
            pgb_loading.setVisibility(View.GONE);
            ccRelativeLayout.setChildClic(true);
            JSONObject jsonObject = (JSONObject)msg.obj;
            int nStatus = jsonObject.getIntValue("status");//获取状态码
            if(nStatus == 200){//数据保存成功
                Toast.makeText(this, R.string.dev_SetRetOk, Toast.LENGTH_LONG).show();
            }
            else
                Toast.makeText(this, R.string.dev_SetRetFail, Toast.LENGTH_LONG).show();

            return true;
        }

        // Any other message code is not handled here, and false reports that.
        return (false);
    }
}
