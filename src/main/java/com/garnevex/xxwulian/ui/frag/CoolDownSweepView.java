/*
 * Draws a translucent black pie wedge across the whole view; setSweepAngle sets the wedge size and
 * redraws.
 */
package com.garnevex.xxwulian.ui.frag;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Dark sector over the launch button that shrinks as the cooldown runs out (360 = full, 0 = ready).
 */
public class CoolDownSweepView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    /**
     * 0 draws nothing; e.g. 180 covers the right half, from 12 o'clock down to 6.
     */
    private float sweepAngle = 0;

    public CoolDownSweepView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Alpha 160 of 255, so the button under it stays visible.
        paint.setColor(Color.argb(160, 0, 0, 0));
    }

    public void setSweepAngle(float sweepAngle) {
        this.sweepAngle = sweepAngle;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        oval.set(0, 0, getWidth(), getHeight());
        // 从12点方向顺时针绘制剩余部分
        canvas.drawArc(oval, -90, sweepAngle, true, paint);
    }
}
