/*
 * Binds file-listing entries to rows with a name, a type icon and progress, using the same row
 * layout and local-copy check as the device file adapter. Refresh(list) swaps in a new listing,
 * while Refresh() only redraws and polls no download progress. Pressing the row button just
 * redraws the list.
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

public class HttpFileListAdapter extends BaseAdapter {
	private LayoutInflater inflater;// 动态布局映射
	private Context mContext;
	private List<FileItemModel> listItems = new ArrayList<FileItemModel>();
	private String m_strDevId;
	int m_nRemote = 0;
	ICommEvent m_Ievt;

	public HttpFileListAdapter(ICommEvent Ievt, Context mContext, String chDevId) {
		this.m_strDevId = chDevId;
		this.mContext = mContext;
		m_Ievt = Ievt;
	}

	public void Refresh(List<FileItemModel> listItem) {
		// Kept by reference, so later changes in the caller's list show on the next notify.
		this.listItems = listItem;
		notifyDataSetChanged();
	}

	public void Refresh() {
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
		// Returns the lower-cased suffix from the last dot, so "Photo.PNG" gives ".png"; a name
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
		// Out-of-range positions return the passed-in view unchanged.
		if (position >= 0 && position < listItems.size()) {
			AppData appData = AppData.GetAppData();
			FileViewHolder holder;
			// New rows inflate and cache their child views in a holder; recycled rows read it back
			// from the tag.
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
			dataModel.SetPos(position);
			holder.txtFileName.setText(dataModel.GetFileName());
			holder.progressN.setText((dataModel.getProgress()) + "%");
			holder.progressBar.setProgress(dataModel.getProgress());
			// The local copy path is the download base directory, then the device id, a slash and
			// the file name. Whether that file exists decides both progress visibility and the
			// downloaded state.
			final String localpath=appData.GetBasePath(ApiUrl.strDownDir)+m_strDevId + "/" + dataModel.GetFileName();
			holder.download.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					notifyDataSetChanged();
				}
			});
			// Progress shows only while it is requested and no local copy exists.
			if (dataModel.isShowProgress()&&!appData.FileIsExit(localpath)) {
				holder.progressLayout.setVisibility(View.VISIBLE);
			} else {
				holder.progressLayout.setVisibility(View.GONE);
			}
			// Directories hide the download button; for files, its visibility stays as the layout
			// or a previous bind left it.
			if (dataModel.GetIsDir() > 0) {
				holder.fileTypePic.setImageResource(R.mipmap.file_dir_icon);
				holder.download.setVisibility(View.GONE);
			} else {
				// A local copy marks the entry as downloaded by setting info to 2.
				if(appData.FileIsExit(localpath)){dataModel.setInfo(2);}
				String suffix = GetNameSuffix(dataModel.GetFileName());
				// The icon follows the lower-cased suffix: .mp4 gets the video icon, .jpg or .png
				// the image icon, and anything else the unknown icon.
				if (suffix.equals(".mp4")) {
					holder.fileTypePic.setImageResource(R.mipmap.file_vedio_icon);
				} else if (suffix.equals(".jpg") || suffix.equals(".png")) {
					holder.fileTypePic.setImageResource(R.mipmap.file_img_icon);
				} else {
					holder.fileTypePic.setImageResource(R.mipmap.file_unkonwn_icon);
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
