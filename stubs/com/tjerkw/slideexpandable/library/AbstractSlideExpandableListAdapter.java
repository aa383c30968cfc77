// Stand-in for com.tjerkw.slideexpandable.library.AbstractSlideExpandableListAdapter of the
// SlideExpandableListView library, which is not served here. A small working replacement of the
// members the project calls, written from its callers: it wraps the app's adapter, and a click on a
// row's toggle view shows or hides that row's expandable view, one row open at a time.
package com.tjerkw.slideexpandable.library;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

/**
 * Wraps a ListAdapter. Every row it hands out has its expandable view hidden unless the row is the
 * open one; clicking the row's toggle view opens it (closing the row open before) or closes it.
 */
public abstract class AbstractSlideExpandableListAdapter extends BaseAdapter {
    private final ListAdapter wrapped;
    private OnItemExpandCollapseListener expandCollapseListener;
    /**
     * Position of the open row, or -1.
     */
    private int openPosition = -1;
    /**
     * Expandable view of the open row, while that row is on screen.
     */
    private View openView;

    public AbstractSlideExpandableListAdapter(ListAdapter wrapped) {
        this.wrapped = wrapped;
    }

    /**
     * The view in the row that opens and closes it when clicked.
     */
    public abstract View getExpandToggleButton(View parent);

    /**
     * The view in the row that is shown when it is open.
     */
    public abstract View getExpandableView(View parent);

    public void setItemExpandCollapseListener(OnItemExpandCollapseListener listener) {
        expandCollapseListener = listener;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View row = wrapped.getView(position, convertView, parent);
        final View toggle = getExpandToggleButton(row);
        final View target = getExpandableView(row);

        if (position == openPosition) {
            target.setVisibility(View.VISIBLE);
            openView = target;
        } else {
            target.setVisibility(View.GONE);
            // A recycled row that showed the open item no longer does.
            if (openView == target) openView = null;
        }

        toggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (target.getVisibility() == View.VISIBLE) {
                    target.setVisibility(View.GONE);
                    openPosition = -1;
                    openView = null;
                    if (expandCollapseListener != null) expandCollapseListener.onCollapse(target, position);
                } else {
                    if (openView != null) {
                        View previous = openView;
                        int previousPosition = openPosition;
                        previous.setVisibility(View.GONE);
                        if (expandCollapseListener != null) expandCollapseListener.onCollapse(previous, previousPosition);
                    }
                    target.setVisibility(View.VISIBLE);
                    openPosition = position;
                    openView = target;
                    if (expandCollapseListener != null) expandCollapseListener.onExpand(target, position);
                }
            }
        });
        return row;
    }

    @Override
    public int getCount() {
        return wrapped.getCount();
    }

    @Override
    public Object getItem(int position) {
        return wrapped.getItem(position);
    }

    @Override
    public long getItemId(int position) {
        return wrapped.getItemId(position);
    }

    @Override
    public boolean hasStableIds() {
        return wrapped.hasStableIds();
    }

    @Override
    public int getItemViewType(int position) {
        return wrapped.getItemViewType(position);
    }

    @Override
    public int getViewTypeCount() {
        return wrapped.getViewTypeCount();
    }

    @Override
    public boolean isEnabled(int position) {
        return wrapped.isEnabled(position);
    }

    @Override
    public boolean areAllItemsEnabled() {
        return wrapped.areAllItemsEnabled();
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        wrapped.registerDataSetObserver(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        wrapped.unregisterDataSetObserver(observer);
    }

    /**
     * Told when a row opens or closes; itemView is the row's expandable view.
     */
    public interface OnItemExpandCollapseListener {
        void onExpand(View itemView, int position);

        void onCollapse(View itemView, int position);
    }
}
