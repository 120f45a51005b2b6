/*
 * Shows a dialog that, when its button is pressed, hides the button, shows a progress layout and
 * posts the current auth id, auth code and strDevId as JSON to the unbind endpoint. Both outcomes
 * close the dialog. A parsed reply is passed to AppData.OnCommMsg with code 5000. A network
 * failure queues a bare message whose what is 5000 through AppData.AddMsg. strDevId is read at
 * click time, so the caller must set it before the button is pressed.
 */
package com.garnevex.xxwulian.ui.dlg;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatDialog;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.garnevex.http.HttpCallBack;
import com.garnevex.http.HttpOp;
import com.garnevex.xxwulian.R;
import com.garnevex.xxwulian.ui.service.ApiUrl;
import com.garnevex.xxwulian.ui.service.AppData;

import java.io.IOException;

public class UnbindDevDlg extends AppCompatDialog
{
	/**
	 * Device to unbind; read only inside the click handler, so it may be set after construction.
	 */
	public String strDevId;

	private int nTimeThRun=1;

	Button UnbindDev;
	LinearLayout LLay_Pro;

	Context m_Context;

	Handler TimerHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
		}
	};

	public class TaskThreadRun implements Runnable
	{
		@Override
		public void run()
		{
			while(nTimeThRun!=0)
			{
				try
				{
					Thread.sleep(1000);
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
			}
		}
	}


	public UnbindDevDlg(Context context)
	{
		super(context);
		m_Context=context;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(View.inflate(getContext(), R.layout.dlg_unbind_dev,null));

		LLay_Pro=findViewById(R.id.LLay_Pro);
		LLay_Pro.setVisibility(View.GONE);

		UnbindDev=findViewById(R.id.UnbindDev);
		UnbindDev.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Hiding the button keeps a second request from being sent while the first is
				// still in flight.
				UnbindDev.setVisibility(View.GONE);
				LLay_Pro.setVisibility(View.VISIBLE);

				AppData appData=AppData.GetAppData();
				JSONObject jsonReq=new JSONObject();
				jsonReq.put("AuthId",appData.GetAuthId());
				jsonReq.put("AuthCode", appData.GetAuthCode());
				jsonReq.put("DevId",strDevId);

				final String strJson=jsonReq.toString();

				HttpOp httpOp=new HttpOp();

				httpOp.SendPost(ApiUrl.strUnBindUserDev, strJson, new HttpCallBack()
				{
					@Override
					public void onResponse(String strUrl, int nHttpCode, String strResponse)
					{
						AppData appData=AppData.GetAppData();

						// When the parse yields null, nothing is forwarded, but the dialog still
						// closes.
						JSONObject jsonReply = JSON.parseObject(strResponse);
						if (jsonReply != null)
							appData.OnCommMsg(jsonReply,5000);

						dismiss();
					}
					@Override
					public void onFailure(String strUrl, IOException e)
					{
						AppData appData=AppData.GetAppData();

						Message objMsg = new Message();	//发送给UI
						// Uses the same 5000 code as the success path, so a listener sees one code
						// for both outcomes; here the message carries no payload.
						objMsg.what = 5000;
						appData.AddMsg(objMsg);

						dismiss();
					}
				});

			}
		});
	}

	@Override
	public void dismiss()
	{
		super.dismiss();
	}

	/**
	 * Clears the loop flag before closing, whereas dismiss() closes without touching it.
	 */
	public void dismiss2()
	{
		nTimeThRun = 0;
		super.dismiss();
	}
}
