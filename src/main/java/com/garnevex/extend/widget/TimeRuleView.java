/*
 * Draws a scrolling day timeline and turns horizontal drags into a time of day. mCurrentTime is
 * the only position state and always sits under the centre line. timeToX maps any second of the
 * day to a pixel relative to it, so drawing and drag maths share one scale of width/VIEW_SECONDS
 * pixels per second. setCurrentTime lets the host push a position, but mIsMoving blocks it from
 * the first real move until the finger lifts, so a drag is not overwritten mid-gesture.
 */
package com.garnevex.extend.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.List;

/**
 * Day timeline: the ruler shows two hours across the view's width with the current time at the
 * centre line and the recorded parts as bars. Dragging moves the time, reported on each move and
 * once more when the finger is lifted.
 */
public class TimeRuleView extends View {
    /**
     * Last second of the day, 86399; every stored time is clamped to 0..MAX_TIME.
     */
    private static final int MAX_TIME = 24 * 3600 - 1;
    /**
     * Seconds covered by the full view width, half on each side of the centre line.
     */
    private static final int VIEW_SECONDS = 2 * 3600;

    private int mCurrentTime = 0;
    private List<TimePart> mTimePartList;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float mLastX;
    private boolean mIsMoving = false;
    private OnTimeChangedListener mOnTimeChangedListener;
    private OnTimeChangedOverListener mOnTimeChangedOverListener;

    public TimeRuleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setTextSize(12 * getResources().getDisplayMetrics().scaledDensity);
    }

    /**
     * One recorded file; startTime/endTime are seconds of the day, StartTime2/EndTime2 seconds
     * within its hour, Length seconds.
     */
    public static class TimePart {
        public String Name;
        public int Hours;
        public int Min;
        public int Sec;
        public int startTime;
        public int endTime;
        public int StartTime2;
        public int EndTime2;
        public int Length;
    }

    public interface OnTimeChangedListener {
        void onTimeChanged(int newTimeValue);
    }

    public interface OnTimeChangedOverListener {
        void onTimeChangedOver(int newTimeValue);
    }

    public void setOnTimeChangedListener(OnTimeChangedListener listener) {
        mOnTimeChangedListener = listener;
    }

    public void setOnTimeChangedOverListener(OnTimeChangedOverListener listener) {
        mOnTimeChangedOverListener = listener;
    }

    public void setTimePartList(List<TimePart> timePartList) {
        mTimePartList = timePartList;
        invalidate();
    }

    /**
     * Ignored while the user drags the ruler.
     */
    public void setCurrentTime(int currentTime) {
        if (mIsMoving)
            return;
        // E.g. 90000 becomes 86399 and -5 becomes 0.
        mCurrentTime = Math.max(0, Math.min(MAX_TIME, currentTime));
        invalidate();
    }

    /**
     * Seconds of the day as HH:mm:ss, e.g. 50730 gives "14:05:30".
     */
    public static String formatTimeHHmmss(int timeValue) {
        // Hours are not wrapped, so 90000 gives "25:00:00".
        return String.format("%02d:%02d:%02d", timeValue / 3600, timeValue % 3600 / 60, timeValue % 60);
    }

    private float timeToX(int time) {
        // E.g. width 720, current 36000, time 37800: 360 + 1800 * 720 / 7200 = 540. Times far from
        // the current one give x outside the view, where the canvas clips them.
        return getWidth() / 2f + (time - mCurrentTime) * (float) getWidth() / VIEW_SECONDS;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int h = getHeight();
        List<TimePart> parts = mTimePartList;
        if (parts != null) {
            mPaint.setColor(Color.rgb(0x64, 0xB5, 0xF6));
            for (TimePart part : parts) {
                // Bars fill the lower half; the end is startTime plus Length, not endTime.
                canvas.drawRect(timeToX(part.startTime), h / 2f, timeToX(part.startTime + part.Length), h, mPaint);
            }
        }
        mPaint.setColor(Color.DKGRAY);
        // Ticks fall on multiples of 600 s (ten minutes); e.g. current 36500: 36500 - 3600 =
        // 32900, rounded down to 32400. Near midnight the result can go negative, hence max(0).
        int first = Math.max(0, (mCurrentTime - VIEW_SECONDS / 2) / 600 * 600);
        // Capped at 86400, not MAX_TIME, so the closing 24:00 tick can still be drawn.
        int last = Math.min(MAX_TIME + 1, mCurrentTime + VIEW_SECONDS / 2);
        for (int t = first; t <= last; t += 600) {
            float x = timeToX(t);
            // Full hours get a taller, labelled tick; other ten-minute marks get a short one.
            if (t % 3600 == 0) {
                canvas.drawLine(x, 0, x, h / 3f, mPaint);
                canvas.drawText(String.format("%02d:00", t / 3600), x + 4, h / 3f + mPaint.getTextSize(), mPaint);
            } else {
                canvas.drawLine(x, 0, x, h / 6f, mPaint);
            }
        }
        mPaint.setColor(Color.RED);
        canvas.drawLine(getWidth() / 2f, 0, getWidth() / 2f, h, mPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // mIsMoving is cleared so a tap with no movement reports nothing on lift.
                mLastX = event.getX();
                mIsMoving = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                // Finger moving left gives a positive diff, moving time forward; e.g. width 720,
                // 36 px left gives 36 * 7200 / 720 = 360 s. The cast truncates, so a tiny move
                // gives 0, mLastX is kept, and small moves add up until they count.
                int nDiff = (int) ((mLastX - event.getX()) * VIEW_SECONDS / getWidth());
                if (nDiff != 0) {
                    mIsMoving = true;
                    mLastX = event.getX();
                    mCurrentTime = Math.max(0, Math.min(MAX_TIME, mCurrentTime + nDiff));
                    if (mOnTimeChangedListener != null)
                        mOnTimeChangedListener.onTimeChanged(mCurrentTime);
                    invalidate();
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // The "over" listener fires only if some move actually changed the time.
                if (mIsMoving) {
                    mIsMoving = false;
                    if (mOnTimeChangedOverListener != null)
                        mOnTimeChangedOverListener.onTimeChangedOver(mCurrentTime);
                }
                return true;
        }
        return super.onTouchEvent(event);
    }
}
