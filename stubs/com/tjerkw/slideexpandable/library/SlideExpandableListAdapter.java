// Stand-in for com.tjerkw.slideexpandable.library.SlideExpandableListAdapter of the
// SlideExpandableListView library, which is not served here. A small working replacement of the
// members the project calls, written from its callers.
package com.tjerkw.slideexpandable.library;

import android.view.View;
import android.widget.ListAdapter;

/**
 * Finds each row's toggle view and expandable view by id.
 */
public class SlideExpandableListAdapter extends AbstractSlideExpandableListAdapter {
    private final int toggleButtonId;
    private final int expandableViewId;

    public SlideExpandableListAdapter(ListAdapter wrapped, int toggleButtonId, int expandableViewId) {
        super(wrapped);
        this.toggleButtonId = toggleButtonId;
        this.expandableViewId = expandableViewId;
    }

    @Override
    public View getExpandToggleButton(View parent) {
        return parent.findViewById(toggleButtonId);
    }

    @Override
    public View getExpandableView(View parent) {
        return parent.findViewById(expandableViewId);
    }
}
