/*
 * Binds a device's file listing to rows that show the name, a type icon, download progress and a
 * download, cancel or play button. Refresh(list) swaps in a new listing. Refresh() polls AppData
 * for each active download, updating the percent and marking finished entries as downloaded.
 * getView reads those states and checks whether the file already exists in the device's local
 * download folder. It forwards button presses to the ICommEvent callback with the row position and
 * an action code.
 */
package com.garnevex.xxwulian.ui.model;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garnevex.xxwulian.R;
import com.garnevex.xxwulian.ui.service.ApiUrl;
import com.garnevex.xxwulian.ui.service.AppData;
import com.garnevex.xxwulian.ui.service.ICommEvent;

import java.util.ArrayList;
import java.util.List;

public class DevFileListAdapter extends BaseAdapter {
	private LayoutInflater inflater;// 动态布局映射
	private Context mContext;
	/**
	 * Starts empty, so getCount is 0 before the first Refresh(list).
	 */
	private List<FileItemModel> listItems = new ArrayList<FileItemModel>();
	private String m_strDevId;
	int m_nRemote = 0;
	ICommEvent m_Ievt;

	/**
	 * chDevId names the subfolder under the download directory where this device's files are
	 * looked up.
	 */
	public DevFileListAdapter(ICommEvent Ievt, Context mContext, String chDevId) {
		this.m_strDevId = chDevId;
		this.mContext = mContext;
		m_Ievt = Ievt;
	}

	public void Refresh(List<FileItemModel> listItem) {
		// The caller's list is kept by reference, not copied, so later changes to it show on the
		// next notify.
		this.listItems = listItem;
		notifyDataSetChanged();
	}

	public void Refresh() {
		AppData appData = AppData.GetAppData();
		// Only entries with a positive request id are polled. The id is reset to 0 once the
		// download completes, so finished entries drop out of later polls.
		for (FileItemModel dataModel : listItems) {
			long nReqId = dataModel.GetReqId();
			if (nReqId > 0) {
				AppData.DownFileInfo downInfo = appData.GetFileDownInfo(nReqId);

				// Entries with no download info are skipped, and so is a zero size, which avoids
				// dividing by zero before the size is known.
				if (downInfo != null && downInfo.nFileSize!=0) {
					int nProgress;

					// The long multiply avoids int overflow on large files; for example, 5,000,000
					// of 20,000,000 bytes gives 25.
					nProgress = (int) (downInfo.nAclen * 100L / downInfo.nFileSize);
					dataModel.setShowProgress(true);

							dataModel.setProgress(nProgress);
							// Once the received bytes reach the file size, info 2 marks the entry
							// as downloaded (play icon) and its request id is cleared.
							if (downInfo.nAclen>= downInfo.nFileSize) {
								dataModel.setInfo(2);
								dataModel.SetReqId(0);
							}

				}
			}
		}
		notifyDataSetChanged();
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
	public long getItemId(int position) {
		return 0;
	}

	private String GetNameSuffix(String filename) {
		// Returns the lower-cased suffix from the last dot, so "Clip.MP4" gives ".mp4"; a name
		// with no dot gives "".
		int nIndex = filename.lastIndexOf(".");
		if (nIndex > -1) {
			return filename.substring(nIndex).toLowerCase();
		}
		return "";
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View view = convertView;
		// An out-of-range position returns the passed-in view untouched.
		if (position >= 0 && position < listItems.size()) {
			AppData appData = AppData.GetAppData();
			FileViewHolder holder;
			// First use inflates the row and caches its child views in a holder; recycled rows
			// read the holder back from the tag.
			if (convertView == null) {
				holder = new FileViewHolder();
				view = LayoutInflater.from(this.mContext).inflate(R.layout.sd_files_item, parent, false);
				holder.txtFileName = (TextView) view.findViewById(R.id.txtFileName);
				holder.fileTypePic = (ImageView) view.findViewById(R.id.fileTypePic);
				holder.progressN = (TextView) view.findViewById(R.id.percent);
				holder.progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
				holder.progressLayout = (LinearLayout) view.findViewById(R.id.progress_layout);
				holder.download = (ImageView) view.findViewById(R.id.download);
				view.setTag(holder);
				view.setLayoutParams(view.getLayoutParams());
				holder.fileTypePic.setImageResource(R.mipmap.file_dir_icon);
			} else {
				holder = (FileViewHolder) convertView.getTag();
			}
			final FileItemModel dataModel = listItems.get(position);
			// Stores the row index on the model so the click handler reports the current position.
			dataModel.SetPos(position);
			holder.txtFileName.setText(dataModel.GetFileName());
			holder.progressN.setText((dataModel.getProgress()) + "%");
			holder.progressBar.setProgress(dataModel.getProgress());
			final String localpath=appData.GetBasePath(ApiUrl.strDownDir)+m_strDevId + "/" + dataModel.GetFileName();
			// The listener is rebound on every bind, so a recycled row's button acts on the item
			// it now shows. Info 1 (downloading) hides progress and sends code 1. Info 2
			// (downloaded) sends code 2. Any other value shows progress and sends code 3.
			holder.download.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (dataModel.getInfo() == 1) {
						dataModel.setShowProgress(false);
						m_Ievt.OnEventClick(dataModel.GetPos(), 1);
					}else if(dataModel.getInfo() == 2) {
						m_Ievt.OnEventClick(dataModel.GetPos(), 2);
					}else {
						dataModel.setShowProgress(true);
						m_Ievt.OnEventClick(dataModel.GetPos(), 3);
					}
					notifyDataSetChanged();
				}

			});
			// Progress stays visible only while it is requested and no local copy exists yet.
			if (dataModel.isShowProgress()&&!appData.FileIsExit(localpath)) {
				holder.progressLayout.setVisibility(View.VISIBLE);
			} else {
				holder.progressLayout.setVisibility(View.GONE);
			}
			if (dataModel.GetIsDir() > 0) {
				holder.fileTypePic.setImageResource(R.mipmap.file_dir_icon);
				holder.download.setVisibility(View.GONE);
			} else {
				// An existing local copy marks the entry as downloaded, so the button shows the
				// play icon.
				if(appData.FileIsExit(localpath)){dataModel.setInfo(2);}
				String suffix = GetNameSuffix(dataModel.GetFileName());
				if (suffix.equals(".mp4")) {
					holder.fileTypePic.setImageResource(R.mipmap.file_vedio_icon);
				} else if (suffix.equals(".jpg") || suffix.equals(".png")) {
					holder.fileTypePic.setImageResource(R.mipmap.file_img_icon);
				} else {
					holder.fileTypePic.setImageResource(R.mipmap.file_unkonwn_icon);
				}
				holder.download.setVisibility(View.VISIBLE);
				if(dataModel.getInfo() == 1){
					holder.download.setImageResource(R.drawable.ic_cancel);
				}else if(dataModel.getInfo() == 2){
					holder.download.setImageResource(R.drawable.ic_play);
				}else {
					holder.download.setImageResource(R.drawable.ic_down);
				}

			}

		}
		return view;
	}
	public class FileViewHolder{
		public TextView txtFileName;
		public ImageView fileTypePic;
		public  LinearLayout progressLayout;
		public TextView txtFileud;
		public ProgressBar progressBar;
		public ImageView download;
		public TextView progressN;
	}
}
