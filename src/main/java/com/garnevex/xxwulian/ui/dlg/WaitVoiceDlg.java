/*
 * Dialog shown while voice is being prepared. onCreate starts a thread that sleeps five seconds
 * and then sends a message to TimerHandler. TimerHandler calls dismiss2, which stops the loop and
 * closes the dialog, so it closes itself about five seconds after creation. Ordinary dismiss()
 * calls do nothing.
 */
package com.garnevex.xxwulian.ui.dlg;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import androidx.appcompat.app.AppCompatDialog;

import com.ixretro.sdk.base.MiniNet2;
import com.garnevex.xxwulian.R;

public class WaitVoiceDlg extends AppCompatDialog
{
	private int nTimeThRun=1;

	private Thread tskThread;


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
			new MiniNet2();

			// The flag is rechecked after each message; dismiss2 sets it to 0 on the UI thread
			// within the next five-second sleep, so normally only one message is sent.
			while(nTimeThRun!=0)
			{
				try
				{
					Thread.sleep(5000);
					Message objMessage = new Message();
					objMessage.what = 1;
					TimerHandler.sendMessage(objMessage);
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
			}
		}
	}

	public WaitVoiceDlg(Context context)
	{
		super(context);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(View.inflate(getContext(), R.layout.dlg_dev_voice_wait,null));
		setTitle("准备语音中...");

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
		// Clearing the flag stops the sleep loop after its current pass.
		nTimeThRun = 0;
		super.dismiss();
	}
}
