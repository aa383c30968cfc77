package pt.beware.wdaa.customViews.tabs;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Scrollable row of tabs without a pager: the tabs come from setTabs and are built by setup. A tap
 * on a tab goes to the OnTabClickListener, which decides what the selection means (the strip is
 * passed so it can move the indicator with setSelectedPos).
 */
public class HorizontalTabView extends TabStripScrollView {

    public interface TabItem {
        String getName();
    }

    public interface OnTabClickListener {
        /**
         * @param tabStrip the SlidingTabStrip holding the tabs
         * @param tab      the tapped tab
         * @param pos      its position
         */
        void onTabClick(ViewGroup tabStrip, View tab, int pos);
    }

    private List<? extends TabItem> tabs = new ArrayList<>();
    private OnTabClickListener tabClickListener;
    private boolean distributeEvenly;
    private int selectedPos;

    public HorizontalTabView(Context context) {
        this(context, null);
    }

    public HorizontalTabView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HorizontalTabView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * The tabs shown by the next setup.
     */
    public void setTabs(List<? extends TabItem> tabs) {
        this.tabs = tabs != null ? tabs : new ArrayList<TabItem>();
    }

    public void setTabClickListener(OnTabClickListener listener) {
        tabClickListener = listener;
    }

    /**
     * When set, setup gives every tab the same width, filling this view.
     */
    public void setDistributeEvenly(boolean distributeEvenly) {
        this.distributeEvenly = distributeEvenly;
    }

    /**
     * Replaces the tab views with one per tab of setTabs, and selects the chosen tab (see
     * setTabSelected).
     */
    public void setup() {
        tabStrip.clearTabs();

        final OnClickListener clickListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                int pos = tabStrip.indexOfChild(v);
                if (pos >= 0 && tabClickListener != null) tabClickListener.onTabClick(tabStrip, v, pos);
            }
        };

        for (TabItem tab : tabs) {
            tabStrip.addTab(tab.getName(), 0, distributeEvenly, clickListener);
        }
        tabStrip.setSelectedPos(selectedPos);
    }

    /**
     * Chooses the selected tab: the one setup selects, and at once when the tabs exist.
     */
    public void setTabSelected(int pos) {
        setSelectedPos(pos);
    }

    /**
     * Moves the indicator to the tab at pos. Positions outside the tabs leave it where it is.
     */
    public void setSelectedPos(int pos) {
        selectedPos = pos;
        tabStrip.setSelectedPos(pos);
    }
}
