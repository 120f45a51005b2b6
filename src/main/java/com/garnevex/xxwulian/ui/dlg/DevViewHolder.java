/*
 * Groups public references to the text, image and button views of one device row; it has no
 * behaviour and its fields stay null until assigned.
 */
package com.garnevex.xxwulian.ui.dlg;

import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

public class DevViewHolder {
    public TextView txtDevSeries;
    public TextView txtDevName;
    public TextView txtDevId;
    public TextView txtDevTip;

    public ImageView devImg;
    public ImageView devIco;
    public ImageButton devSetting;
    public ImageButton BtnHisVideo;
    public ImageButton BtnGetPic;
    public ImageButton BtnSd;
}
