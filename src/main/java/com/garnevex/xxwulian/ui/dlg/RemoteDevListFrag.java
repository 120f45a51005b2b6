/*
 * Shows the remote device list and opens a video view for a connected device the user taps.
 * onCreateView builds the adapter over a new MiniNet2, registers with AppData for UI messages and
 * refreshes at once. The loading bar hides when that refresh returns items, or later when message
 * 200 arrives and triggers another refresh. A tap on a device whose status is not 0 checks its
 * connection. Below 100 the fragment restarts communication and reconnects, and the user must tap
 * again; otherwise it opens WebP2pRtcActivity when the device's AV status is 0.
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
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.ixretro.sdk.base.MiniNet2;
import com.garnevex.xxwulian.R;
import com.garnevex.xxwulian.ui.WebP2pRtcActivity;
import com.garnevex.xxwulian.ui.model.DevInfoModel;
import com.garnevex.xxwulian.ui.model.RemoteDevListAdapter;
import com.garnevex.xxwulian.ui.service.AppData;
import com.garnevex.xxwulian.ui.service.IUIMessage;

public class RemoteDevListFrag extends Fragment implements IUIMessage {

    private ListView mRemoteLisdev_;

    private MiniNet2 mSdkbase_;


    static String tag = "RemoteDevListFrag";

    ProgressBar pgb_loading;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mSdkbase_ = new MiniNet2();

        View view = inflater.inflate(R.layout.frag_remote_dev_list, container, false);
        mRemoteLisdev_ = view.findViewById(R.id.remotedevlistview);

        pgb_loading = view.findViewById(R.id.pgb_loading);

        // The adapter gets this MiniNet2 instance; replacing mSdkbase_ later in the click handler
        // does not change the instance the adapter holds.
        RemoteDevListAdapter LisAdapter_ = new RemoteDevListAdapter(1, getContext(), mSdkbase_);
        mRemoteLisdev_.setAdapter(LisAdapter_);

        AppData.GetAppData().AddIUiMessLis(this);

        Log.i("wlb", "Refresh!");
        // Refresh returns the item count; at 0 the loading bar stays until message 200 arrives.
        int count = LisAdapter_.Refresh(1);
        //消除加载
        if (count > 0) {
          pgb_loading.setVisibility(View.GONE);
        }


        mRemoteLisdev_.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                RemoteDevListAdapter LisAdapter_ = (RemoteDevListAdapter) mRemoteLisdev_
                        .getAdapter();
                DevInfoModel model = (DevInfoModel) LisAdapter_.getItem(position);
                String strIpPort = model.GetDevIpPort();
                if (model.GetStatus() == 0) {
                    // status 0: nothing to do
                } else {
                    if (strIpPort == null) {
                        return;
                    }
                    // The ip|port value is split on the escaped pipe, since split takes a regex. A
                    // value without a pipe has no index 1, and a non-numeric port makes parseInt
                    // throw; neither is caught here.
                    String[] IpPortInfo = strIpPort.split("\\|");
                    int nPort = Integer.parseInt(IpPortInfo[1]);
                    long nConId = mSdkbase_.Jni_IsConnectTurnOrDev(strIpPort);

                    Log.i("wlb", "model.GetDevIpPort() 000 ---> " + model.GetDevIpPort());
                    Log.i("wlb", "conid_000 ---> " + nConId);
                    Log.i("wlb", "IpPortInfo[0] ---> " + IpPortInfo[0]);
                    Log.i("wlb", "strIpPort ---> " + strIpPort);
                    Log.i("wlb", "nPort ---> " + nPort);
                    // On a result below 100, communication is reinitialised on a new MiniNet2, a
                    // connect is started and the toast shows the code and address; the tap ends
                    // there.
                    if (nConId < 100) {
                        mSdkbase_ = new MiniNet2();
                        mSdkbase_.Jni_ReiniCommuni();
                        mSdkbase_.Jni_ConnectTurnOrDev(IpPortInfo[0], nPort);
                        Toast.makeText(getActivity(), "连接已断开code:" + nConId + "_info:" + strIpPort, Toast.LENGTH_LONG).show();
                        return;
                    } else {
                        int nAVStatus = model.GetAVStatus();
                        // Only AV status 0 opens the video view; any other status is shown in a
                        // toast instead.
                        if (nAVStatus == 0) {
                            // Uses the same extras as the local list: IpPort, DevId, Series,
                            // IsLocalDev and name.
                            Intent intent = new Intent(getContext(), WebP2pRtcActivity.class);
                            intent.putExtra("IpPort", strIpPort);
                            intent.putExtra("DevId", model.GetDevId());
                            intent.putExtra("Series", model.GetDevSeries());
                            intent.putExtra("IsLocalDev", model.IsLocal());
                            intent.putExtra("name", model.GetDevName());
                            Log.d("IpPort>>>>>>", strIpPort);
                            Log.d("DevId>>>>>>", model.GetDevId());
                            Log.d("Series>>>>>>", model.GetDevSeries());
                            Log.d("IsLocalDev>>>>>>", model.IsLocal() + "");
                            Log.d("name>>>>>>", model.GetDevName());
                            startActivity(intent);
                        } else {
                            Toast.makeText(getActivity(), "AVStatus:" + model.GetAVStatus(), Toast.LENGTH_LONG).show();
                            Log.d(tag, "devVideo:" + model.GetAVStatus());
                        }

                    }


                }



            }
        });

        return view;
    }

    @Override
    public boolean OnUIMessage(Message msg) {
        // Code 200 hides the loading bar and refreshes the list; other codes return false.
        if (msg.what == 200) {


            pgb_loading.setVisibility(View.GONE);
            RemoteDevListAdapter LisAdapter_ = (RemoteDevListAdapter) mRemoteLisdev_
                    .getAdapter();
            LisAdapter_.Refresh(1);

            return true;
        }


        return false;
    }

    @Override
    public void onDestroyView() {
        // Stops OnUIMessage calls for this fragment once its view is gone.
        AppData.GetAppData().DelIUiMessLis(this);
        super.onDestroyView();
    }

}
