package com.renleren.common.widgets;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.renleren.common.utils.CodeUtils;
import com.renleren.common.utils.Log;

/**
 * ViewPager for zoomable photos. A pinch on a PhotoView can leave the pager with a pointer index it
 * no longer knows, and ViewPager then throws IllegalArgumentException from onInterceptTouchEvent;
 * here such an event is just not intercepted.
 */
public class HackyViewPager extends ViewPager {

    private static final String TAG = CodeUtils.getTag(HackyViewPager.class);

    public HackyViewPager(Context context) {
        super(context);
    }

    public HackyViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        try {
            return super.onInterceptTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            Log.w(TAG, "Ignored touch event: " + e.getMessage());
            return false;
        }
    }
}
