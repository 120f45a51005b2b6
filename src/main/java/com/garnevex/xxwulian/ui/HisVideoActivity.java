/*
 * Plays a device's recorded video for one chosen day on a seekable timeline. At start and after
 * each date change it requests that day's file list through ExtendSdk. OnUIMessage parses the
 * reply into TimePart entries, buckets them by hour in hisVideoMap and starts playback at the
 * cursor via OnChangeTime. MultiPlayer then pulls each later file from GetFileNextUrl, while wait,
 * tick and snapshot events are posted to UiMessagehandler_. The hour, minute, second and index
 * fields form one shared cursor that the timeline seek, OnChangeTime and GetFileNextUrl all read
 * and move.
 */
package com.garnevex.xxwulian.ui;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.alibaba.fastjson.JSONObject;
import com.ixretro.sdk.base.MediaInfo;
import com.ixretro.sdk.base.MiniNet2;
import com.garnevex.extend.opengl.common.video.VideoSurface;
import com.garnevex.extend.player.MultiPlayer;
import com.garnevex.extend.widget.TimeRuleView;
import com.garnevex.xxwulian.R;
import com.garnevex.xxwulian.ui.service.AppData;
import com.garnevex.xxwulian.ui.service.ExtendSdk;
import com.garnevex.xxwulian.ui.service.IUIMessage;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HisVideoActivity extends AppCompatActivity implements IUIMessage {
    MiniNet2 m_Sdkbase;
    MediaInfo info;
    /**
     * Shared RGB24 output for every frame conversion: 15,600,000 bytes hold 5,200,000 pixels at
     * three bytes each, so 2560x1440 (11,059,200 bytes) fits.
     */
    byte[] mVideoPicOut_ = null;
    VideoSurface mVideoSurface_ = null;
    ImageButton m_BtnScreenshot;

    TextView time;
    /**
     * 1 while the wait animation should show. ShowWait sets it and OnFrame clears it after posting
     * nHideWait, so the hide is posted once per wait.
     */
    int m_nWaitVideo = 1;
    Handler handler = new Handler();

    /**
     * Id of the pending file-list request, or 0 after OnUIMessage handles a reply; isWaitReq reads
     * it.
     */
    private long m_nReqId = 0;

    String m_strIpPort;
    String m_strDevId;
    ExtendSdk m_sdkex;

    String strStartTime;
    String strEndTime;

    ImageView m_nImagevWait;
    TextView m_txt_tip;

    /**
     * Playback cursor: the hour picks a bucket of hisVideoMap, minute and second locate a file in
     * it, and the index is that file's position in the bucket.
     */
    private int m_nCurHourTime = 0;
    private int m_nCurMinTime = 0;
    private int m_nCurSecTime = 0;
    private int m_nCurArryIndex = 0;
    /**
     * Start of the playing file in seconds of the day; tick positions are added to it to place the
     * timeline marker.
     */
    private int m_nCurBaseTime = 0;
    /**
     * 1 only when OnChangeTime found a file covering the cursor; ticks are ignored otherwise.
     */
    private int m_nHasData = 0;
    /**
     * Set by the screenshot button, cleared by the next OnFrame once it has copied that frame.
     */
    private int m_nSnapshoot = 0;

    private TextView tv_time_txt;
    private TextView tv_date_txt;
    private TimeRuleView m_trvTimeCtl;
    private MultiPlayer m_MultiPlayer;

    /**
     * Hour 0 to 23 mapped to that hour's files, sorted by start time after each reply.
     */
    private Map<Integer, ArrayList<TimeRuleView.TimePart>> hisVideoMap = new HashMap<>();

    /**
     * Directory prefix from the last non-empty reply, ending in a slash; GenfileUrl puts it first.
     */
    private String m_strBasePath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_his_video);
        Intent intent = getIntent();
        m_strIpPort = intent.getStringExtra("IpPort");
        m_strDevId = intent.getStringExtra("DevId");
        m_Sdkbase = new MiniNet2();

        time = findViewById(R.id.time);

        mVideoSurface_ = findViewById(R.id.VideoSurface);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setToolbar();

        // If this allocation fails the activity closes before registering for messages or sending
        // any request.
        try {
            mVideoPicOut_ = new byte[15600000]; //预先申请帧转换缓冲区
        } catch (OutOfMemoryError e) {

            finish();
            return;
        }

        AppData.GetAppData().AddIUiMessLis(this);
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
        Date date = new Date(System.currentTimeMillis());             //获取当前时间
        String strDate = formatter.format(date);

        strStartTime = strDate + "T00:00:00";
        strEndTime = strDate + "T23:59:59";
        // Day of month from the yyyy-MM-dd text, used as the picker's initial day.
        int dayOfMonth = Integer.parseInt(strDate.substring(8));

        m_MultiPlayer = new MultiPlayer();
        // The player pulls each later file from GetFileNextUrl, which advances the shared cursor.
        m_MultiPlayer.setOnGetNextUrlListener(new MultiPlayer.OnGetNextUrlListener() {
            @Override
            public String OnGetNextUrl() {
                return GetFileNextUrl();
            }
        });

        m_MultiPlayer.setOnFrameListener(new MultiPlayer.OnFrameListener() {
            @Override
            public void OnFrame(int frame_seq, int width, int height, byte[] y, int strid_y, byte[] u, int strid_u, byte[] v, int strid_v, int cid) {
                HisVideoActivity.this.OnFrame(frame_seq, width, height, y, strid_y, u, strid_u, v, strid_v, cid);
            }
        });

        m_MultiPlayer.setOnPlayerWaitListener(new MultiPlayer.OnPlayerWaitListener() {
            @Override
            public void OnPlayerWait(int wait_count) {
                // Each player wait restarts the animation through the handler, and ShowWait sets
                // m_nWaitVideo so the next frame hides it again.
                android.os.Message msg = new android.os.Message();
                msg.what = nShowWaitLabel;
                UiMessagehandler_.sendMessage(msg);
            }
        });

        m_MultiPlayer.setOnPlayerTickListener(new MultiPlayer.OnPlayerTickListener() {
            @Override
            public void OnPlayerTick(int position) {
                // Position is seconds into the current file. It is posted only after OnChangeTime
                // found a file, and views are touched only through UiMessagehandler_.
                if (position > 0 && m_nHasData == 1) {
                    android.os.Message msg = new android.os.Message();//定义一个消息，传递播放进度
                    msg.what = nUpdateTxtLabel;
                    msg.arg1 = position;
                    UiMessagehandler_.sendMessage(msg);
                }
            }
        });

        m_sdkex = new ExtendSdk();
        // The connection id is taken once here and reused by every later date request.
        long nConid = m_Sdkbase.Jni_IsConnectTurnOrDev(m_strIpPort);
        // OnUIMessage resets m_nReqId to 0 when message 311 carrying the file list arrives.
        m_nReqId = ExtendSdk.GetFsByTime(nConid, m_strDevId, strStartTime, strEndTime);

        m_nImagevWait = findViewById(R.id.iv_Wait);
        m_txt_tip = findViewById(R.id.txt_tip);

        tv_time_txt = findViewById(R.id.tv_time_txt);
        tv_date_txt = findViewById(R.id.tv_date_txt);

        m_trvTimeCtl = findViewById(R.id.trv_time);
        ShowWait();
        tv_date_txt.setText(strDate);
        tv_date_txt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isWaitReq()) return;

                // The picker opens on today: getYear counts from 1900 and getMonth is zero-based,
                // as the dialog expects. A chosen date shows the wait animation and requests that
                // day over the same connection.
                new DatePickerDialog(HisVideoActivity.this, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                        // Picker months are zero-based, hence month + 1 to rebuild the yyyy-MM-dd
                        // text.
                        tv_date_txt.setText(String.format("%d-%02d-%02d", year, month + 1, day));
                        String strDate = tv_date_txt.getText().toString();

                        strStartTime = strDate + "T00:00:00";
                        strEndTime = strDate + "T23:59:59";
                        ShowWait();
                        m_nReqId = ExtendSdk.GetFsByTime(nConid, m_strDevId, strStartTime, strEndTime);
                    }
                }, date.getYear() + 1900, date.getMonth(), dayOfMonth).show();
            }
        });


        int nCurTime;
        // Seconds since midnight, e.g. 10:15:30 gives 36930.
        nCurTime = date.getHours() * 60 * 60 + date.getMinutes() * 60 + date.getSeconds();
        m_trvTimeCtl.setCurrentTime(nCurTime);
        tv_time_txt.setText(TimeRuleView.formatTimeHHmmss(nCurTime));

        // The start cursor is one minute before now: 10:15:30 becomes 10:14:30, and 10:00:30
        // becomes 09:58:30. At 00:00 hour and minute stay 0. OnChangeTime uses this cursor when
        // the first list arrives.
        m_nCurHourTime = date.getHours();
        m_nCurMinTime = date.getMinutes();
        if (m_nCurMinTime > 0)
            m_nCurMinTime--;
        else {
            if (m_nCurHourTime != 0) {
                m_nCurHourTime--;
                m_nCurMinTime = 58;
            }
        }

        m_nCurSecTime = date.getSeconds();
        m_nCurArryIndex = 0;

        m_trvTimeCtl.setOnTimeChangedListener(new TimeRuleView.OnTimeChangedListener() {
            // This listener only updates the label; playback moves in the onTimeChangedOver
            // listener.
            public void onTimeChanged(int nSecond) {
                tv_time_txt.setText(TimeRuleView.formatTimeHHmmss(nSecond));
            }
        });

        m_trvTimeCtl.setOnTimeChangedOverListener(new TimeRuleView.OnTimeChangedOverListener() {
            @Override
            public void onTimeChangedOver(int nSecond) {
                if (isWaitReq()) return;
                // Splits the second of the day into the cursor, e.g. 45045 gives hour 12, minute
                // 30, second 45.
                m_nCurHourTime = nSecond / 3600;
                int nMinSec = nSecond % 3600;
                m_nCurMinTime = nMinSec / 60;
                m_nCurSecTime = nMinSec % 60;
                m_nCurArryIndex = 0;
                OnChangeTime();
            }
        });

        m_BtnScreenshot = findViewById(R.id.BtnScreenshot);
        // Event code 2000 is the screenshot action handled by BtnOnClickListener.
        m_BtnScreenshot.setOnClickListener(new BtnOnClickListener(2000));

    }

    /**
     * Message codes understood by UiMessagehandler_.
     */
    static int nHideWait = 1;
    static int nUpdateTxtLabel = 2;
    static int nShowWaitLabel = 3;
    static int nSaveJpeg = 4;

    /**
     * Built with the default constructor, so it runs on the looper of the thread that constructs
     * the activity; player callbacks post here to change the wait image, ruler, labels and
     * snapshot file.
     */
    Handler UiMessagehandler_ = new Handler() {
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            if (msg.what == nHideWait && m_nImagevWait != null) {
                HideWait();
            } else if (msg.what == nUpdateTxtLabel) {
                // Marker is file start plus seconds into the file, e.g. 45045 + 20 = 45065.
                m_trvTimeCtl.setCurrentTime(m_nCurBaseTime + msg.arg1);
                m_trvTimeCtl.invalidate();
                tv_time_txt.setText(TimeRuleView.formatTimeHHmmss(m_nCurBaseTime + msg.arg1));
            } else if (msg.what == nShowWaitLabel) {
                ShowWait();
            } else if (msg.what == nSaveJpeg) {
                // The frame copy, width and height arrive in obj, arg1 and arg2.
                OnSaveJpg((byte[]) msg.obj, msg.arg1, msg.arg2);
            }


        }
    };

    class CFileInfo {
        public String Name;
        public int Hours;
        public int Min;
        public int Sec;
        public int startTime;
        public int endTime;
    }

    /**
     * Parses a name whose characters 8 to 13 hold HHmmss and whose third underscore field starts
     * with the length in seconds before a dot. For 123045 and a field 60.x: startTime 45045,
     * StartTime2 1845, Length 60, endTime 45110 (five seconds extra), EndTime2 1905.
     */
    TimeRuleView.TimePart GetFileTimeInfo(String strFileInfo) {
        String[] splitStr = strFileInfo.split("_");
        // A name with fewer than three underscore fields throws ArrayIndexOutOfBoundsException,
        // and non-digit time or length text throws NumberFormatException; OnUIMessage catches
        // neither.
        String strTime = splitStr[2];
        String[] strsLen = strTime.split("\\.");

        TimeRuleView.TimePart oFileInfo = new TimeRuleView.TimePart();
        oFileInfo.Name = strFileInfo;
        oFileInfo.Hours = Integer.parseInt(strFileInfo.substring(8, 10));
        oFileInfo.Min = Integer.parseInt(strFileInfo.substring(10, 12));
        oFileInfo.Sec = Integer.parseInt(strFileInfo.substring(12, 14));
        oFileInfo.startTime = oFileInfo.Hours * 60 * 60 + oFileInfo.Min * 60 + oFileInfo.Sec;
        // Seconds within the hour, compared against minute and second in OnChangeTime. EndTime2
        // can pass 3600 for a file running into the next hour.
        oFileInfo.StartTime2 = oFileInfo.Min * 60 + oFileInfo.Sec;
        oFileInfo.Length = Integer.parseInt(strsLen[0]);
        Log.d("GetFileTimeInfo:", "" + oFileInfo.Length);
        oFileInfo.endTime = oFileInfo.startTime + oFileInfo.Length + 5;
        oFileInfo.EndTime2 = oFileInfo.StartTime2 + oFileInfo.Length;
        Log.d("GetFileTimeInfo", strFileInfo);

        return oFileInfo;
    }

    /**
     * Resets to one empty list per hour 0 to 23, so get returns a list for every in-range hour.
     */
    void InitVideoMap() {
        hisVideoMap.clear();
        for (int i = 0; i < 24; i++)
            hisVideoMap.put(i, new ArrayList<TimeRuleView.TimePart>());
    }

    /**
     * Path is BasePath, the first 8 characters of the name, characters 8 to 9 (the hour), then the
     * full name; it goes with the device id to GetSignDevFileHttpUrl, whose result is returned.
     */
    String GenfileUrl(String strFileBaseName) {
        String strFileHttpUrl = ExtendSdk.GetSignDevFileHttpUrl(m_strDevId, String.format("%s%s/%s/%s",
                m_strBasePath, strFileBaseName.substring(0, 8), strFileBaseName.substring(8, 10), strFileBaseName));
        return strFileHttpUrl;
    }

    /**
     * Index is advanced first, so the first call after OnChangeTime returns the file after the one
     * it opened. Exhausted hours move on to the next hour's first file. Returns null once the hour
     * passes 23 or when no list was received. Recursion is at most one level per hour.
     */
    String GetFileNextUrl() {
        m_nCurArryIndex++;
        ArrayList<TimeRuleView.TimePart> oArrayTimePart = hisVideoMap.get(m_nCurHourTime);
        while (oArrayTimePart == null) {
            oArrayTimePart = hisVideoMap.get(++m_nCurHourTime);

            if (m_nCurHourTime > 23) return null;
        }
        if (m_nCurArryIndex >= oArrayTimePart.size()) {
            m_nCurHourTime++;
            // -1 so the recursive call's increment starts the next hour at index 0.
            m_nCurArryIndex = -1;
            return GetFileNextUrl();
        }
        // Moving the base time keeps tick positions aligned with the newly returned file.
        m_nCurBaseTime = oArrayTimePart.get(m_nCurArryIndex).startTime;

        String strFileHttpUrl = GenfileUrl(oArrayTimePart.get(m_nCurArryIndex).Name);
        return strFileHttpUrl;
    }

    /**
     * Searches only the current hour's bucket for the first file whose StartTime2 to EndTime2
     * range, inclusive, holds minute*60+second, and opens it. Cursor 12:30:50 gives 1850, which
     * the 1845 to 1905 file above matches. With no match or an empty hour it hides the wait image,
     * closes the current media and shows a no-video toast.
     */
    void OnChangeTime() {
        ArrayList<TimeRuleView.TimePart> oArrayTimePart = hisVideoMap.get(m_nCurHourTime);
        m_nHasData = 0;
        if (oArrayTimePart != null && oArrayTimePart.size() > 0) {

            int nCurTime = m_nCurMinTime * 60 + m_nCurSecTime;

            for (int i = 0; i < oArrayTimePart.size(); i++) {
                TimeRuleView.TimePart oTimePart = oArrayTimePart.get(i);
                int nStart2 = oTimePart.StartTime2;
                int nEnd2 = oTimePart.EndTime2;

                if (nStart2 <= nCurTime && nEnd2 >= nCurTime) {
                    m_nHasData = 1;
                    m_nCurArryIndex = i;
                    Log.d("m_nCurMinTime", "CurMinTime" + m_nCurMinTime + " st:" + nStart2 + " et:" + nEnd2);
                    Log.d("changeSource", GenfileUrl(oTimePart.Name));
                    ShowWait();
                    // Set before OpenMedia so the first tick already maps to the right time.
                    m_nCurBaseTime = oArrayTimePart.get(m_nCurArryIndex).startTime;
                    m_MultiPlayer.OpenMedia(GenfileUrl(oTimePart.Name));
                    break;
                }
            }
            if (m_nHasData == 0) {
                HideWait();
                Log.d("Log", "no data");
                m_MultiPlayer.CloseCurMedia();
                Toast.makeText(HisVideoActivity.this, R.string.dev_NoHisVideo, Toast.LENGTH_LONG).show();
            }

        } else {
            Log.d("Log", "no data hour");
            HideWait();
            m_MultiPlayer.CloseCurMedia();
            Toast.makeText(HisVideoActivity.this, R.string.dev_NoHisVideo, Toast.LENGTH_LONG).show();
        }

        Log.d("Log", m_nCurHourTime + ":" + m_nCurMinTime + ":" + m_nCurSecTime);
    }

    /**
     * Sorts each hour's files by startTime so the first match and GetFileNextUrl follow time
     * order; keys 0 to 23 exist after InitVideoMap.
     */
    void sorthisvideo() {
        for (int i = 0; i < hisVideoMap.size(); i++) {
            ArrayList<TimeRuleView.TimePart> timePart = hisVideoMap.get(i);
            if (timePart != null)
                Collections.sort(timePart, new Comparator<TimeRuleView.TimePart>() {
                    @Override
                    public int compare(TimeRuleView.TimePart o1, TimeRuleView.TimePart o2) {
                        return Integer.compare(o1.startTime, o2.startTime);
                    }
                });
        }
    }

    /**
     * Handles only message 311 and returns false for any other. The reply is a JSON object whose
     * data holds total, BasePath and a bar-separated items string.
     */
    @Override
    public boolean OnUIMessage(Message msg) {
        if (msg.what != 311) {
            return false;
        }
        // Clearing the id lets isWaitReq permit seeks and date changes again.
        m_nReqId = 0;

        JSONObject jsonObject = (JSONObject) msg.obj;
        jsonObject.getIntValue("status");

        JSONObject data = jsonObject.getJSONObject("data");
        int nTotal = data.getIntValue("total");
        // With no files, the map and timeline are emptied and OnChangeTime reports no video.
        if (nTotal < 1) {
            InitVideoMap();
            m_trvTimeCtl.setTimePartList(new ArrayList<TimeRuleView.TimePart>());
            OnChangeTime();
            return true;
        }

        m_strBasePath = data.getString("BasePath") + "/";
        String strItems = data.getString("items");
        String[] strCfileInfo = strItems.split("\\|");
        if (strCfileInfo != null) {
            InitVideoMap();
            List<TimeRuleView.TimePart> allParts = new ArrayList<>();
            for (int i = 0; i < strCfileInfo.length; i++) {
                // Entries of five characters or fewer, such as an empty one between two bars, are
                // skipped.
                if (strCfileInfo[i].length() > 5) {
                    TimeRuleView.TimePart oFileInfo = GetFileTimeInfo(strCfileInfo[i]);
                    hisVideoMap.get(oFileInfo.Hours).add(oFileInfo);
                    allParts.add(oFileInfo);
                }
            }
            sorthisvideo();
            // The timeline gets all files in reply order; only the hour buckets are sorted.
            m_trvTimeCtl.setTimePartList(allParts);
            OnChangeTime();
        }

        return true;
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

    }

    private void setToolbar() {
        TextView back = findViewById(R.id.hisvideo_scene_back);

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }


    @Override
    public void onDestroy() {
        m_nWaitVideo = 1;
        if (m_MultiPlayer != null)
            m_MultiPlayer.OnDestroy();
        super.onDestroy();

        AppData.GetAppData().DelIUiMessLis(this);
    }

    boolean isWaitReq() {
        // True only while a list request is pending and the wait flag is set; seeks and date
        // changes are ignored then.
        if (m_nWaitVideo == 1 && m_nReqId != 0) return true;
        return false;
    }

    void ShowWait() {
        m_nWaitVideo = 1;
        Log.d("sss", "ShowWait");
        // The wait image's drawable must be an AnimationDrawable, or this cast throws.
        AnimationDrawable animationDrawable = (AnimationDrawable) m_nImagevWait.getDrawable();
        animationDrawable.start();
        m_nImagevWait.setVisibility(View.VISIBLE);
    }

    void HideWait() {
        AnimationDrawable animationDrawable = (AnimationDrawable) m_nImagevWait.getDrawable();
        animationDrawable.stop();
        m_nImagevWait.setVisibility(View.GONE);
    }

    /**
     * Reads each three-byte group as blue, green, red and packs it into an opaque ARGB int: bytes
     * 0x10, 0x20, 0x30 give 0xFF302010. The masks strip sign bits from negative bytes. buf needs
     * at least w*h*3 bytes; returns null when memory runs out.
     */
    public Bitmap RGB24ToARGB(byte[] buf, int w, int h) {
        try {
            int length = buf.length;
            int bmp[] = new int[length / 3];
            for (int i = 0, j = 0; i < length; i += 3, j++) {
                bmp[j] = (0xff000000) | ((buf[i + 2] << 16) & 0xff0000)
                        | ((buf[i + 1] << 8) & 0xff00) | (buf[i] & 0xff);
            }

            Bitmap map = Bitmap.createBitmap(bmp, w, h, Bitmap.Config.ARGB_8888);
            return map;
        } catch (OutOfMemoryError e) {
            return null;
        }

    }

    /**
     * Writes the bitmap as JPEG at quality 100; failures are only printed.
     */
    private void saveSnapFile(Bitmap bitmap, boolean isJpg, File strFile) {
        try {
            FileOutputStream out = new FileOutputStream(strFile);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
            out.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on the handler's thread with a frame copy; the bitmap is recycled after writing and
     * exceptions are dropped.
     */
    void OnSaveJpg(byte[] buf, int w, int h) {
        try {
            File outPicFile = AppData.GetAppData().openSnapFile("snapshot", m_strDevId + ".jpg");
            Bitmap outBitmap = RGB24ToARGB(buf, w, h);
            if (outBitmap != null) {
                saveSnapFile(outBitmap, true, outPicFile);
                outBitmap.recycle();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Converts the I420 planes into mVideoPicOut_, hands a copy to the snapshot path when armed,
     * draws the frame, and after a wait posts nHideWait.
     */
    public void OnFrame(int frame_seq, int width, int height, byte[] y, int strid_y, byte[] u, int strid_u, byte[] v, int strid_v, int cid) {
        if (mVideoSurface_ == null) return;

        m_Sdkbase.Jni_I420ToRgb24(y, strid_y, u, strid_u, v, strid_v, mVideoPicOut_, mVideoPicOut_.length, width, height);


        if (m_nSnapshoot == 1) {
            // A copy is needed because the next frame overwrites mVideoPicOut_ before the handler
            // runs; 1920x1080 gives 6,220,800 bytes.
            int nRgb24Len = width * height * 3;
            byte[] pData = new byte[nRgb24Len];
            System.arraycopy(mVideoPicOut_, 0, pData, 0, nRgb24Len);
            android.os.Message msg = new android.os.Message();//定义一个消息，传递截图数据
            msg.what = nSaveJpeg;
            msg.obj = pData;
            msg.arg1 = width;
            msg.arg2 = height;
            UiMessagehandler_.sendMessage(msg);
            m_nSnapshoot = 0;
        }

        mVideoSurface_.update(mVideoPicOut_, width, height);
        if (m_nWaitVideo == 1) {
            android.os.Message msg = new android.os.Message();//定义一个消息，隐藏等待动画
            msg.what = nHideWait;
            UiMessagehandler_.sendMessage(msg);
            m_nWaitVideo = 0;
        }
    }


    /**
     * Maps a button to an event code; only 2000 acts, arming a snapshot of the next decoded frame.
     */
    class BtnOnClickListener implements View.OnClickListener {
        int m_nEventType;

        public BtnOnClickListener(int nEventType) {
            m_nEventType = nEventType;
        }

        @Override
        public void onClick(View v) {
            if (m_nEventType == 2000)//截图
            {
                m_nSnapshoot = 1;
            }
        }
    }

}
