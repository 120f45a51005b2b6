/*
 * Shows the local or remote devices held by AppData as rows in a ListView. Refresh fills the
 * shared listItems, and getView builds each row from it: snapshot image, offline styling, and
 * buttons for capture, SD card, history video and settings. Each button's click handler finds its
 * row through a position tag and calls a helper. The SD and history helpers first check the device
 * connection through MiniNet2. If there is none, they start a connection and show a wait dialog;
 * otherwise they request the device directory and open the matching activity. The capture dialog
 * calls back through ICapturePic, and that callback reloads the list.
 */
package com.garnevex.xxwulian.ui.model;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.ixretro.sdk.base.MiniNet2;
import com.garnevex.xxwulian.R;
import com.garnevex.xxwulian.ui.DevSdActivity;
import com.garnevex.xxwulian.ui.DeviceSettingActivity;
import com.garnevex.xxwulian.ui.HisVideoActivity;
import com.garnevex.xxwulian.ui.PixAndDpUtil;
import com.garnevex.xxwulian.ui.dlg.CapturePicDialog;
import com.garnevex.xxwulian.ui.dlg.DevViewHolder;
import com.garnevex.xxwulian.ui.dlg.ICapturePic;
import com.garnevex.xxwulian.ui.dlg.WaitConDlg;
import com.garnevex.xxwulian.ui.service.AppData;
import com.garnevex.xxwulian.ui.service.ExtendSdk;

import java.util.ArrayList;
import java.util.List;

public class RemoteDevListAdapter extends BaseAdapter implements ICapturePic {

    /**
     * Chooses the data source in Refresh: 1 loads remote devices and any other value loads local
     * ones. It is also passed to DeviceSettingActivity as the "nRemote" extra.
     */
    int m_nRemote;
    /**
     * Used only by the settings click handler to look up a connection id, which is only logged;
     * the SD and history helpers create their own MiniNet2.
     */
    private MiniNet2 mSdkbase_;
    private LayoutInflater inflater;
    /**
     * Filled in place by the AppData getters during Refresh, and read by getCount, getItem and
     * getView; only getView checks that a position is in range.
     */
    private List<DevInfoModel> listItems = new ArrayList<>();
    private  Context mContext;

    public RemoteDevListAdapter(int nRemote, Context context, MiniNet2 sdkBase) {
        mContext = context;
        m_nRemote = nRemote;
        mSdkbase_ = sdkBase;
        // Loads the initial rows without calling notifyDataSetChanged.
        Refresh(0);
    }

    @Override
    public void OnCapturePic(int nStatus) {
        // nStatus is ignored. The whole list is reloaded and redrawn so getView reads the new
        // snapshot file.
        Refresh(1);
    }

    /**
     * Reloads listItems from AppData: remote devices when m_nRemote is 1, local ones for any other
     * value. Only nNotify > 0 notifies the ListView. Returns the item count.
     */
    public int Refresh(int nNotify) {
        int nCount = 0;
        AppData app = AppData.GetAppData();
        if (m_nRemote == 1)
            app.GetRemoteDevMaps_(listItems);
        else
            app.GetLocalDevMaps_(listItems);

        nCount = listItems.size();
        Log.i("wlb", "listItems ---> " + listItems.size() + "");
        if (nNotify > 0) {

            notifyDataSetChanged();
            //如果想刷新整个ListView,
            //使用BaseAdapter的notifyDataSetChanged();
        }
        return nCount;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public int getCount() {
        return listItems.size();
    }

    @Override
    public Object getItem(int position) {
        return listItems.get(position);
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {

        // An out-of-range position returns the given convertView as it is, which can be null.
        if (position < 0 || position >= listItems.size())
            return view;
        final DevViewHolder holder;

        // A new row is inflated against the parent without being attached, and its views are
        // cached in a holder stored as the view's tag. A recycled row gets the holder back and
        // skips the findViewById calls.
        if (view == null) {
            //convertView 为空时新建视图并缓存 holder
            holder = new DevViewHolder();
            view = LayoutInflater
                    .from(mContext)
                    .inflate(R.layout.dev_info_item, viewGroup, false);
            holder.txtDevId = view.findViewById(R.id.txtDevId);
            holder.devImg = view.findViewById(R.id.DevPicView);
            holder.devIco = view.findViewById(R.id.DevIco);
            holder.txtDevName = view.findViewById(R.id.txtDevName);
            holder.devSetting = view.findViewById(R.id.BtnSetting);
            holder.BtnGetPic = view.findViewById(R.id.BtnGetPic);
            holder.txtDevTip = view.findViewById(R.id.txt_DevTip);
            holder.txtDevSeries = view.findViewById(R.id.txtDevSeries);
            holder.BtnSd = view.findViewById(R.id.BtnSd);
            holder.BtnHisVideo = view.findViewById(R.id.BtnHisVideo);
            RelativeLayout rl = view.findViewById(R.id.RL_DevInfo);
            // Setting a listener makes the layout clickable, so taps on the info area are consumed
            // here and do nothing.
            rl.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
            view.setTag(holder);

            view.setLayoutParams(
                    view.getLayoutParams());
        } else {
            holder = (DevViewHolder) view.getTag();
        }

        // The row's position is written as a string tag each time getView runs, because a recycled
        // row keeps its old listener. The handler parses the tag back, so for row 3 it reads "3"
        // and calls with 3.
        holder.BtnGetPic.setTag(new Integer(position).toString());
        holder.BtnGetPic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ImageButton btn = (ImageButton) v;
                int nPos = Integer.parseInt( (String)btn.getTag() );
                ShowCaptureIpcDialog(v, nPos);
            }
        });

