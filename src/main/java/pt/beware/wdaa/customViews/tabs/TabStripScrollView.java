package pt.beware.wdaa.customViews.tabs;

import android.content.Context;
import android.support.annotation.ColorInt;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.HorizontalScrollView;

/**
 * What HorizontalTabView and SlidingTabLayout share: a horizontally scrolling SlidingTabStrip that
 * fills this view's width, its colours, even widths and scrolling to a tab.
 */
public abstract class TabStripScrollView extends HorizontalScrollView {
    private static final int TITLE_OFFSET_DIPS = 24;

    private final int titleOffset;
    protected final SlidingTabStrip tabStrip;

    public TabStripScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Disable the scroll bar and make sure the tab strip fills this view's width.
        setHorizontalScrollBarEnabled(false);
        setFillViewport(true);

        titleOffset = (int) (TITLE_OFFSET_DIPS * getResources().getDisplayMetrics().density);

        tabStrip = new SlidingTabStrip(context);
        addView(tabStrip, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    public void setSelectedIndicatorColors(@ColorInt int... colors) {
        tabStrip.setSelectedIndicatorColors(colors);
    }

    public void setTextColor(@ColorInt int color) {
        tabStrip.setTextColor(color);
    }

    /**
     * Gives the tabs equal widths filling this view when they all fit at their natural width. Runs
     * once the tabs are laid out.
     */
    public void distributeEvenlyIfFits() {
        if (tabStrip.getChildCount() > 0 && tabStrip.getChildAt(0).getWidth() > 0) {
            tabStrip.distributeEvenlyIfFits(getWidth() - getPaddingLeft() - getPaddingRight());
        } else {
            getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    tabStrip.distributeEvenlyIfFits(getWidth() - getPaddingLeft() - getPaddingRight());
                }
            });
        }
    }

    /**
     * Scrolls so that the tab at tabIndex (moved by positionOffset pixels) starts a little in from
     * the left edge.
     */
    public void scrollToTab(int tabIndex, int positionOffset) {
        final int tabStripChildCount = tabStrip.getChildCount();
        if (tabIndex < 0 || tabIndex >= tabStripChildCount) return;

        View selectedChild = tabStrip.getChildAt(tabIndex);
        int targetScrollX = selectedChild.getLeft() + positionOffset;
        // Past the first tab, leave part of the previous tab in view.
        if (tabIndex > 0 || positionOffset > 0) targetScrollX -= titleOffset;
        scrollTo(targetScrollX, 0);
    }
}
