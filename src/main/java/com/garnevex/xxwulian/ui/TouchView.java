/*
 * Lets the user tap out a closed polygon of up to 10 points, drawn as red dots joined by red
 * lines. Input starts locked because mnIsOver begins true, and SetMaker(false) unlocks it. Each
 * ACTION_DOWN then adds a point, until a tap near the first point (after at least three points)
 * closes the shape, locks input again and calls the OnOverListener. addPt and clearData change the
 * list without redrawing, while ClearData and SetMaker also call invalidate.
 */
package com.garnevex.xxwulian.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class TouchView extends View {

    private boolean mnIsOver = false;
    private Paint ballPaint;
    private Paint linePaint;
    private List<RoundBall> list = new ArrayList<>();

    public interface OnOverListener {
        void onOverDlg(boolean isOver);
    }
    OnOverListener OverListener = null;

    public TouchView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Every constructor ends up here, so a new view ignores touches until SetMaker(false) is
        // called.
        mnIsOver = true;

        init();
    }

    /**
     * Passing true locks input and reports the shape as finished to the listener. Passing false
     * unlocks input without a callback.
     */
    public void SetMaker(boolean IsOver)
    {
        mnIsOver = IsOver;
        if(mnIsOver == true && OverListener != null){
            OverListener.onOverDlg(true);
        }
        invalidate();
    }

    public void setOnOverListener(OnOverListener listener) {
        this.OverListener = listener; // 设置回调接口实例
    }


    public TouchView(Context context) {
        this(context, null);
        // init() already ran in the chained constructor, so this second call rebuilds both paints
        // and clears the list again.
        init();
    }

    public TouchView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        init();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (list != null && list.size() > 0) {

            for (int i = 0; i < list.size(); i++) {
                //绘制圆点（x,y,半径，画笔）
                canvas.drawCircle(list.get(i).getCurrentX(), list.get(i).getCurrentY(), 10, ballPaint);
                //绘制连线（startX,startY,stopX,stopY,画笔）
                //获取滑动轨迹中可以两两组合的点进行连线
                if (i > 0) {
                    // Once the shape is closed, the last point equals the first, so this segment
                    // draws the closing edge.
                    canvas.drawLine(list.get(i - 1).getCurrentX(), list.get(i - 1).getCurrentY(), list.get(i).getCurrentX(), list.get(i).getCurrentY(), linePaint);
                }
            }
        }
    }

    public void addPt(int ptX,int ptY){
        RoundBall roundBall = new RoundBall();
        roundBall.setCurrentX(ptX);
        roundBall.setCurrentY(ptY);
        list.add(roundBall);
    }
    public void clearData(){
        list.clear();
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning true still consumes the event while input is locked, so the event does not
        // pass on to views behind this one.
        if(mnIsOver)
            return true;
        //取得点击的坐标
        if (event.getAction() == MotionEvent.ACTION_DOWN ) {
            int x = (int) event.getX();
            int y = (int) event.getY();
            // Ten points is the cap; any further tap only triggers a redraw.
            if(list.size() < 10){

                if(list.size()>=3){//第一点画框最小三个点，返回设置为结束
                    // Example: with points (100,100), (300,100) and (300,300), a tap at (130,120)
                    // is 30 px and 20 px from the first point, both under 50. It is therefore
                    // stored as (100,100) and closes the shape.
                    if( Math.abs(list.get(0).getCurrentX() - x) < 50 &&
                            Math.abs(list.get(0).getCurrentY() - y) < 50){
                        x = list.get(0).getCurrentX();
                        y = list.get(0).getCurrentY();
                        mnIsOver = true;
                    }
                }

                RoundBall roundBall = new RoundBall();
                roundBall.setCurrentX(x);
                roundBall.setCurrentY(y);
                list.add(roundBall);
                if( mnIsOver == true && OverListener != null){
                    OverListener.onOverDlg(mnIsOver);
                }
            }
            //重新绘制
            invalidate();
        }
        return true;
    }

    private void init() {
        ballPaint = new Paint();
        ballPaint.setColor(Color.RED);//画笔颜色
        ballPaint.setAntiAlias(true);
        ballPaint.setStyle(Paint.Style.FILL);//设置轮廓样式
        linePaint = new Paint();
        linePaint.setColor(Color.RED);//画笔颜色
        linePaint.setAntiAlias(true);
        linePaint.setStrokeWidth(5);
        list.clear();
    }

    public void ClearData(){
        if(list != null){
            list.clear();
        }

        invalidate();
    }

    /**
     * Returns the list itself rather than a copy, or null when the list is empty.
     */
    public List<RoundBall> getXYList()
    {
        if(list != null && list.size() > 0)
            return list;

        return null;
    }

    public class RoundBall {
        private int currentX;
        private int currentY;

        public int getCurrentX() {
            return currentX;
        }

        public void setCurrentX(int currentX) {
            this.currentX = currentX;
        }

        public int getCurrentY() {
            return currentY;
        }

        public void setCurrentY(int currentY) {
            this.currentY = currentY;
        }
    }
}
