package com.garnevex.extend.opengl.common.video;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.SurfaceHolder;

import org.webrtc.SurfaceViewRenderer;

/**
 * Shows the last RGB24 frame given to update, stretched over the view. update may be called from
 * any thread; the frame is copied before it returns. It is a WebRTC renderer too, as the drive
 * screens that share its layout use it.
 */
public class VideoSurface extends SurfaceViewRenderer {
    private Bitmap mBitmap;
    private int[] mPixels;
    private final Rect mDstRect = new Rect();

    public VideoSurface(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * rgb holds packed B,G,R bytes, rows of width*3, e.g. 0x10,0x20,0x30 shows as 0xFF302010.
     */
    public synchronized void update(byte[] rgb, int width, int height) {
        if (rgb == null || width <= 0 || height <= 0 || rgb.length < width * height * 3)
            return;
        if (mBitmap == null || mBitmap.getWidth() != width || mBitmap.getHeight() != height) {
            mBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            mPixels = new int[width * height];
        }
        for (int i = 0, j = 0; i < mPixels.length; i++, j += 3) {
            mPixels[i] = 0xff000000 | ((rgb[j + 2] & 0xff) << 16) | ((rgb[j + 1] & 0xff) << 8) | (rgb[j] & 0xff);
        }
        mBitmap.setPixels(mPixels, 0, width, 0, 0, width, height);
        postInvalidate();
    }

    public synchronized void surfaceDestroyed(SurfaceHolder holder) {
        mBitmap = null;
        mPixels = null;
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mBitmap == null)
            return;
        mDstRect.set(0, 0, getWidth(), getHeight());
        canvas.drawBitmap(mBitmap, null, mDstRect, null);
    }
}
