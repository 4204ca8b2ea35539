/*
 * Turns HorizontalScrollView scroll changes into start, step and end calls on a
 * ScrollChangeListener. A start is reported on the first change while a finger is down. Each later
 * change, and each finger lift or cancel, reposts an 800 ms end runnable, so the end arrives 800
 * ms after the last movement. isTouching and isScrolling are shared by the touch handler, the
 * scroll callback and the posted runnable, all on the UI thread. Over-scroll effects are turned
 * off on attach, and over-scroll positions are logged.
 */
package com.melraro.va.app.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

import app.core.log.LogUtil;

public class TimeLineScrollView extends HorizontalScrollView {

    private boolean isScrolling,isTouching;
    /**
     * Clearing isScrolling lets the next touched scroll report a fresh start.
     */
    private Runnable scrollEndCallback = new Runnable() {
        @Override
        public void run() {
            isScrolling = false;
            if (scrollChangeListener != null)
                scrollChangeListener.onScrollEnd();
        }
    };

    public TimeLineScrollView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TimeLineScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ScrollChangeListener getScrollChangeListener() {
        return scrollChangeListener;
    }

    ScrollChangeListener scrollChangeListener;
    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (scrollChangeListener != null){
            // Changes made with no finger down while not scrolling report onScrolled without a
            // start or end. A fling after lift keeps isScrolling true and keeps pushing the end
            // back.
            if (isTouching && !isScrolling){
                isScrolling = true;
                scrollChangeListener.onScrollStart();
            }
            scrollChangeListener.onScrolled(l, t, oldl, oldt);
        }
        if (isScrolling && scrollChangeListener != null){
            // Removing first leaves one pending runnable, so a fling that moves every frame delays
            // onScrollEnd until 800 ms after its last change.
            removeCallbacks(scrollEndCallback);
            postDelayed(scrollEndCallback,800);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        setOverScrollMode(OVER_SCROLL_NEVER);
    }

    @TargetApi(9)
    @Override
    protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
        super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
        LogUtil.log("TimeLineScrollView",String.format("%d,%d,%s,%s",scrollX,
                scrollY,String.valueOf(clampedX),String.valueOf(clampedY)));
    }

    @Override
    public void fling(int velocityX) {
        super.fling(velocityX);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean result = super.onTouchEvent(ev);
        // Masking drops the pointer index bits so multi-touch actions match the plain constants.
        int action = ev.getAction() & MotionEvent.ACTION_MASK;
        switch (action){
            case MotionEvent.ACTION_DOWN:
                isTouching = true;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                isTouching = false;
                // A lift or cancel restarts the end timer even if no scroll started. isScrolling is then
                // already false, so the callback only calls onScrollEnd.
                removeCallbacks(scrollEndCallback);
                postDelayed(scrollEndCallback,800);
                break;
        }

        return result;
    }

    public void setOnTimeLineScrollChangeListener(ScrollChangeListener scrollChangeListener){
        this.scrollChangeListener = scrollChangeListener;
        if (scrollChangeListener == null)
            removeCallbacks(scrollEndCallback);
    }

    public interface ScrollChangeListener {
        void onScrollStart();
        void onScrolled(int l, int t, int oldl, int oldt);
        void onScrollEnd();
    }

}
