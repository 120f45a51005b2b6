// Stand-in for WebRTC's SurfaceViewRenderer (org.webrtc): a view that shows the frames it is
// given. This one converts each I420 frame to a bitmap and draws it on its own canvas.
package org.webrtc;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import java.nio.ByteBuffer;

/**
 * A plain View that draws converted bitmaps, unlike WebRTC's SurfaceView renderer, which draws
 * frames with OpenGL ES.
 */
public class SurfaceViewRenderer extends View implements VideoSink {
    private boolean initialized;
    private RendererCommon.ScalingType scalingType = RendererCommon.ScalingType.SCALE_ASPECT_FIT;
    private Bitmap bitmap;

    public SurfaceViewRenderer(Context context) {
        super(context);
    }

    public SurfaceViewRenderer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Ignores the EGL context and the events and only lets onFrame start drawing, where WebRTC
     * sets up an EGL renderer.
     */
    public synchronized void init(EglBase.Context sharedContext, RendererCommon.RendererEvents rendererEvents) {
        initialized = true;
    }

    public void setScalingType(RendererCommon.ScalingType scalingType) {
        this.scalingType = scalingType;
        postInvalidate();
    }

    public synchronized void release() {
        initialized = false;
        bitmap = null;
        postInvalidate();
    }

    @Override
    public void onFrame(VideoFrame frame) {
        synchronized (this) {
            if (!initialized) {
                return;
            }
        }
        VideoFrame.I420Buffer i420 = frame.getBuffer().toI420();
        int w = i420.getWidth();
        int h = i420.getHeight();
        ByteBuffer y = i420.getDataY(), u = i420.getDataU(), v = i420.getDataV();
        int[] argb = new int[w * h];
        for (int row = 0; row < h; row++) {
            for (int col = 0; col < w; col++) {
                int yy = y.get(row * i420.getStrideY() + col) & 0xff;
                int uu = (u.get(row / 2 * i420.getStrideU() + col / 2) & 0xff) - 128;
                int vv = (v.get(row / 2 * i420.getStrideV() + col / 2) & 0xff) - 128;
                argb[row * w + col] = Color.rgb(clamp(yy + 1.402f * vv),
                        clamp(yy - 0.344f * uu - 0.714f * vv), clamp(yy + 1.772f * uu));
            }
        }
        Bitmap frameBitmap = Bitmap.createBitmap(argb, w, h, Bitmap.Config.ARGB_8888);
        synchronized (this) {
            if (!initialized) {
                return;
            }
            bitmap = frameBitmap;
        }
        postInvalidate();
    }

    private static int clamp(float value) {
        return Math.max(0, Math.min(255, Math.round(value)));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Bitmap frameBitmap;
        synchronized (this) {
            frameBitmap = bitmap;
        }
        if (frameBitmap == null) {
            return;
        }
        float sx = getWidth() / (float) frameBitmap.getWidth();
        float sy = getHeight() / (float) frameBitmap.getHeight();
        float scale = scalingType == RendererCommon.ScalingType.SCALE_ASPECT_FILL ? Math.max(sx, sy) : Math.min(sx, sy);
        float dw = frameBitmap.getWidth() * scale;
        float dh = frameBitmap.getHeight() * scale;
        float left = (getWidth() - dw) / 2;
        float top = (getHeight() - dh) / 2;
        canvas.drawBitmap(frameBitmap, null, new RectF(left, top, left + dw, top + dh), null);
    }
}
