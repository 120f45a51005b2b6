/*
 * Loads, edits and saves one device's table of 24 hourly flags through the SDK. onCreate reads the
 * device keys from the intent and resolves a connection id from the device's ip/port. It then
 * binds each checkbox to its slot in TimeHours and, as its last step, requests the stored table.
 * Replies arrive through OnUIMessage while the activity is registered with AppData: code 333
 * copies the reply into TimeHours and the checkboxes, and 334 only ends the loading state. The
 * save button sends the whole TimeHours array, and onDestroy unregisters the listener.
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

import androidx.appcompat.app.AppCompatActivity;

import com.alibaba.fastjson.JSONObject;
import com.ixretro.sdk.base.MiniNet2;
import com.garnevex.xxwulian.R;
import com.garnevex.xxwulian.ui.model.DevInfoModel;
import com.garnevex.xxwulian.ui.service.AppData;
import com.garnevex.xxwulian.ui.service.ExtendSdk;
import com.garnevex.xxwulian.ui.service.IUIMessage;

import java.io.File;

/**
 * Implements IUIMessage so AppData can hand it UI messages; it is registered in onCreate before
 * the first request and removed in onDestroy, so replies can reach it only between those two
 * points.
 */
public class DevStoreTimeCtlActivity extends AppCompatActivity implements IUIMessage {

    Button bt_save;
    /**
     * Device id from the "DevId" extra; together with m_nRemote it is the key for every GetDevInfo
     * lookup, both at creation and on each save click.
     */
    String strDevId;
    /**
     * Read from the "nRemote" extra and defaults to 0 when the extra is absent; it is passed
     * unchanged as the second key to GetDevInfo.
     */
    int m_nRemote;
    /**
     * Used here only to turn a device's ip/port into the connection id that the ExtendSdk calls
     * take as their first argument.
     */
    MiniNet2 mSdkbase_;
    long m_nReqId = 0;

    /**
     * Starts in whatever state the layout gives it and is hidden once a 333 or 334 reply arrives;
     * nothing in this class shows it again.
     */
    ProgressBar pgb_loading;

    /**
     * cb_hourN always stands for hour slot N, so the field number, the view id, the JSON key
     * "hourN" and the TimeHours index all use the same N.
     */
    CheckBox cb_hour0;
    CheckBox cb_hour1;
    CheckBox cb_hour2;
    CheckBox cb_hour3;
    CheckBox cb_hour4;
    CheckBox cb_hour5;
    CheckBox cb_hour6;
    CheckBox cb_hour7;
    CheckBox cb_hour8;
    CheckBox cb_hour9;
    CheckBox cb_hour10;
    CheckBox cb_hour11;
    CheckBox cb_hour12;
    CheckBox cb_hour13;
    CheckBox cb_hour14;
    CheckBox cb_hour15;
    CheckBox cb_hour16;
    CheckBox cb_hour17;
    CheckBox cb_hour18;
    CheckBox cb_hour19;
    CheckBox cb_hour20;
    CheckBox cb_hour21;
    CheckBox cb_hour22;
    CheckBox cb_hour23;

    /**
     * Slot N holds hour N (0..23); a click stores 1 for checked and 0 for unchecked. All slots
     * start at 0, and save sends this array as it is, so saving before a 333 reply sends zeros for
     * every hour the user has not clicked.
     */
    int[] TimeHours = new int[24];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, because Android throws if window features are requested
        // after content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_dev_store_timectl);
        setToolbar();

        // The light status bar flag asks the system to draw dark status bar icons, to suit a light
        // top bar in the layout.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        // Registers before the GetStoreTimeCtlCfg request at the end of onCreate, so a reply
        // delivered through AppData has a listener to reach.
        AppData.GetAppData().AddIUiMessLis(this);
        mSdkbase_ = new MiniNet2();