        holder.BtnSd.setTag(new Integer(position).toString());
        holder.BtnSd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ImageButton btn = (ImageButton) v;
                int nPos = Integer.parseInt( (String)btn.getTag() );
                GetDevSd(v,nPos);
            }
        });


        holder.BtnHisVideo.setTag(new Integer(position).toString());
        holder.BtnHisVideo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ImageButton btn = (ImageButton) v;
                int nPos = Integer.parseInt( (String)btn.getTag() );
                GetDevHisVideo(v,nPos);
            }
        });

        // Declared final so the settings listener below can capture it.
        final DevInfoModel devInfo = listItems.get(position);

        // An offline (status 0), non-local device is drawn in grey by using saturation 0 and gets
        // the off icon. The else branch clears the filter because a recycled row may still carry
        // it from an offline row.
        if (devInfo.GetStatus() == 0 && devInfo.IsLocal()==0 ) {
            ColorMatrix cm = new ColorMatrix();
            cm.setSaturation(0);
            ColorMatrixColorFilter filter = new ColorMatrixColorFilter(cm);
            holder.devImg.setImageResource(R.mipmap.default_center);
            holder.devImg.setColorFilter(filter);
            holder.devIco.setImageResource(R.mipmap.dev_icon_def_off);
        } else {
            holder.devImg.setImageResource(R.mipmap.default_center);
            holder.devImg.clearColorFilter();
            holder.devIco.setImageResource(R.mipmap.dev_icon_def_on);
        }

        AppData app = AppData.GetAppData();
        // The path is the "snapshot" base path plus the device id plus ".jpg", so device "X1" maps
        // to that base path followed by "X1.jpg". If the file exists, its decoded bitmap replaces
        // the default image on every getView.
        String strSnapshotPic = app.GetBasePath("snapshot") + devInfo.GetDevId() + ".jpg";
        if (app.fileIsExists(strSnapshotPic)) {
            Bitmap bm = BitmapFactory.decodeFile(strSnapshotPic);
            holder.devImg.setImageBitmap(bm);
        }

        // The offline case switches the buttons to their "no" images and disables only settings.
        // The capture, SD and history listeners stay set; the SD and history helpers return early
        // on status 0, while the capture dialog has no status check.
        if (devInfo.GetStatus() == 0&&devInfo.IsLocal()==0) {
            holder.txtDevTip.setVisibility(View.VISIBLE);
            holder.devSetting.setImageResource(R.mipmap.btn_set_n);
            holder.BtnGetPic.setImageResource(R.mipmap.btn_pic_no);

            holder.BtnSd.setImageResource(R.mipmap.icon_sd_no);
            holder.BtnHisVideo.setImageResource(R.mipmap.playback);

            holder.devSetting.setEnabled(false);
        }else{
            holder.txtDevTip.setVisibility(View.GONE);

            Drawable drawable1 = mContext.getResources().getDrawable(R.mipmap.btn_set);
            drawable1.setBounds(0, 0, PixAndDpUtil.dp2px(20, mContext), PixAndDpUtil.dp2px(20, mContext));
            holder.devSetting.setImageResource(R.mipmap.btn_set);

            Drawable drawable2 = mContext.getResources().getDrawable(R.mipmap.btn_pic);
            drawable2.setBounds(0, 0, PixAndDpUtil.dp2px(20, mContext), PixAndDpUtil.dp2px(20, mContext));
            holder.BtnGetPic.setImageResource(R.mipmap.btn_pic);

            holder.BtnHisVideo.setImageResource(R.mipmap.playback_pre);

            // In the online case the SD icon alone depends on whether the device supports an SD
            // card; the history button always gets the active image.
            if(devInfo.GetSupSd()!=0) {
                holder.BtnSd.setImageResource(R.mipmap.icon_sd);
            }else{
                holder.BtnSd.setImageResource(R.mipmap.icon_sd_no);
            }

            holder.devSetting.setEnabled(true);
        }

        // A series longer than 8 chars shows chars 2 to 7, e.g. "AB123456CD" gives "123456"; a
        // shorter one is shown whole.
        if (devInfo.GetDevSeries().length() > 8) {
            String str = devInfo.GetDevSeries().substring(2, 8);
            holder.txtDevSeries.setText(str);
        } else {
            String str = devInfo.GetDevSeries();
            Log.i("wlb", "model.GetDevSeries() ---> " + str);
            holder.txtDevSeries.setText(str);
        }
        holder.txtDevName.setText(devInfo.GetDevName());
        holder.txtDevId.setText(devInfo.GetDevId());

        // Reassigned on every getView so that it captures this row's devInfo. It opens settings
        // with DevId, DevIpPort and nRemote.
        holder.devSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                long conid = mSdkbase_.Jni_IsConnectTurnOrDev(devInfo.GetDevIpPort());
                Log.i("wlb", "model.GetDevIpPort() 111 ---> " + devInfo.GetDevIpPort());
                Log.i("wlb", "conid 111 ---> " + conid + "m_nRemote:" + m_nRemote);
                Intent intent = new Intent(mContext, DeviceSettingActivity.class);
                intent.putExtra("DevId", devInfo.GetDevId());
                intent.putExtra("DevIpPort", devInfo.GetDevIpPort());
                intent.putExtra("nRemote", m_nRemote);
                mContext.startActivity(intent);
            }
        });
        return view;
    }

    /**
     * Passes the device id and ip/port to the dialog and sets this adapter as its callback, so a
     * capture ends in OnCapturePic and a full reload that picks up the new snapshot file.
     */
    private void ShowCaptureIpcDialog(View v, int nPos) {
        DevInfoModel devInfo = (DevInfoModel) getItem(nPos);
        CapturePicDialog dlg = new CapturePicDialog(v.getContext());
        dlg.mstrDevId = devInfo.m_strDevId;
        dlg.mstrIpPort = devInfo.m_strIpPort;
        dlg.mCapturePic = this;
        dlg.show();
    }

    /**
     * Does nothing for an offline device, a null ip/port or a device without SD support. The
     * ip/port must be "host|port" with a decimal port, so "abc|8000" gives host "abc" and port
     * 8000.
     */
    public void GetDevHisVideo(View v, int position){
        DevInfoModel devInfo = (DevInfoModel) getItem(position);
        final String strIpPort = devInfo.GetDevIpPort();
        if (devInfo.GetStatus() == 0||strIpPort == null||devInfo.GetSupSd()==0) {
            return ;
        }

        String ipPortParts[] = strIpPort.split("\\|");
        int nPort = Integer.parseInt(ipPortParts[1]);
        MiniNet2 net = new MiniNet2();
        long conid = net.Jni_IsConnectTurnOrDev(strIpPort);
        // An id below 100 is treated as not connected. The method starts a connection, shows a
        // wait dialog and returns without opening anything, so the button has to be tapped again
        // once the connection is up.
        if (conid < 100) {
            net.Jni_ConnectTurnOrDev(ipPortParts[0], nPort);
            WaitConDlg wait = new WaitConDlg(v.getContext());
            wait.mstrIpPort = devInfo.m_strIpPort;
            wait.show();
            return;
        }
        // When connected, it asks for the device directory with an empty path before opening
        // HisVideoActivity with the IpPort and DevId extras.
        ExtendSdk.ReqDevDir(conid, devInfo.GetDevId(),"");
        Intent intent = new Intent(v.getContext(), HisVideoActivity.class);
        intent.putExtra("IpPort", strIpPort);
        intent.putExtra("DevId", devInfo.GetDevId());
        v.getContext().startActivity(intent);
    }

    /**
     * Follows the same checks, connection handling and directory request as GetDevHisVideo, but
     * opens DevSdActivity.
     */
    public void GetDevSd(View v,int position){
        DevInfoModel devInfo = (DevInfoModel) getItem(position);
        final String strIpPort = devInfo.GetDevIpPort();
        if (devInfo.GetStatus() == 0||strIpPort == null||devInfo.GetSupSd()==0) {
            return ;
        }

        String ipPortParts[] = strIpPort.split("\\|");
        int nPort = Integer.parseInt(ipPortParts[1]);
        MiniNet2 net = new MiniNet2();
        long conid = net.Jni_IsConnectTurnOrDev(strIpPort);
        if (conid < 100) {
            net.Jni_ConnectTurnOrDev(ipPortParts[0], nPort);
            WaitConDlg wait = new WaitConDlg(v.getContext());
            wait.mstrIpPort = devInfo.m_strIpPort;
            wait.show();
            return;
        }
        ExtendSdk.ReqDevDir(conid, devInfo.GetDevId(),"");
        Intent intent = new Intent(v.getContext(), DevSdActivity.class);
        intent.putExtra("IpPort", strIpPort);
        intent.putExtra("DevId", devInfo.GetDevId());
        v.getContext().startActivity(intent);
    }
}
