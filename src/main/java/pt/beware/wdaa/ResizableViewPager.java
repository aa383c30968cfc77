/*
 * A ViewPager subclass that adds no behaviour of its own: both constructors pass straight to
 * ViewPager.
 */
package pt.beware.wdaa;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

public class ResizableViewPager extends ViewPager {
    public ResizableViewPager(Context context) {
        super(context);
    }

    public ResizableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