        strDevId = getIntent().getStringExtra("DevId");
        m_nRemote = getIntent().getIntExtra("nRemote", 0);
        DevInfoModel devModel = AppData.GetAppData().GetDevInfo(strDevId, m_nRemote);
        // This connection id is used only for the initial read; the save handler looks it up again
        // at click time instead of reusing this local.
        long connectId = mSdkbase_.Jni_IsConnectTurnOrDev(devModel.GetIpPort());

        bt_save = findViewById(R.id.btn_save);
        pgb_loading = findViewById(R.id.pgb_loading);

        // The casts need each id in activity_dev_store_timectl to be a CheckBox; a missing id
        // leaves the field null and the listener setup below fails.
        cb_hour0 = (CheckBox) findViewById(R.id.cb_hour0);
        cb_hour1 = (CheckBox) findViewById(R.id.cb_hour1);
        cb_hour2 = (CheckBox) findViewById(R.id.cb_hour2);
        cb_hour3 = (CheckBox) findViewById(R.id.cb_hour3);
        cb_hour4 = (CheckBox) findViewById(R.id.cb_hour4);
        cb_hour5 = (CheckBox) findViewById(R.id.cb_hour5);
        cb_hour6 = (CheckBox) findViewById(R.id.cb_hour6);
        cb_hour7 = (CheckBox) findViewById(R.id.cb_hour7);
        cb_hour8 = (CheckBox) findViewById(R.id.cb_hour8);
        cb_hour9 = (CheckBox) findViewById(R.id.cb_hour9);
        cb_hour10 = (CheckBox) findViewById(R.id.cb_hour10);
        cb_hour11 = (CheckBox) findViewById(R.id.cb_hour11);
        cb_hour12 = (CheckBox) findViewById(R.id.cb_hour12);
        cb_hour13 = (CheckBox) findViewById(R.id.cb_hour13);
        cb_hour14 = (CheckBox) findViewById(R.id.cb_hour14);
        cb_hour15 = (CheckBox) findViewById(R.id.cb_hour15);
        cb_hour16 = (CheckBox) findViewById(R.id.cb_hour16);
        cb_hour17 = (CheckBox) findViewById(R.id.cb_hour17);
        cb_hour18 = (CheckBox) findViewById(R.id.cb_hour18);
        cb_hour19 = (CheckBox) findViewById(R.id.cb_hour19);
        cb_hour20 = (CheckBox) findViewById(R.id.cb_hour20);
        cb_hour21 = (CheckBox) findViewById(R.id.cb_hour21);
        cb_hour22 = (CheckBox) findViewById(R.id.cb_hour22);
        cb_hour23 = (CheckBox) findViewById(R.id.cb_hour23);

