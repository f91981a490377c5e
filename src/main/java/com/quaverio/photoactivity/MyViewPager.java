/*
 * A ViewPager whose intercept step returns false when the base class throws
 * IllegalArgumentException, so the touch stays with the child view instead of crashing.
 */
package com.quaverio.photoactivity;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * 图片浏览用的 ViewPager：PhotoView 缩放时多指触摸会让 ViewPager 抛出 IllegalArgumentException，这里吞掉
 */
public class MyViewPager extends ViewPager {

    public MyViewPager(Context context) {
        super(context);
    }

    public MyViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        try {
            return super.onInterceptTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            // False means the pager does not take over this event.
            return false;
        }
    }
}
