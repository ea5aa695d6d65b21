package com.norlavex.admin.system.activity;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * ViewPager of the image browser. Its pages zoom with two fingers, and the support ViewPager can
 * throw "pointerIndex out of range" while a pinch ends; such an event is not intercepted.
 */
public class BrowseImageViewPager extends ViewPager {

    public BrowseImageViewPager(Context context) {
        super(context);
    }

    public BrowseImageViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        try {
            return super.onInterceptTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }
}
