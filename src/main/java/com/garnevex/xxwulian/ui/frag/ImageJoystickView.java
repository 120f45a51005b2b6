package com.garnevex.xxwulian.ui.frag;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

/**
 * Joystick drawn from two drawables. It reports the knob position as 0–100 percent per axis; on
 * release the knob recentres and a stop is sent.
 */
public class ImageJoystickView extends View {
    private Drawable baseDrawable;
    private Drawable knobDrawable;
    private int baseSize;
    private int knobSize;
    private int knobPositionX;
    private int knobPositionY;
    private JoystickListener listener;
    private int id;
    private String serialNumber;


    public ImageJoystickView(Context context, AttributeSet attrs, int baseResId, int knobResId, JoystickListener listener, int id, String serialNumber) {
        super(context, attrs);
        this.listener = listener;
        baseDrawable = context.getDrawable(baseResId);
        knobDrawable = context.getDrawable(knobResId);

        // 获取屏幕密度
        DisplayMetrics displayMetrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (windowManager != null) {
            windowManager.getDefaultDisplay().getMetrics(displayMetrics);
        }
        float density = displayMetrics.density;
        // Sizes are fixed in dp. At density 2.0 the base is 296 px and the knob is 100 px.
        baseSize = (int) (148 * density); // 将 148dp 转换为像素
        knobSize = (int) (50 * density); // 将 50dp 转换为像素
        this.id = id;
        this.serialNumber = serialNumber;
        resetKnobPosition();
    }

    private void resetKnobPosition() {
        // Centres the knob: with 296 and 100 that is 148 - 50 = 98 px on each axis.
        knobPositionX = baseSize / 2 - knobSize / 2;
        knobPositionY = baseSize / 2 - knobSize / 2;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        baseDrawable.setBounds(0, 0, baseSize, baseSize);
        baseDrawable.draw(canvas);

        knobDrawable.setBounds(knobPositionX, knobPositionY, knobPositionX + knobSize, knobPositionY + knobSize);
        knobDrawable.draw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                // Calculate the coordinates of the touch event
                float x = event.getX();
                float y = event.getY();

                // Calculate percentage
                float xPercent = ((x - knobSize / 2) / (baseSize - knobSize)) * 100;
                float yPercent = ((y - knobSize / 2) / (baseSize - knobSize)) * 100;

                // Ensure percentage is within bounds
                xPercent = Math.max(0, Math.min(xPercent, 100));
                yPercent = Math.max(0, Math.min(yPercent, 100));
                Log.d("ImageJoystickView", "X%: " + xPercent + " Y%: " + yPercent);
                // Update knob position, ensuring it doesn't go out of bounds
                knobPositionX = (int) ((xPercent / 100) * (baseSize - knobSize));
                knobPositionY = (int) ((yPercent / 100) * (baseSize - knobSize));
                Log.d("ImageJoystickView", "Knob X: " + knobPositionX + " Y: " + knobPositionY);
                // Notify the listener with the new position
                if (listener != null) {
                    listener.onJoystickMoved(xPercent, yPercent, id, serialNumber);
                }

                invalidate();
                return true;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Reset knob position on touch release, or when the gesture is cancelled

                resetKnobPosition();

                // Notify the listener to send STOP command
                if (listener != null) {
                    // On release the listener gets no final 50/50 move, only this command.
                    listener.onCommandIssued(id, serialNumber); // Send STOP command when the joystick is released
                }

                return true;
        }
        // Other actions get the default handling and leave the knob where it is.
        return super.onTouchEvent(event);
    }
}
