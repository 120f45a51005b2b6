// Stand-in for KingJA's SwitchButton widget (lib.kingja.switchbutton.SwitchMultiButton): a row of
// tabs named by android:entries in the layout, the first one selected; a tap on another tab selects
// it and reports it to the listener.
package lib.kingja.switchbutton;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class SwitchMultiButton extends View {
    private CharSequence[] mTabs = new CharSequence[0];
    private int mSelectedTab = 0;
    private OnSwitchListener mOnSwitchListener;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public SwitchMultiButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Tabs come from android:entries here, unlike the library, which reads its own switchTabs
        // attribute; the library's color and size attributes are not read, and the text size is
        // fixed at 14sp.
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.entries});
        CharSequence[] tabs = a.getTextArray(0);
        a.recycle();
        if (tabs != null)
            mTabs = tabs;
        mPaint.setTextSize(14 * getResources().getDisplayMetrics().scaledDensity);
        mPaint.setTextAlign(Paint.Align.CENTER);
    }

    public interface OnSwitchListener {
        void onSwitch(int position, String tabText);
    }

    public void setOnSwitchListener(OnSwitchListener onSwitchListener) {
        mOnSwitchListener = onSwitchListener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int h = (int) (mPaint.getTextSize() * 2.5f);
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), resolveSize(h, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mTabs.length == 0)
            return;
        float w = getWidth() / (float) mTabs.length;
        float y = getHeight() / 2f - (mPaint.descent() + mPaint.ascent()) / 2;
        for (int i = 0; i < mTabs.length; i++) {
            mPaint.setColor(i == mSelectedTab ? Color.rgb(0xF7, 0x7B, 0x1E) : Color.rgb(0xEE, 0xEE, 0xEE));
            canvas.drawRect(i * w, 0, (i + 1) * w, getHeight(), mPaint);
            mPaint.setColor(i == mSelectedTab ? Color.WHITE : Color.DKGRAY);
            canvas.drawText(mTabs[i].toString(), i * w + w / 2, y, mPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_UP && mTabs.length > 0)
            select(Math.max(0, Math.min(mTabs.length - 1, (int) (event.getX() * mTabs.length / getWidth()))));
        return true;
    }

    /**
     * A click without a touch point (accessibility, a test's tap) selects the next tab.
     */
    @Override
    public boolean performClick() {
        super.performClick();
        if (mTabs.length > 0)
            select((mSelectedTab + 1) % mTabs.length);
        return true;
    }

    private void select(int nTab) {
        if (nTab != mSelectedTab) {
            mSelectedTab = nTab;
            invalidate();
            if (mOnSwitchListener != null)
                mOnSwitchListener.onSwitch(nTab, mTabs[nTab].toString());
        }
    }
}
