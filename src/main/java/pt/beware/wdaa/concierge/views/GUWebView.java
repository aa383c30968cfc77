/*
 * A WebView that passes each standard constructor to WebView and makes computeVerticalScrollRange
 * public, so other classes can read the page's scroll range.
 */
package pt.beware.wdaa.concierge.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

public class GUWebView extends WebView {
    public GUWebView(Context context) {
        super(context);
    }

    public GUWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GUWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(21)
    public GUWebView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * View declares this method protected. Overriding it as public widens its access while
     * returning the same value.
     */
    @Override
    public int computeVerticalScrollRange() {
        return super.computeVerticalScrollRange();
    }
}
