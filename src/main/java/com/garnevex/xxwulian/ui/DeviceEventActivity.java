/*
 * Lists, edits and saves a device's IO alarm events. onCreate registers with AppData as an
 * IUIMessage listener, resolves a connection id from the intent's DevId and nRemote, builds the
 * list view and requests the current events. Reply 324 appends those events to IOAlarmDataList,
 * which the RecyclerView adapter shows. The add dialog and each row's delete button edit that same
 * list, matching entries by nAlarmType, and the save link sends the whole list with SetIoAlaEvent,
 * answered by reply 325. While a read or save is pending, isNoClick blocks touch input and the
 * progress bar is shown.
 */
package com.garnevex.xxwulian.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.ixretro.sdk.base.MiniNet2;
import com.garnevex.xxwulian.R;
import com.garnevex.xxwulian.ui.dlg.EventDialog;
import com.garnevex.xxwulian.ui.model.CommentAdapter;
import com.garnevex.xxwulian.ui.model.DevInfoModel;
import com.garnevex.xxwulian.ui.service.AppData;
import com.garnevex.xxwulian.ui.service.ExtendSdk;
import com.garnevex.xxwulian.ui.service.IUIMessage;

import java.util.ArrayList;
import java.util.List;

public class DeviceEventActivity extends AppCompatActivity implements IUIMessage {
	private Toolbar toolbar;
	TextView m_TV_addEvt,TV_saveEvt;
	RecyclerView m_Event_RV;
	RecyclerView.Adapter m_Event_RVAdapter;
	ProgressBar m_pgb_loading;
	int m_nRemote;
	String m_strDevId;
	MiniNet2 mSdkbase_;
	long m_nReqId=0;
	/**
	 * Set to true when a read or save request is sent, and cleared only by reply 324 or 325; until
	 * then dispatchTouchEvent drops every touch.
	 */
	boolean isNoClick=false;

