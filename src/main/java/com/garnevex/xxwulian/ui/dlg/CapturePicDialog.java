/*
 * Asks a device to take a picture and shows it once it has downloaded. onCreate starts a worker
 * thread that loops once per second while nTimeThRun is nonzero, checking the connection to
 * mstrIpPort and issuing one capture request through AppData, then posting a tick to TimerHandler.
 * On each tick TimerHandler polls AppData's download record for nReqId. When the download is
 * complete, it stops the loop, copies the file over the device's snapshot image, displays it and
 * notifies mCapturePic. nTimeThRun and nReqId are shared between the worker and the handler and
 * are cleared by dismiss.
 */
package com.garnevex.xxwulian.ui.dlg;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDialog;

import com.ixretro.sdk.base.MiniNet2;
import com.garnevex.xxwulian.R;
import com.garnevex.xxwulian.ui.service.ApiUrl;
import com.garnevex.xxwulian.ui.service.AppData;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * desc 设备拍照
 */
public class CapturePicDialog extends AppCompatDialog {
    private ImageView imgPic;
    private TextView txtDlgTittle;
    private ProgressBar pgb_loading;
    public String mstrDevId;
    public String mstrIpPort;
    private Thread tskThread ;
    /**
     * Optional listener; it receives 1 after a finished capture has been decoded and shown.
     */
    public ICapturePic mCapturePic = null;

    /**
     * Id of the pending download in AppData; 0 means no request is outstanding.
     */
    private long nReqId = 0;
    /**
     * Loop flag for the worker thread, cleared by dismiss or by a completed download.
     */
    private int nTimeThRun = 1;
    private int nCapturePic = 0;

    public CapturePicDialog(@NonNull Context context){
        super(context);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(View.inflate(getContext(), R.layout.dlg_dev_capture_pic, null));
        setTitle("设备拍照");

        imgPic = findViewById(R.id.DevCpaturePicView);
        pgb_loading = findViewById(R.id.pgb_loading);
        txtDlgTittle = findViewById(R.id.txtDlgTittle);

        // Starts polling immediately, so mstrIpPort and mstrDevId must already be set.
        tskThread = new Thread(new TaskThreadRun());
        tskThread.start();

        txtDlgTittle.setText("设备拍照:"+mstrDevId);

    }

    @Override
    public void dismiss(){

        nTimeThRun = 0;
        // Drops the pending download record so AppData stops tracking a capture nobody will
        // display.
        if ( nReqId != 0){
            AppData.GetAppData().OnRemoveDownInfo(nReqId);
        }
        nReqId = 0;
        super.dismiss();
    }

    /**
     * Copies the file in 1 KB chunks until read returns 0 or less; returns 0 on success and -1 on
     * any exception.
     */
    public int CopySdcardFile(String fromFile, String toFile)
    {

        try
        {
            InputStream inStream = new FileInputStream(fromFile);
            OutputStream outStream = new FileOutputStream(toFile);
            byte buffer[] = new byte[1024];
            int nRead;
            while ((nRead = inStream.read(buffer)) > 0)
            {
                outStream.write(buffer, 0, nRead); //将内容写到新文件当中
            }
            inStream.close();
            outStream.close();

        }
        catch (Exception ex)
        {
            return -1;
        }
        return 0;
    }

    /**
     * Returns true only when the path is an existing regular file that was deleted; a missing path
     * or a directory gives false.
     */
    public boolean deleteSingleFile(String filePath) {
        File file = new File(filePath);
        if (file.exists() && file.isFile()) {
            if (file.delete()) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    public class TaskThreadRun implements Runnable{
        @Override
        public void run() {
            int nFirst = 5;
            MiniNet2 miniNet2 = new MiniNet2();
            while (nTimeThRun!=0){
                try {
                    // A handle above 100 is treated as a live connection.
                    long nHandle = miniNet2.Jni_IsConnectTurnOrDev(mstrIpPort);
                    if (nHandle > 100 && nFirst > 0) {
                        //连接成功，请求拍照
                        nReqId  =AppData.GetAppData().OnDevCapturePic(nHandle, mstrDevId);
                        nFirst = 0;
                    }else {

                        // mstrIpPort is "host|port"; the pipe is escaped because split takes a
                        // regex, so "a|8000" gives host "a" and port 8000.
                        String[] address = mstrIpPort.split("\\|");
                        String ip = address[0];
                        int    nPort = Integer.parseInt( address[1]);

                        miniNet2.Jni_ConnectTurnOrDev(ip, nPort);   //重新连接服务器
                    }

                    // nFirst starts at 5 and drops each pass. A request is sent only if a
                    // connection appears within the first five passes, after which nFirst is -1.
                    // Once nFirst is 0 or below, every pass takes the reconnect branch.
                    nFirst = nFirst - 1;

                    // The tick is sent after the one-second sleep, so TimerHandler checks download
                    // progress about once per second on its looper thread.
                    Thread.sleep(1000);
                    Message message = new Message();
                    message.what = 1;
                    TimerHandler.sendMessage(message);

                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

            }
        }
    }
    Handler TimerHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            AppData.DownFileInfo fileInfo = AppData.GetAppData().GetFileDownInfo(nReqId);
            if ( fileInfo != null){

                // Complete when the received bytes reach a nonzero expected size; a record whose
                // size is still 0 is never treated as done.
                if ( fileInfo.nAclen >= fileInfo.nFileSize && fileInfo.nFileSize != 0){
                    nCapturePic = 1;

                    String strBaseDownFile = AppData.GetAppData().GetBasePath(ApiUrl.strCapture)+mstrDevId+"/"+fileInfo.strName;
                    // Stops the worker and resets nReqId after removing the record, so a later
                    // dismiss does not remove it a second time.
                    nTimeThRun = 0;

                    Log.d("strBaseDownFile", strBaseDownFile);
                    AppData.GetAppData().OnRemoveDownInfo(nReqId);
                    nReqId = 0;
                    pgb_loading.setVisibility(View.GONE);
                    if ( AppData.GetAppData().fileIsExists(strBaseDownFile) == true){
                        String strSnpPath = AppData.GetAppData().GetBasePath(ApiUrl.strSnapshot)+mstrDevId+".jpg";

                        // The old snapshot is deleted first, then replaced with a copy at snapshot
                        // dir + devId + ".jpg".
                        deleteSingleFile(strSnpPath);
                        CopySdcardFile(strBaseDownFile, strSnpPath);

                        // The bitmap is decoded from the downloaded capture file, not from the
                        // snapshot copy.
                        Bitmap bitmap = BitmapFactory.decodeFile(strBaseDownFile);
                        imgPic.setImageBitmap(bitmap);

                        if ( mCapturePic != null && nCapturePic == 1){
                            mCapturePic.OnCapturePic(nCapturePic);
                        }

                    }
                }
            }

            super.handleMessage(msg);
        }
    };

}
