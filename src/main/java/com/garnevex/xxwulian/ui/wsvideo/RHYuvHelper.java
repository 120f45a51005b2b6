/*
 * Converts an NV21 frame to a Bitmap by compressing the whole frame to a JPEG at quality 100 and
 * decoding that JPEG back, returning null on failure.
 */
package com.garnevex.xxwulian.ui.wsvideo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;

import java.io.ByteArrayOutputStream;

/**
 * YUV picture helpers.
 */
public class RHYuvHelper {
    /** An NV21 picture as a Bitmap, or null when it can't be read. */
    public static Bitmap NV21ToBitmap(Context context, byte[] nv21, int width, int height) {
        try {
            YuvImage image = new YuvImage(nv21, ImageFormat.NV21, width, height, null);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            if (!image.compressToJpeg(new Rect(0, 0, width, height), 100, out)) {
                return null;
            }
            byte[] jpeg = out.toByteArray();
            return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        } catch (IllegalArgumentException e) {
            // Input that YuvImage rejects with IllegalArgumentException gives null, the same as a
            // failed compression.
            return null;
        }
    }
}
