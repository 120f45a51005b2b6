/*
 * Shows and edits a device's eth0 network settings: IP, subnet mask, gateway, DHCP flag and MAC.
 * onCreate reads DevId and nRemote from the intent, looks up the device through AppData, resolves
 * a connection id with MiniNet2 and asks ExtendSdk for the current settings. The button builds an
 * EthInfo from the fields and sends it the same way. The activity registers with AppData as an
 * IUIMessage listener and receives both replies in OnUIMessage, where 320 fills the fields and 321
 * shows a result toast. The progress bar and setChildClic bracket each request.
 */
package com.garnevex.xxwulian.ui;

import android.os.Bundle;
import android.os.Message;
import android.text.InputType;
import android.text.method.DigitsKeyListener;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.alibaba.fastjson.JSONObject;
import com.ixretro.sdk.base.MiniNet2;
import com.garnevex.xxwulian.R;
import com.garnevex.xxwulian.ui.ctl.ChildClickRelativeLayout;
import com.garnevex.xxwulian.ui.model.DevInfoModel;
import com.garnevex.xxwulian.ui.service.AppData;
import com.garnevex.xxwulian.ui.service.ExtendSdk;
import com.garnevex.xxwulian.ui.service.IUIMessage;

public class DeviceEthActivity extends AppCompatActivity implements IUIMessage
{
	private Toolbar toolbar;
	/**
	 * Remote flag from the intent extra nRemote, defaulting to 0; it is passed with strDevId to
	 * AppData.GetDevInfo on every lookup.
	 */
	private int m_nRemote=0;
	MiniNet2 mSdkbase_;
	private String strDevId;
	private Button btn_ethInfo;
	private EditText etx_ethIp,etx_netMask,etx_Gateway,etx_Mac;
	private CheckBox cbx_dhcp;
	private ProgressBar pgb_loading;
	private ChildClickRelativeLayout ccRelativeLayout;
	private String digits="0123456789.";
	static String tag = "DeviceNetActivity";


	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_dev_eth);
		getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
		setToolbar();
		strDevId=getIntent().getStringExtra("DevId");
		m_nRemote=getIntent().getIntExtra("nRemote",0);
		etx_ethIp=findViewById(R.id.etx_ethIp);
		etx_netMask=findViewById(R.id.etx_netMask);
		etx_Gateway=findViewById(R.id.etx_Gateway);
		etx_Mac=findViewById(R.id.etx_Mac);
		cbx_dhcp=findViewById(R.id.cbx_dhcp) ;
		pgb_loading=findViewById(R.id.pgb_loading);
		btn_ethInfo=findViewById(R.id.btn_ethInfo);
		ccRelativeLayout=findViewById(R.id.ccRelativeLayout);
		etx_ethIp.setInputType(InputType.TYPE_CLASS_NUMBER);
		etx_ethIp.setKeyListener(DigitsKeyListener.getInstance(digits));
		// setChildClic stays false until a 320 or 321 reply sets it back to true.
		ccRelativeLayout.setChildClic(false);
		ccRelativeLayout.setFocusable(true);
		btn_ethInfo.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				pgb_loading.setVisibility(View.VISIBLE);
				ccRelativeLayout.setChildClic(false);
				// Each press looks up the device again and resolves a fresh connection id from its
				// IpPort, the same way onCreate does.
				mSdkbase_ = new MiniNet2();
				DevInfoModel devInfoModel=AppData.GetAppData().GetDevInfo(strDevId,m_nRemote);
				long nConId= mSdkbase_.Jni_IsConnectTurnOrDev(devInfoModel.GetIpPort());
				ExtendSdk.EthInfo ethInfo=new ExtendSdk.EthInfo();
				ethInfo.nDhncp=(cbx_dhcp.isChecked()?1:0);
				ethInfo.strGateway=etx_Gateway.getText().toString().trim();
				ethInfo.strSubMask=etx_netMask.getText().toString().trim();
				ethInfo.strIp=etx_ethIp.getText().toString().trim();
				ExtendSdk.SetEth0IpInfo(nConId,strDevId,ethInfo);
			}
		});

		// Registering before GetIpInfo means the listener is in place before the request goes out;
		// onDestroy removes it again.
		AppData.GetAppData().AddIUiMessLis(this);
		mSdkbase_ = new MiniNet2();
		DevInfoModel devInfoModel=AppData.GetAppData().GetDevInfo(strDevId,m_nRemote);
		long nConId= mSdkbase_.Jni_IsConnectTurnOrDev(devInfoModel.GetIpPort());
		ExtendSdk.GetIpInfo(nConId, strDevId);
	}

	@Override
	public void onDestroy() {
		AppData.GetAppData().DelIUiMessLis(this);
		super.onDestroy();
	}

	private void setToolbar() {
		TextView backTV=findViewById(R.id.eth_scene_back);
		backTV.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				onBackPressed();
			}
		});
	}


	@Override
	public void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		if (toolbar != null) {
			toolbar.setTitle(R.string.title_device_netmgr);
		}
	}

	@Override
	public boolean OnUIMessage(Message msg)
	{
		// 320: eth0 IP info reply
		if(msg.what==320)
		{
			// Loading state is cleared before the status check, so a failed read also hides the
			// spinner and turns setChildClic back on.
			pgb_loading.setVisibility(View.GONE);
			JSONObject JsonInfo=(JSONObject)msg.obj;
			ccRelativeLayout.setChildClic(true);
			if(JsonInfo.getIntValue("status")==200)
			{
				Log.d(tag, JsonInfo.toJSONString());
				JSONObject dataInfo= JsonInfo.getJSONObject("data");
				JSONObject ethInfo=dataInfo.getJSONObject("eth0");
				// A reply without eth0 leaves the fields as they were and still counts as handled.
				if(ethInfo==null) return true;
				etx_ethIp.setText(ethInfo.getString("Ip"));
				etx_netMask.setText(ethInfo.getString("SubMask"));
				etx_Gateway.setText(ethInfo.getString("Gateway"));
				// Mac is optional in the reply; when it is absent, etx_Mac keeps its previous
				// text.
				if(ethInfo.containsKey("Mac")) {
					etx_Mac.setText(ethInfo.getString("Mac"));
				}

				// Any nonzero dhcp ticks the box, for example 2 as well as 1, while the write side
				// only ever sends 1 or 0.
				cbx_dhcp.setChecked(ethInfo.getIntValue("dhcp")!=0);
			}

			return true;
		}
		// 321: eth0 IP setting reply
		else if(msg.what==321) {
			// Status 200 shows the success toast; any other status shows the failure toast.
			ccRelativeLayout.setChildClic(true);
			pgb_loading.setVisibility(View.GONE);
			JSONObject jsResult = (JSONObject) msg.obj;
			if (jsResult.getIntValue("status") == 200) {
				Toast toast = Toast.makeText(this, "修改成功", Toast.LENGTH_LONG);
				toast.show();
			}
			else
			{
				Toast toast = Toast.makeText(this, "修改失败", Toast.LENGTH_LONG);
				toast.show();
			}
		}
		// Only 320 returns true; 321 and every other code reach this false.
		return false;
	}
}