	/**
	 * Working list of events; the add and delete paths match entries by nAlarmType, and each
	 * change is followed by notifyDataSetChanged.
	 */
	private List<ExtendSdk.IOAlarmEvent> IOAlarmDataList= new ArrayList<ExtendSdk.IOAlarmEvent>();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_dev_event);
		setToolbar();
		getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
		AppData.GetAppData().AddIUiMessLis(this);
		mSdkbase_ = new MiniNet2();
		m_strDevId=getIntent().getStringExtra("DevId");
		m_nRemote=getIntent().getIntExtra("nRemote",0);
		DevInfoModel devInfoModel=AppData.GetAppData().GetDevInfo(m_strDevId,m_nRemote);
		// nConId is resolved once here for the initial read; the save handler resolves its own.
		long nConId=mSdkbase_.Jni_IsConnectTurnOrDev(devInfoModel.GetIpPort());
		m_pgb_loading=findViewById(R.id.pgb_loading);
		m_TV_addEvt=findViewById(R.id.TV_addEvt);
		m_TV_addEvt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				EventDialog eventDialog=new EventDialog(v.getContext());
				eventDialog.mstrDevId=m_strDevId;
				eventDialog.show();
				eventDialog.setOnOverListener(new EventDialog.OnOverListener() {
					@Override
					public void onOverDlg(ExtendSdk.IOAlarmEvent newAlarmEvt,int nAdd)
					{
						// Merge by alarm type: there is no break, so every entry with the same
						// nAlarmType is replaced, and the event is appended only when none
						// matches. For example, types [1,3] plus a new type 3 stay two entries,
						// while a new type 2 gives [1,3,2].
						boolean isNew = true;
						for (int i = 0; i < IOAlarmDataList.size(); i++)
						{
							if(IOAlarmDataList.get(i).nAlarmType==newAlarmEvt.nAlarmType){
								IOAlarmDataList.set(i,newAlarmEvt);
								isNew = false;
							}
						}
						if (isNew) {
							IOAlarmDataList.add(newAlarmEvt);
						}
						// The refresh goes through RefreshHandler with what=1, because that is the
						// only code the handler acts on.
						Message msg=new Message();
						msg.what=1;
						RefreshHandler.sendMessage(msg);
					}
				});

			}
		});
		TV_saveEvt = findViewById(R.id.TV_saveEvt);
		TV_saveEvt.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The whole list is sent as it stands, even when every row has been deleted; the
				// reply is handled as 325.
				DevInfoModel devInfoModel = AppData.GetAppData().GetDevInfo(m_strDevId, m_nRemote);
				ExtendSdk.SetIoAlaEvent(mSdkbase_.Jni_IsConnectTurnOrDev(devInfoModel.GetIpPort()), m_strDevId,IOAlarmDataList);
				m_pgb_loading.setVisibility(View.VISIBLE);
				isNoClick = true;
			}
		});

		initView();
		// The spinner and isNoClick go up for the initial read and come down in OnUIMessage on
		// 324.
		m_pgb_loading.setVisibility(View.VISIBLE);
		ExtendSdk.GetIoAlaEvent(nConId, m_strDevId);
		isNoClick = true;
	}

	// Swallow all touches while a request is pending
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Key events do not pass through here, so the back key still works while touches are
		// blocked.
		if (isNoClick)
			return true;
		return super.dispatchTouchEvent(ev);
	}

	private void setToolbar() {
		TextView backTV=findViewById(R.id.devevent_scene_back);
		backTV.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				onBackPressed();
			}
		});
	}

	private void initView() {
		m_Event_RV = findViewById(R.id.RV_EventList);

		m_Event_RV.setLayoutManager(new LinearLayoutManager(this));
		// The adapter is given IOAlarmDataList; the add, delete and reply paths change that list
		// and then call notifyDataSetChanged so the rows redraw.
		m_Event_RVAdapter=new CommentAdapter.Builder().setDatas(IOAlarmDataList).setLayoutId(R.layout.item_evt).bindView(new CommentAdapter.BindView() {
			@Override
			public void onBindView(CommentAdapter.MyViewHolder holder, Object obj) {
				final ExtendSdk.IOAlarmEvent ioAlarmEvent=(ExtendSdk.IOAlarmEvent)obj;
				TextView typeText = holder.itemView.findViewById(R.id.strTip);
				typeText.setText(ExtendSdk.GetAlarmTypeString(ioAlarmEvent.nAlarmType));
				TextView firstText = holder.itemView.findViewById(R.id.TV_First_Value);
				firstText.setText(ExtendSdk.GetFirstValueString(ioAlarmEvent.nFirstSecAfferTrigger));

				TextView twoText = holder.itemView.findViewById(R.id.TV_Two_Value);
				twoText.setText(ExtendSdk.GetTwoValueString(ioAlarmEvent.nTwoSecAfferTrigger));

				TextView lightText = holder.itemView.findViewById(R.id.TV_AutoLight_Value);
				// Only an nAutoLight of 1 shows the automatic label; 0 or any other value shows
				// off.
				if (ioAlarmEvent.nAutoLight == 1) {
					lightText.setText("自动");
				} else {
					lightText.setText("关闭");
				}

				TextView actText = holder.itemView.findViewById(R.id.TV_Action_Type);
				actText.setText(ExtendSdk.GetActionTypeString(ioAlarmEvent.nAction));

				final TextView delbtn = holder.itemView.findViewById(R.id.btnDelete);
				// The row's event is stored in the button tag, so the click handler deletes the
				// item that is bound when the click happens.
				delbtn.setTag(ioAlarmEvent);
				delbtn.setBackgroundColor(ContextCompat.getColor(DeviceEventActivity.this, R.color.orange));
				delbtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						{
							ExtendSdk.IOAlarmEvent delEvt=(ExtendSdk.IOAlarmEvent)delbtn.getTag();
							// Deletion removes only the first entry with a matching nAlarmType and
							// then stops.
							for (int i = 0;i<IOAlarmDataList.size();i++){
								if(IOAlarmDataList.get(i).nAlarmType==delEvt.nAlarmType){
									IOAlarmDataList.remove(i);
									break;
								}
							}
							m_Event_RVAdapter.notifyDataSetChanged();
						}
					}
				});
			}
		}).create();

		m_Event_RV.setAdapter(m_Event_RVAdapter);
	}

	@Override
	public void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		if (toolbar != null) {
			toolbar.setTitle(R.string.title_device_eventmgr);
		}
	}

	@Override
	public void onDestroy() {
		AppData.GetAppData().DelIUiMessLis(this);
		super.onDestroy();
	}

	/**
	 * Built with the no-argument Handler constructor during field initialization, so it runs its
	 * messages on the looper of the thread that creates the activity, which is the main thread.
	 */
	Handler RefreshHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			if(msg.what==1)
				m_Event_RVAdapter.notifyDataSetChanged();
			super.handleMessage(msg);
		}
	};


	@Override
	public boolean OnUIMessage(Message msg) {
		boolean bres=false;
		// 325: IO alarm event setting reply
		if(msg.what==325)
		{
			// Progress and isNoClick are cleared whatever the status, so a failed save also
			// unblocks the screen.
			m_pgb_loading.setVisibility(View.GONE);
			isNoClick = false;
			bres=true;
			// Only status 200 counts as saved.
			int nStatus=((JSONObject)msg.obj).getIntValue("status");
			Toast.makeText(getApplicationContext(), nStatus==200 ? R.string.btn_update_ok : R.string.dev_SetRetFail,
					Toast.LENGTH_LONG).show();
		}
		// 324: IO alarm event list reply
		if(msg.what==324)
		{
			m_pgb_loading.setVisibility(View.GONE);
			isNoClick = false;
			// Loading state is cleared before the status and count check, so an empty or failed
			// read still unblocks touches.
			JSONObject JsonInfo=(JSONObject)msg.obj;
			JSONObject JsonInfoData=JsonInfo.getJSONObject("data");
			// A status other than 200 or a count below 1 returns before "list" is read. The local
			// list keeps whatever it already holds.
			if(JsonInfo.getIntValue("status")!=200 || JsonInfoData.getIntValue("count")<1) {
				return true;
			}
			JSONArray jsEventList= JsonInfoData.getJSONArray("list");
			// Parsed events are appended to whatever the list already holds, without matching on
			// nAlarmType.
			for (int i = 0; i < jsEventList.size(); i++) {
				JSONObject JsonGet=jsEventList.getJSONObject(i);
				ExtendSdk.IOAlarmEvent ioAlarmEvent=new ExtendSdk.IOAlarmEvent();
				// A missing key reads as 0 through getIntValue.
				ioAlarmEvent.nAlarmType= JsonGet.getIntValue("AlarmType");
				ioAlarmEvent.nFirstSecAfferTrigger=JsonGet.getIntValue("FirstSec");
				ioAlarmEvent.nTwoSecAfferTrigger=JsonGet.getIntValue("TwoSec");
				ioAlarmEvent.nAction=JsonGet.getIntValue("Action");
				ioAlarmEvent.nAutoLight=JsonGet.getIntValue("AutoLight");
				IOAlarmDataList.add(ioAlarmEvent);
			}
			m_Event_RVAdapter.notifyDataSetChanged();
			bres=true;
		}
		// True for 324 and 325, false for any other code.
		return bres;
	}
}
