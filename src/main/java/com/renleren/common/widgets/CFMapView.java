package com.renleren.common.widgets;

import android.content.Context;
import android.support.annotation.Nullable;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.MapView;

/**
 * MapView that tells a listener about every touch, and keeps a scrolling ancestor from taking the
 * map's gestures.
 */
public class CFMapView extends MapView {
    @Nullable
    private MapTouchListener onMapTouchListener;
    @Nullable
    private ViewGroup viewToDisallowInterceptTouchEvent;

    public CFMapView(Context context, GoogleMapOptions options) {
        super(context, options);
    }

    public void setOnMapTouchListener(@Nullable MapTouchListener listener) {
        onMapTouchListener = listener;
    }

    /**
     * While the map is touched, this view group (for example a scroll view or pager holding the map)
     * does not intercept the touch events.
     */
    public void setViewToDisallowInterceptTouchEvent(@Nullable ViewGroup viewGroup) {
        viewToDisallowInterceptTouchEvent = viewGroup;
    }

    @Nullable
    public ViewGroup getViewToDisallowInterceptTouchEvent() {
        return viewToDisallowInterceptTouchEvent;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (onMapTouchListener != null) onMapTouchListener.onMapTouched(ev);
        // The view group clears this itself at the start of each gesture, so it is asked again for
        // every event.
        if (viewToDisallowInterceptTouchEvent != null) {
            viewToDisallowInterceptTouchEvent.requestDisallowInterceptTouchEvent(true);
        }
        return super.dispatchTouchEvent(ev);
    }

    public interface MapTouchListener {
        void onMapTouched(MotionEvent e);
    }
}
