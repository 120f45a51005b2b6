// Stand-in for YXing's ScanCodeConfig (com.github.amggg:YXing, not on Maven Central): opens the
// scan screen for a result and makes QR code images with zxing.
package com.yxing;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;

import androidx.fragment.app.Fragment;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.Collections;

public class ScanCodeConfig {
    public static final int QUESTCODE = 1;
    public static final String CODE_KEY = "code";
    private static final int QR_SIZE = 500;

    private final ScanCodeModel mModel;

    ScanCodeConfig(ScanCodeModel model) {
        mModel = model;
    }

    public static ScanCodeModel create(Activity activity) {
        return new ScanCodeModel(activity, null);
    }

    public static ScanCodeModel create(Activity activity, Fragment fragment) {
        return new ScanCodeModel(activity, fragment);
    }

    /**
     * Starts the scan screen; its text comes back to onActivityResult (QUESTCODE) as extra CODE_KEY.
     */
    public void start(Class<?> scanActivity) {
        Intent intent = new Intent(mModel.mActivity, scanActivity);
        if (mModel.mFragment != null) {
            mModel.mFragment.startActivityForResult(intent, QUESTCODE);
        } else {
            mModel.mActivity.startActivityForResult(intent, QUESTCODE);
        }
    }

    /**
     * A black-on-white QR code of the text (UTF-8), or null if it doesn't fit a QR code.
     */
    public static Bitmap createQRCode(String text) {
        try {
            BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, QR_SIZE, QR_SIZE,
                    Collections.singletonMap(EncodeHintType.CHARACTER_SET, "UTF-8"));
            int w = matrix.getWidth();
            int h = matrix.getHeight();
            int[] pixels = new int[w * h];
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    pixels[y * w + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
                }
            }
            Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
            return bitmap;
        } catch (WriterException e) {
            return null;
        }
    }
}
