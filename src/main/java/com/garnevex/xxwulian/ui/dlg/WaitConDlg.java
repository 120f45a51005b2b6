/*
 * Connection-wait dialog. onCreate starts a background thread that polls
 * MiniNet2.Jni_IsConnectTurnOrDev for mstrIpPort about once a second. When that returns a value
 * above 100, or the retry count runs out, the thread sends a message to TimerHandler. TimerHandler
 * calls dismiss2, which stops the loop and closes the dialog. Plain dismiss() calls do nothing.
 */
package com.garnevex.xxwulian.ui.dlg;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialog;

import com.ixretro.sdk.base.MiniNet2;
import com.garnevex.xxwulian.R;

public class WaitConDlg extends AppCompatDialog
{
	private TextView txtDlgTittle;
	private ImageView imgPic;

	private int nTimeThRun=1;

	private Thread tskThread;

	/**
	 * Address polled by the thread; set it before show(), since onCreate starts polling at once.
	 */
	public String mstrIpPort ;

	private ProgressBar pgb_loading;

	Handler TimerHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			dismiss2();
			super.handleMessage(msg);
		}
	};

	public class TaskThreadRun implements Runnable
	{
		@Override
		public void run()
		{
			MiniNet2 miniNet2=new MiniNet2();
			int nWaitTime=5;

			while(nTimeThRun!=0)
			{
				try
				{
					long nConId =  miniNet2.Jni_IsConnectTurnOrDev(mstrIpPort);
					// nWaitTime starts at 5. Each miss sleeps a second and decrements, so after
					// five misses it reaches 0 and the close message is sent. A hit sets it to 0,
					// then the decrement makes it -1, which also sends the message.
					if(nConId > 100 && nWaitTime > 0)
					{   //此处表示连上了
						nWaitTime = 0;

					}
					else
					{
						Thread.sleep(1000);
					}
					nWaitTime --;
					// Closes once connected or after five tries
					if(nWaitTime <= 0)
					{
						Message objMessage = new Message();
						objMessage.what = 1;
						TimerHandler.sendMessage(objMessage);
					}
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
			}
		}
	}

	public WaitConDlg(Context context)
	{
		super(context);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(View.inflate(getContext(), R.layout.dlg_dev_con,null));
		setTitle("正在连接设备");

		imgPic = findViewById(R.id.DevCpaturePicView);
		pgb_loading = findViewById(R.id.pgb_loading);

		tskThread = new Thread(new TaskThreadRun());
		tskThread.start();
	}

	@Override
	public void dismiss()
	{
		// Ignored; the dialog is closed only through dismiss2()
	}


	public void dismiss2()
	{
		// Clearing the flag ends the polling loop after its current pass.
		nTimeThRun = 0;
		super.dismiss();
	}

}
