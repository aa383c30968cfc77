package com.github.ksoichiro.android.observablescrollview;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The app's observable grid: ObservableGridView (scroll callbacks, touch interception, full-width
 * header rows), made from layouts under its own name.
 */
public class ObservableGridView2 extends ObservableGridView {

    public ObservableGridView2(Context context) {
        super(context);
    }

    public ObservableGridView2(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ObservableGridView2(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
