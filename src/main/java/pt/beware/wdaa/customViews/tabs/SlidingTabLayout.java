package pt.beware.wdaa.customViews.tabs;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

import pt.beware.wdaa.util.PagerAdapterWithIcon;

/**
 * Scrollable row of tabs that follows a ViewPager: one tab per page, titled by the adapter's page
 * titles (with the page icons when the adapter is a PagerAdapterWithIcon). The indicator follows the
 * pager's scrolling and a tap on a tab selects its page. Several layouts can follow the same pager.
 */
public class SlidingTabLayout extends TabStripScrollView {

    /**
     * Called when the pager settles on a page, with the strip of this layout.
     */
    public interface OnPageSelected {
        void onPageSelected(int pos, SlidingTabStrip strip);
    }

    private final InternalViewPagerListener pageListener = new InternalViewPagerListener();

    private ViewPager viewPager;
    private OnPageSelected pageSelectedListener;

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setPageSelectedListener(@Nullable OnPageSelected listener) {
        pageSelectedListener = listener;
    }

    public ViewPager getViewPager() {
        return viewPager;
    }

    /**
     * Builds the tabs from the pager's current adapter and follows the pager from now on.
     */
    public void setViewPager(@Nullable ViewPager viewPager) {
        if (this.viewPager != null) this.viewPager.removeOnPageChangeListener(pageListener);
        tabStrip.clearTabs();

        this.viewPager = viewPager;
        if (viewPager != null) {
            viewPager.addOnPageChangeListener(pageListener);
            populateTabStrip();
        }
    }

    private void populateTabStrip() {
        final PagerAdapter adapter = viewPager.getAdapter();
        if (adapter == null) return;

        final OnClickListener tabClickListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                for (int i = 0; i < tabStrip.getChildCount(); i++) {
                    if (v == tabStrip.getChildAt(i)) {
                        viewPager.setCurrentItem(i);
                        return;
                    }
                }
            }
        };

        for (int i = 0; i < adapter.getCount(); i++) {
            int icon = adapter instanceof PagerAdapterWithIcon ? ((PagerAdapterWithIcon) adapter).getPageIcon(i) : 0;
            tabStrip.addTab(adapter.getPageTitle(i), icon, false, tabClickListener);
        }
        int current = viewPager.getCurrentItem();
        tabStrip.markSelected(current);
        tabStrip.onViewPagerPageChanged(current, 0f);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (viewPager != null) scrollToTab(viewPager.getCurrentItem(), 0);
    }

    private class InternalViewPagerListener implements ViewPager.OnPageChangeListener {
        private int scrollState;

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            int tabStripChildCount = tabStrip.getChildCount();
            if (position < 0 || position >= tabStripChildCount) return;

            tabStrip.onViewPagerPageChanged(position, positionOffset);

            View selectedTitle = tabStrip.getChildAt(position);
            int extraOffset = (int) (positionOffset * selectedTitle.getWidth());
            scrollToTab(position, extraOffset);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            scrollState = state;
        }

        @Override
        public void onPageSelected(int position) {
            // Without a drag (a tap or setCurrentItem), no scroll callbacks move the indicator.
            if (scrollState == ViewPager.SCROLL_STATE_IDLE) {
                tabStrip.onViewPagerPageChanged(position, 0f);
                scrollToTab(position, 0);
            }
            tabStrip.markSelected(position);
            if (pageSelectedListener != null) pageSelectedListener.onPageSelected(position, tabStrip);
        }
    }
}