        // Each listener copies its box's new checked state into the matching slot, e.g. ticking
        // cb_hour7 sets TimeHours[7] to 1 and unticking it sets it back to 0. These are click
        // listeners, so the setChecked calls in JsonToIntAndSetUI do not fire them; that method
        // writes the array itself for that reason.
        cb_hour0.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(cb_hour0.isChecked()){
                    TimeHours[0] = 1;
                }else {
                    TimeHours[0] = 0;
                }
            }
        });
        cb_hour1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(cb_hour1.isChecked()){
                    TimeHours[1] = 1;
                }else {
                    TimeHours[1] = 0;
                }
            }
        });
        cb_hour2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(cb_hour2.isChecked()){
                    TimeHours[2] = 1;
                }else {
                    TimeHours[2] = 0;
                }
            }
        });
        cb_hour3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(cb_hour3.isChecked()){
                    TimeHours[3] = 1;
                }else {
                    TimeHours[3] = 0;
                }
            }
        });
        cb_hour4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(cb_hour4.isChecked()){
                    TimeHours[4] = 1;
                }else {
                    TimeHours[4] = 0;
                }
            }
        });
        cb_hour5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(cb_hour5.isChecked()){
                    TimeHours[5] = 1;
                }else {
                    TimeHours[5] = 0;
                }
            }
        });
        cb_hour6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(cb_hour6.isChecked()){
                    TimeHours[6] = 1;
                }else {
                    TimeHours[6] = 0;
                }
            }
        });
        cb_hour7.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(cb_hour7.isChecked()){
                    TimeHours[7] = 1;
                }else {
                    TimeHours[7] = 0;
                }
            }
        });
        cb_hour8.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(cb_hour8.isChecked()){
                    TimeHours[8] = 1;
                }else {
                    TimeHours[8] = 0;
                }
            }
        });
        cb_hour9.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(cb_hour9.isChecked()){
                    TimeHours[9] = 1;
                }else {
                    TimeHours[9] = 0;
                }
            }
        });
        cb_hour10.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(cb_hour10.isChecked()){
                    TimeHours[10] = 1;
                }else {
                    TimeHours[10] = 0;
                }
            }
        });
        cb_hour11.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(cb_hour11.isChecked()){
                    TimeHours[11] = 1;
                }else {
                    TimeHours[11] = 0;
                }
            }
        });
        cb_hour12.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(cb_hour12.isChecked()){
                    TimeHours[12] = 1;
                }else {
                    TimeHours[12] = 0;
                }
            }
        });
        cb_hour13.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(cb_hour13.isChecked()){
                    TimeHours[13] = 1;
                }else {
                    TimeHours[13] = 0;
                }
            }
        });
        cb_hour14.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(cb_hour14.isChecked()){
                    TimeHours[14] = 1;
                }else {
                    TimeHours[14] = 0;
                }
            }
        });
        cb_hour15.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(cb_hour15.isChecked()){
                    TimeHours[15] = 1;
                }else {
                    TimeHours[15] = 0;
                }
            }
        });
        cb_hour16.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(cb_hour16.isChecked()){
                    TimeHours[16] = 1;
                }else {
                    TimeHours[16] = 0;
                }
            }
        });
        cb_hour17.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(cb_hour17.isChecked()){
                    TimeHours[17] = 1;
                }else {
                    TimeHours[17] = 0;
                }
            }
        });
        cb_hour18.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(cb_hour18.isChecked()){
                    TimeHours[18] = 1;
                }else {
                    TimeHours[18] = 0;
                }
            }
        });
        cb_hour19.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(cb_hour19.isChecked()){
                    TimeHours[19] = 1;
                }else {
                    TimeHours[19] = 0;
                }
            }
        });
        cb_hour20.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(cb_hour20.isChecked()){
                    TimeHours[20] = 1;
                }else {
                    TimeHours[20] = 0;
                }
            }
        });
        cb_hour21.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(cb_hour21.isChecked()){
                    TimeHours[21] = 1;
                }else {
                    TimeHours[21] = 0;
                }
            }
        });
        cb_hour22.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(cb_hour22.isChecked()){
                    TimeHours[22] = 1;
                }else {
                    TimeHours[22] = 0;
                }
            }
        });
        cb_hour23.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(cb_hour23.isChecked()){
                    TimeHours[23] = 1;
                }else {
                    TimeHours[23] = 0;
                }
            }
        });

        /**  设置回调监听  */
        bt_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Resolves the device and its connection id again on every click, so the save goes
                // to whatever connection the ip/port maps to at that moment. The full 24-slot
                // array is sent even if the stored table never arrived.
                DevInfoModel devModel = AppData.GetAppData().GetDevInfo(strDevId, m_nRemote);
                ExtendSdk.SetStoreTimeCtlCfg(
                        mSdkbase_.Jni_IsConnectTurnOrDev(devModel.GetIpPort()),
                        strDevId, TimeHours);
            }
        });
        // Issued only after all views and listeners are bound, so a 333 reply always finds the
        // checkboxes ready to update. No response is read here; the result comes back through
        // OnUIMessage.
        ExtendSdk.GetStoreTimeCtlCfg(connectId, strDevId);
    }

    /**
     * Makes the header's back text behave the same as the system back button.
     */
    private void setToolbar(){
        TextView tv_back = findViewById(R.id.setting_scene_back);
        tv_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // onBackPressed finishes the activity by default, which then leads to onDestroy
                // and unregistering the listener.
                onBackPressed();
            }
        });
    }

    /**
     * Reads keys "hour0" to "hour23" from the reply's data object, stores each raw value in
     * TimeHours and checks a box only when the value is exactly 1. fastjson's getIntValue gives 0
     * for a missing key, so absent hours read as unchecked.
     */
    void JsonToIntAndSetUI(JSONObject jdata){
        // The raw value is kept even when it is not 0 or 1. For example, data
        // {"hour3":1,"hour4":2} gives TimeHours[3]=1 with its box checked and TimeHours[4]=2 with
        // its box unchecked. That 2 is sent back on save unless the user clicks cb_hour4.
        TimeHours[0] = jdata.getIntValue("hour0");
        if(TimeHours[0] == 1){
            cb_hour0.setChecked(true);
        }else {
            cb_hour0.setChecked(false);
        }
        TimeHours[1] = jdata.getIntValue("hour1");
        if(TimeHours[1] == 1){
            cb_hour1.setChecked(true);
        }else {
            cb_hour1.setChecked(false);
        }
        TimeHours[2] = jdata.getIntValue("hour2");
        if(TimeHours[2] == 1){
            cb_hour2.setChecked(true);
        }else {
            cb_hour2.setChecked(false);
        }
        TimeHours[3] = jdata.getIntValue("hour3");
        if(TimeHours[3] == 1){
            cb_hour3.setChecked(true);
        }else {
            cb_hour3.setChecked(false);
        }
        TimeHours[4] = jdata.getIntValue("hour4");
        if(TimeHours[4] == 1){
            cb_hour4.setChecked(true);
        }else {
            cb_hour4.setChecked(false);
        }
        TimeHours[5] = jdata.getIntValue("hour5");
        if(TimeHours[5] == 1){
            cb_hour5.setChecked(true);
        }else {
            cb_hour5.setChecked(false);
        }
        TimeHours[6] = jdata.getIntValue("hour6");
        if(TimeHours[6] == 1){
            cb_hour6.setChecked(true);
        }else {
            cb_hour6.setChecked(false);
        }
        TimeHours[7] = jdata.getIntValue("hour7");
        if(TimeHours[7] == 1){
            cb_hour7.setChecked(true);
        }else {
            cb_hour7.setChecked(false);
        }
        TimeHours[8] = jdata.getIntValue("hour8");
        if(TimeHours[8] == 1){
            cb_hour8.setChecked(true);
        }else {
            cb_hour8.setChecked(false);
        }
        TimeHours[9] = jdata.getIntValue("hour9");
        if(TimeHours[9] == 1){
            cb_hour9.setChecked(true);
        }else {
            cb_hour9.setChecked(false);
        }
        TimeHours[10] = jdata.getIntValue("hour10");
        if(TimeHours[10] == 1){
            cb_hour10.setChecked(true);
        }else {
            cb_hour10.setChecked(false);
        }
        TimeHours[11] = jdata.getIntValue("hour11");
        if(TimeHours[11] == 1){
            cb_hour11.setChecked(true);
        }else {
            cb_hour11.setChecked(false);
        }
        TimeHours[12] = jdata.getIntValue("hour12");
        if(TimeHours[12] == 1){
            cb_hour12.setChecked(true);
        }else {
            cb_hour12.setChecked(false);
        }
        TimeHours[13] = jdata.getIntValue("hour13");
        if(TimeHours[13] == 1){
            cb_hour13.setChecked(true);
        }else {
            cb_hour13.setChecked(false);
        }
        TimeHours[14] = jdata.getIntValue("hour14");
        if(TimeHours[14] == 1){
            cb_hour14.setChecked(true);
        }else {
            cb_hour14.setChecked(false);
        }
        TimeHours[15] = jdata.getIntValue("hour15");
        if(TimeHours[15] == 1){
            cb_hour15.setChecked(true);
        }else {
            cb_hour15.setChecked(false);
        }
        TimeHours[16] = jdata.getIntValue("hour16");
        if(TimeHours[16] == 1){
            cb_hour16.setChecked(true);
        }else {
            cb_hour16.setChecked(false);
        }
        TimeHours[17] = jdata.getIntValue("hour17");
        if(TimeHours[17] == 1){
            cb_hour17.setChecked(true);
        }else {
            cb_hour17.setChecked(false);
        }
        TimeHours[18] = jdata.getIntValue("hour18");
        if(TimeHours[18] == 1){
            cb_hour18.setChecked(true);
        }else {
            cb_hour18.setChecked(false);
        }
        TimeHours[19] = jdata.getIntValue("hour19");
        if(TimeHours[19] == 1){
            cb_hour19.setChecked(true);
        }else {
            cb_hour19.setChecked(false);
        }
        TimeHours[20] = jdata.getIntValue("hour20");
        if(TimeHours[20] == 1){
            cb_hour20.setChecked(true);
        }else {
            cb_hour20.setChecked(false);
        }
        TimeHours[21] = jdata.getIntValue("hour21");
        if(TimeHours[21] == 1){
            cb_hour21.setChecked(true);
        }else {
            cb_hour21.setChecked(false);
        }
        TimeHours[22] = jdata.getIntValue("hour22");
        if(TimeHours[22] == 1){
            cb_hour22.setChecked(true);
        }else {
            cb_hour22.setChecked(false);
        }
        // Last of the 24 slots; after this call every checkbox matches the reply, and any slot the
        // user clicked earlier has been overwritten by the reply.
        TimeHours[23] = jdata.getIntValue("hour23");
        if(TimeHours[23] == 1){
            cb_hour23.setChecked(true);
        }else {
            cb_hour23.setChecked(false);
        }
    }

    /**
     * 删除单个文件
     * @param filePath    被删除文件的文件名
     * @return 文件删除成功返回true，否则返回false
     */
    public boolean deleteSingleFile(String filePath) {
        // Returns false both when the path does not exist or names a directory and when the delete
        // itself fails, so a false result alone does not tell the caller which case happened.
        File file = new File(filePath);
        // 如果文件路径所对应的文件存在，并且是一个文件，则直接删除
        if (file.exists() && file.isFile()) {
            // File.delete reports failure through its return value rather than an exception, so
            // this branch is the only place a failed removal shows up.
            if (file.delete()) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

    }

    @Override
    public void onDestroy() {
        // Unregisters before super.onDestroy, so AppData stops passing messages that would touch
        // views of a finished activity.
        AppData.GetAppData().DelIUiMessLis(this);
        super.onDestroy();
    }

    @Override
    public boolean OnUIMessage(Message msg) {
        boolean bIsOk = true;
        if(msg.what == 333){
            // For code 333, msg.obj must be a fastjson JSONObject holding a "data" object; a
            // different type fails the cast, and a missing "data" leaves jdata null, which fails
            // on the first getIntValue.
            JSONObject jsonObject = (JSONObject) msg.obj;
            JSONObject jdata = jsonObject.getJSONObject("data");

            // The checkboxes are updated before the progress bar is hidden, so the loading state
            // ends only once the stored hours are shown.
            JsonToIntAndSetUI(jdata);
            pgb_loading.setVisibility(View.GONE);
        }else if(msg.what == 334){
            // Code 334 only ends the loading state and leaves TimeHours and the checkboxes as they
            // were, which is all zeros plus any clicks made so far.
            pgb_loading.setVisibility(View.GONE);
        }else {
            bIsOk = false;
        }
        return bIsOk;
    }
}
