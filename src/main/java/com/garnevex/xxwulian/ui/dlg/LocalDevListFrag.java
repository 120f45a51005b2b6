/*
 * Lists devices found on the local network and opens a video view for the one the user picks.
 * While the view exists, a background thread asks MiniNet2 to search every 1500 ms. Messages from
 * AppData drive the rest: code 0 refreshes the list and attaches the click handler, which starts a
 * connection when the device is not yet connected. Code 1 opens WebP2pRtcActivity for the device
 * last clicked. onDestroyView stops the search and unregisters the fragment.
 */
package com.garnevex.xxwulian.ui.dlg;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.ixretro.sdk.base.MiniNet2;
import com.garnevex.xxwulian.R;
import com.garnevex.xxwulian.ui.WebP2pRtcActivity;
import com.garnevex.xxwulian.ui.model.DevInfoModel;
import com.garnevex.xxwulian.ui.model.RemoteDevListAdapter;
import com.garnevex.xxwulian.ui.service.AppData;
import com.garnevex.xxwulian.ui.service.IUIMessage;
import com.garnevex.xxwulian.ui.service.IUITask;

public class LocalDevListFrag extends Fragment implements IUIMessage
{
	private MiniNet2 mSdkbase_;

	DevInfoModel mSelModel;
	private ListView mLisdev_;
	/**
	 * A value of 0 keeps the search loop running; onDestroyView sets 1 to stop it.
	 */
	private int nExitSearchDev = 0;

	private Thread mSearchThread;

	/**
	 * Runs the device search every 1500 ms until onDestroyView sets nExitSearchDev to 1, or a new
	 * view starts its own search thread. The flag is read only between sleeps, so one more search
	 * can run after the view is gone.
	 */
	Runnable mSearchDevRun = new Runnable()
	{
		@Override
		public void run()
		{
			while (nExitSearchDev == 0 && Thread.currentThread() == mSearchThread)
			{
				mSdkbase_.Jni_SearchMiniDev();
				try
				{
					Thread.sleep(1500);
				} catch (Exception e)
				{
				}
				Log.d("LocalDevListFrag", "SearchMiniDev");
			}

		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		// One MiniNet2 per view, shared by the adapter, the search thread and the click handler.
		mSdkbase_ = new MiniNet2();
		View view = inflater.inflate(R.layout.frag_local_dev_list, container,
				false);
		mLisdev_ = view.findViewById(R.id.localdevlistview);
		mLisdev_.setAdapter(new RemoteDevListAdapter(0, getContext(), mSdkbase_));

		// Registers for OnUIMessage calls; onDestroyView removes the registration.
		AppData.GetAppData().AddIUiMessLis(this);
		// Each view gets a new thread, since a thread can be started only once.
		nExitSearchDev = 0;
		mSearchThread = new Thread(mSearchDevRun);
		mSearchThread.start();
		return view;
	}

	@Override
	public boolean OnUIMessage(Message msg)
	{
		// Code 0 refreshes the list and sets the click handler again, replacing any earlier one.
		if (msg.what == 0)
		{
			View view = getView();
			mLisdev_ = view.findViewById(R.id.localdevlistview);
			RemoteDevListAdapter LisAdapter_ = (RemoteDevListAdapter) mLisdev_
					.getAdapter();
			LisAdapter_.Refresh(1);
			mLisdev_.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id)
				{
					RemoteDevListAdapter LisAdapter_ = (RemoteDevListAdapter) mLisdev_
							.getAdapter();
					mSelModel = (DevInfoModel) LisAdapter_.getItem(position);
					String strIpPort = mSelModel.GetDevIpPort();
					// The address is held as ip|port, and split takes a regex, so the pipe is
					// escaped. For "host|8000" this gives "host" and port 8000.
					String[] IpPortInfo = strIpPort.split("\\|");
					int nPort = Integer.parseInt(IpPortInfo[1]);
					long nConId = mSdkbase_.Jni_IsConnectTurnOrDev(strIpPort);
					// Only a result below 100 leads to a connect; a higher result leaves the click
					// without effect.
					if (nConId < 100)
					{
						String strDevId = mSelModel.GetDevId();
						GetDevVideoTask Task = new GetDevVideoTask(
								LocalDevListFrag.this,
								strIpPort, strDevId);
						// The task is registered under the ip|port key before the connect call is
						// made.
						AppData.GetAppData().AddConnedTask(strIpPort, Task);

						Log.i("wlb", "IpPortInfo[0] ---> " + IpPortInfo[0]);
						Log.i("wlb", "nPort ---> " + nPort);
						mSdkbase_.Jni_ConnectTurnOrDev(IpPortInfo[0], nPort);
					}

				}
			});
			return true;
		} else if (msg.what == 1)
		{
			// Code 1 uses mSelModel, which only an item click sets, so it expects a click to have
			// come first.
			AppData.GetAppData().SetDevAVStatus(mSelModel.GetDevId(),1,1,1);
			Intent intent = new Intent(getContext(), WebP2pRtcActivity.class);
			intent.putExtra("IpPort", mSelModel.GetDevIpPort());
			intent.putExtra("DevId", mSelModel.GetDevId());
			intent.putExtra("Series", mSelModel.GetDevSeries());
			intent.putExtra("IsLocalDev", mSelModel.IsLocal());
			intent.putExtra("name", mSelModel.GetDevName());
			LocalDevListFrag.this.startActivity(intent);
			return true;
		}
		// Other codes are left unhandled and return false.
		return false;
	}


	@Override
	public void onDestroyView()
	{
		nExitSearchDev = 1;
		AppData.GetAppData().DelIUiMessLis(this);
		super.onDestroyView();
	}

	class GetDevVideoTask implements IUITask
	{
		String mStrDevId_;
		String mStrIpPort_;
		LocalDevListFrag mCtx_;

		public GetDevVideoTask(LocalDevListFrag ctx, String ip, String devid)
		{
			mStrDevId_ = devid;
			mStrIpPort_ = ip;
			mCtx_ = ctx;
		}

		/**
		 * The body is empty, so the task keeps the fragment, address and device ID but does
		 * nothing when called.
		 */
		@Override
		public void OnTask(int nStatuscode, Object Ctx)
		{

		}
	}

}
