/*
 * A LinearLayout that can cut off touch input to all of its children. While childClickable is
 * false, onInterceptTouchEvent claims every touch event, so no child receives it. setChildClic
 * switches this on or off. The flag starts as true, so children get touches normally until it is
 * cleared.
 */
package com.garnevex.xxwulian.ui.ctl;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

public class ChildClickRelativeLayout extends LinearLayout {

    private boolean childClickable = true;

    public ChildClickRelativeLayout(Context context) {
        super(context);
    }

    public ChildClickRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ChildClickRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Returning true steals the gesture from the children and routes it to this layout's own
        // onTouchEvent.
        if(childClickable == false) {
            return true;
        }
        else{
            return false;
        }
    }

    public void setChildClic(boolean bChildClickable)
    {
        childClickable = bChildClickable;
    }

}
