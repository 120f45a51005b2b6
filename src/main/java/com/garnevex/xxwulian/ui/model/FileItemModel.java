/*
 * Holds one entry of a remote file listing, built from JSON. It also carries per-row UI state
 * (position, download request id, progress, show flag and info state) that the list adapters read
 * and update while binding rows and tracking downloads.
 */
package com.garnevex.xxwulian.ui.model;

import com.alibaba.fastjson.JSONObject;

public class FileItemModel {
	private  long nReqId = 0;
	private boolean  showProgress;
	private int info;
	private int  nPosition=0;
	private String strFileName;
	private String strCurpath;
	private String strDevId;
	private String strFilePath;
	private int  nisdir ;
	private int  progress;

	/**
	 * The full path joins the current path and the entry's path with a slash, so "/sd" and "a.mp4"
	 * give "/sd/a.mp4". A missing isdir reads as 0, marking a file.
	 */
	public FileItemModel(String currentPath,JSONObject obj) {
		strFilePath = currentPath+"/"+obj.getString("path");
		strFileName = obj.getString("name");
		nisdir = obj.getIntValue("isdir");
	}

	public void SetPos(int nPos){
		nPosition = nPos;
	}
	public int GetPos(){
		return nPosition;
	}
	public int getInfo() {
		return info;
	}

	public void setInfo(int info) {
		this.info = info;
	}

	public boolean isShowProgress() {
		return showProgress;
	}

	public void setShowProgress(boolean showProgress) {
		this.showProgress = showProgress;
	}

	public int getProgress() {
		return progress;
	}

	public void setProgress(int progress) {
		this.progress = progress;
	}

	public String  GetFileName() {
		return strFileName;
	}

	public String  GetFilePath() {
		return strFilePath;
	}

	public String GetCurPath(){
		return strCurpath;
	}
	public void SetCurPath(String strPath){
		strCurpath = strPath;
	}

	public int  GetIsDir() {
		return nisdir;
	}
	
	public void SetDevId(String strId){
		strDevId = strId;
	}	
	
	public String GetDevId(){
		return  strDevId;
	}
	/**
	 * A request id above zero marks an active download that DevFileListAdapter.Refresh polls; it
	 * is reset to 0 when the download finishes.
	 */
	public long  GetReqId() {
		return nReqId;
	}
	
	public void  SetReqId(long nId) {
		 nReqId = nId;
	}

}
