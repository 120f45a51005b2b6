/*
 * Lets the user bind a device to their account by device id and bind code. The values can be
 * typed, filled from a scanned code, or picked from a drop-down of devices found on the local
 * network. On creation it registers with AppData for UI messages and starts a local device search.
 * Message 0 refreshes the device list that the drop-down adapter reads, and message 5001 carries
 * the bind reply. Submitting posts the ids with the account's auth values, and both HTTP callbacks
 * hand a JSON object to AppData.OnCommMsg under 5001, the same value OnUIMessage matches to show
 * the result toast. The listener is removed in onDestroy.
 */
package com.garnevex.xxwulian.ui;

import android.Manifest;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.XXPermissions;
import com.ixretro.sdk.base.MiniNet2;
import com.garnevex.http.HttpCallBack;
import com.garnevex.http.HttpOp;
import com.garnevex.xxwulian.R;
import com.garnevex.xxwulian.ui.model.CommentAdapter;
import com.garnevex.xxwulian.ui.model.DevInfoModel;
import com.garnevex.xxwulian.ui.service.ApiUrl;
import com.garnevex.xxwulian.ui.service.AppData;
import com.garnevex.xxwulian.ui.service.IUIMessage;
import com.yxing.ScanCodeConfig;
import com.garnevex.xxwulian.ui.service.BaseActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class BindingActivity extends BaseActivity implements IUIMessage {

    /**
     * Device id and bind code fields. They are assigned in onCreate after initView, but only click
     * handlers and the scan result read them, and those all run later.
     */
    EditText et_sbid, et_bdm;
    ImageView list_icon;
    /**
     * The open drop-down, or null once setPopDissmiss has run.
     */
    private PopupWindow mPop;
    /**
     * Local devices shown in the drop-down. This same list object is handed to the adapter through
     * setDatas, so it is cleared and refilled in place rather than replaced.
     */
    List<DevInfoModel> listItems = new ArrayList<DevInfoModel>();
    private RecyclerView.Adapter popAdapter;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_binding);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        setToolbar();
        // initView must run before initData, because initPopAdapter inside it creates popAdapter
        // and initData calls notifyDataSetChanged on it.
        initView();
        initData();
        // Registered so AppData can deliver messages 0 and 5001 here; removed again in onDestroy.
        AppData.GetAppData().AddIUiMessLis(this);
        MiniNet2 mn=new MiniNet2();
        // Starts a search for devices on the local network. No result is read here; the drop-down
        // list is rebuilt when message 0 arrives.
        mn.Jni_SearchMiniDev();

        et_sbid=findViewById(R.id.et_sbid);
        et_bdm=findViewById(R.id.et_bdm);


    }

    private void initData() {
        popAdapter.notifyDataSetChanged();
    }

    @Override
    public void onDestroy() {
        AppData.GetAppData().DelIUiMessLis(this);
        super.onDestroy();
    }

    @Override
    public boolean OnUIMessage(Message msg) {
        // Message 0 rebuilds the drop-down list from AppData's local device map. Each handled
        // message returns true, and any other returns false.
        if(msg.what==0) //刷新本地设备列表
        {
            listItems.clear();
            AppData.GetAppData().GetLocalDevMaps_(listItems);
            popAdapter.notifyDataSetChanged();

            return true;
        }
        else if(msg.what==5001) {
            // Only a "code" of 200 counts as success. getIntValue reads a missing code as 0, which
            // takes the failure branch.
            JSONObject jsonObject = (JSONObject) msg.obj;
            int status = jsonObject.getIntValue("code");

            Toast.makeText(getApplicationContext(), R.string.dev_Screenshot, Toast.LENGTH_LONG);
            Toast toast;
            if(status==200) {
                toast = Toast.makeText(BindingActivity.this, getString(R.string.txt_BindDevOk), Toast.LENGTH_LONG);
            }
            else{
                toast = Toast.makeText(BindingActivity.this, getString(R.string.txt_BindDevFail), Toast.LENGTH_LONG);
            }
            // The user's device list is requested again whether the bind succeeded or not.
            AppData.GetAppData().ReqUserDevList();
            // The toast sits at the top, offset by half the submit button's window position: a
            // button at x=200, y=800 gives offsets 100 and 400.
            int loc[] = new int[2];
            findViewById(R.id.submit).getLocationInWindow(loc);
            toast.setGravity(Gravity.TOP, loc[0]/2, loc[1]/2);
            toast.show();
            return true;
        }
        return false;
    }
    private void initView() {
        findViewById(R.id.scanner).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Camera access for scanning plus two media-read permissions. The scanner starts
                // only when all of them are granted.
                String[] permissions={Manifest.permission.CAMERA,Manifest.permission.READ_MEDIA_IMAGES,  Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED};
                if (XXPermissions.isGranted(BindingActivity.this, permissions)) {
                    bindCamera();
                } else {
                    // If any permission is missing, XXPermissions asks for it. onGranted starts
                    // the scanner, and a permanent denial sends the user to the system permission
                    // page after a toast.
                    XXPermissions.with(BindingActivity.this)
                            .permission(permissions)
                            .request(new OnPermissionCallback() {
                                @Override
                                public void onGranted(List<String> permissions, boolean all) {
                                    bindCamera();
                                }

                                @Override
                                public void onDenied(List<String> permissions, boolean never) {
                                    if (never) {
                                        Toast.makeText(BindingActivity.this,getString(R.string.request_camera),Toast.LENGTH_LONG).show();
                                        // 如果是被永久拒绝就跳转到应用权限系统设置页面
                                        XXPermissions.startPermissionActivity(BindingActivity.this, permissions);
                                    } else {
                                        Toast.makeText(BindingActivity.this, getString(R.string.request_camera_fail), Toast.LENGTH_LONG).show();
                                    }
                                }
                            });
                }
            }
        });
        list_icon = findViewById(R.id.list_icon);
        list_icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPop();
            }
        });
        // Built here, before the list icon can be tapped and before initData uses it.
        initPopAdapter();
        findViewById(R.id.submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppData appData = AppData.GetAppData();
                // Request body holds the account's AuthId and AuthCode from AppData plus the
                // entered DevId and BindCode. It is posted as a JSON string to
                // ApiUrl.strBindUserDev.
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("AuthId", appData.GetAuthId());
                jsonObject.put("AuthCode", appData.GetAuthCode());

                String strSbid, strBdm;
                strSbid = et_sbid.getText().toString();
                strBdm = et_bdm.getText().toString();
                if (strSbid==null || strBdm==null) return;
                jsonObject.put("DevId", strSbid);
                jsonObject.put("BindCode", strBdm);
                String strJson = jsonObject.toString();
                HttpOp httpOp = new HttpOp();
                httpOp.SendPost(ApiUrl.strBindUserDev, strJson, new HttpCallBack() {
                    @Override
                    public void onFailure(String url, IOException e) {
                        // No reply: shown as a failed bind.
                        AppData.GetAppData().OnCommMsg(new JSONObject(), 5001);
                    }

                    @Override
                    public void onResponse(String url, int code, String body) {
                        // A body that is not a JSON object (an error page, or empty) reads as an
                        // empty object, so it shows as a failed bind.
                        JSONObject jsonObject = JSON.isValidObject(body) ? JSON.parseObject(body) : new JSONObject();
                        int status = jsonObject.getIntValue("code");
                        AppData.GetAppData().OnCommMsg(jsonObject, 5001);
                    }
                });
            }
        });
    }

    private void initPopAdapter() {
        // Builds the drop-down adapter over listItems using the item_pop row layout. Each row
        // shows a device id; tapping it copies that device's id and bind code into the two fields
        // and closes the popup.
        popAdapter = new CommentAdapter.Builder()
                .setDatas(listItems)//设置数据源
                .setLayoutId(R.layout.item_pop)//设置布局Id
                .bindView(new CommentAdapter.BindView() {
                    @Override
                    public void onBindView(CommentAdapter.MyViewHolder holder, Object object) {
                        final DevInfoModel devInfoModel = (DevInfoModel) object;
                        TextView textView = holder.itemView.findViewById(R.id.item_pop_name);
                        textView.setText(devInfoModel.GetDevId());
                        // The row's model is stored as the view's tag, so the click listener reads
                        // back the device the row was last bound to.
                        textView.setTag(devInfoModel);
                        textView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                DevInfoModel devInfoModel = (DevInfoModel)((TextView)view).getTag();
                                et_sbid.setText(devInfoModel.GetDevId());
                                et_bdm.setText(devInfoModel.GetBindCode());
                                // Rows are only attached inside the popup built by showPop, so
                                // mPop is set while a row can be tapped.
                                mPop.dismiss();
                            }
                        });
                    }

                })
                .create();
    }

    private void showPop(){
        // Each call inflates fresh popup content and attaches the same popAdapter, so the rows
        // reflect listItems as last refreshed.
        View contentView = getLayoutInflater().inflate(R.layout.pop_binding, null, true);

        RecyclerView poplist = contentView.findViewById(R.id.poplist);
        poplist.setLayoutManager(new LinearLayoutManager(this));
        poplist.setAdapter(popAdapter);

        MiniNet2 mn = new MiniNet2();
        // A new local search starts each time the drop-down opens, so message 0 can update its
        // rows while it is shown.
        mn.Jni_SearchMiniDev();

        // A focusable popup sized to its content. Dismissing it in any way runs setPopDissmiss,
        // which clears mPop.
        mPop = new PopupWindow(contentView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        mPop.setBackgroundDrawable(new BitmapDrawable());
        mPop.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                setPopDissmiss();
            }
        });
        int width = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int height = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);

        // The content is measured with unspecified specs before showing, then dropped down from
        // list_icon with no offset.
        mPop.getContentView().measure(width, height);

        mPop.showAsDropDown(list_icon, 0, 0);
    }

    /**
     * Dismisses and forgets the popup. Any exception from dismiss is ignored, and mPop still ends
     * up null.
     */
    private void setPopDissmiss(){
        if(mPop!=null) {
            if(mPop!=null) try {
                mPop.dismiss();
            }catch(Exception e){}
            mPop = null;
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful result for request code 1 is read, and its extras must carry the
        // scanned text under "code".
        if (resultCode == RESULT_OK && requestCode == 1) {
            if (data != null) {
                Bundle bundle = data.getExtras();
                if (bundle == null) {
                    return;
                }

                String result = bundle.getString("code");
                Log.i("wlb", String.format("%s%s", "结果： ", result));
                // Text longer than 10 characters has its first 4 dropped and the rest split on
                // ';'. For example, "ABCD0011;99" gives "0011" as device id and "99" as bind code.
                // Fewer than two parts leaves both fields unchanged.
                if(result.length()>10) {
                    String tmp = result.substring(4);
                    String[] values = tmp.split(";");
                    if (values.length > 1) {
                        et_sbid.setText(values[0]);
                        et_bdm.setText(values[1]);
                    }
                }
            }
        }
    }

    private void bindCamera() {
        // Opens MyScanActivity through ScanCodeConfig with style 1001 and sound turned off.
        ScanCodeConfig.create(this)
                .setStyle(1001)
                .setPlayAudio(false)
                .buidler()
                .start(MyScanActivity.class);
    }

    private void setToolbar(){
        // The back control acts like the system back button.
        View tvReturn = findViewById(R.id.nav_msg_back);
        tvReturn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }
}
