// Stand-in for YXing's ScanCodeActivity (com.github.amggg:YXing, not on Maven Central). Its camera
// is a stand-in too: every half second it reads the setting "yxing.scan" (a system property). A
// path to an image file is decoded as a code with zxing; any other value is taken as the text the
// camera sees. The text goes back as result extra ScanCodeConfig.CODE_KEY.
package com.yxing;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import java.io.File;

public class ScanCodeActivity extends AppCompatActivity {
    public static final String SCAN_SETTING = "yxing.scan";
    private static final long FRAME_MS = 500;

    protected View pvCamera;
    protected RelativeLayout rlparent;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Runnable mFrame = new Runnable() {
        @Override
        public void run() {
            String code = readFrame();
            if (code != null) {
                setResult(RESULT_OK, new Intent().putExtra(ScanCodeConfig.CODE_KEY, code));
                finish();
            } else {
                mHandler.postDelayed(this, FRAME_MS);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getLayoutId() != 0) {
            setContentView(getLayoutId());
        } else {
            RelativeLayout root = new RelativeLayout(this);
            root.setId(idOf("rlparent"));
            FrameLayout camera = new FrameLayout(this);
            camera.setId(idOf("pvCamera"));
            root.addView(camera, new RelativeLayout.LayoutParams(-1, -1));
            setContentView(root);
        }
        initData();
    }

    /**
     * Layout with a RelativeLayout "rlparent" and a camera view "pvCamera"; 0 builds them in code.
     */
    public int getLayoutId() {
        return 0;
    }

    public void initData() {
        pvCamera = findViewById(idOf("pvCamera"));
        rlparent = findViewById(idOf("rlparent"));
        pvCamera.setBackgroundColor(0xFF000000);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mHandler.postDelayed(mFrame, FRAME_MS);
    }

    @Override
    protected void onPause() {
        mHandler.removeCallbacks(mFrame);
        super.onPause();
    }

    private int idOf(String name) {
        return getResources().getIdentifier(name, "id", getPackageName());
    }

    private String readFrame() {
        String setting = System.getProperty(SCAN_SETTING);
        if (setting == null || setting.isEmpty()) {
            return null;
        }
        if (!new File(setting).isFile()) {
            return setting;
        }
        Bitmap frame = BitmapFactory.decodeFile(setting);
        if (frame == null) {
            return null;
        }
        pvCamera.setBackground(new BitmapDrawable(getResources(), frame));
        int w = frame.getWidth();
        int h = frame.getHeight();
        int[] pixels = new int[w * h];
        frame.getPixels(pixels, 0, w, 0, 0, w, h);
        try {
            return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                    new RGBLuminanceSource(w, h, pixels)))).getText();
        } catch (NotFoundException e) {
            return null;
        }
    }
}
