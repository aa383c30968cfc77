package pt.beware.wdaa.entity;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import com.renleren.common.utils.CodeUtils;
import com.renleren.common.utils.Log;
import com.renleren.common.utils.ViewUtils;
import com.github.ksoichiro.android.observablescrollview.ObservableGridView2;
import com.github.ksoichiro.android.observablescrollview.ObservableListView;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks;
import com.github.ksoichiro.android.observablescrollview.ScrollState;
import com.github.ksoichiro.android.observablescrollview.Scrollable;

import pt.beware.wdaa.screens.ActivityWithHeader;

/**
 * When hosted by an ActivityWithHeader, this fragment offsets its scrollable content below the
 * header and reports scroll positions to the host.
 */
public class BaseFragment extends Fragment implements ObservableScrollViewCallbacks {

    protected static final String sTAG = CodeUtils.getTag(BaseFragment.class);
    /**
     * Built from the runtime class, so subclasses log under their own name. sTAG is the fixed
     * BaseFragment tag for static code.
     */
    protected final String TAG = CodeUtils.getTag(getClass());
    private ActivityWithHeader parent;
    private View paddingView;

    @Override public void onAttach(final Activity activity) {
        super.onAttach(activity);
        Log.i(TAG, "Attaching to " + getActivity().getClass().getSimpleName());
        // Any other host leaves parent null, which makes every header helper and scroll
        // notification a no-op.
        if (getActivity() instanceof ActivityWithHeader) {
            parent = (ActivityWithHeader)getActivity();
        }
    }

    /** Safe way to check if we have a parent. */
    protected boolean parentHasHeader() {
        return parent != null;
    }

    /**
     * Only valid when parentHasHeader() is true; otherwise parent is null.
     */
    public int headerHeight() {
        return parent.headerHeight();
    }

    @Override public void onDownMotionEvent() {}

    @Override public void onScrollChanged(final int scrollY, final boolean firstScroll, final boolean dragging) {
        notifyParent(scrollY);
    }

    @Override public void onUpOrCancelMotionEvent(final ScrollState scrollState) {}

    protected void notifyParent(final int scrollY) {
        if (parent != null) {
            parent.onScrollChanged(scrollY);
        }
    }


/*  ###                       Dealing with the shift                        ###     */

    /** Helper that Requests the top list view to be attached to the bottom of the header and notifies the parent of the scroll. */
    public void addHeaderIfNeeded(final ObservableListView list) {
        // The list's direct parent must be a ViewGroup; it becomes the touch interception group.
        addHeaderIfNeeded(list, (ViewGroup)list.getParent());
    }

    /** Helper that Requests the top list view to be attached to the bottom of the header and notifies the parent of the scroll. */
    public void addHeaderIfNeeded(final ObservableListView list,
                                  final ViewGroup viewGroup) {
        if (parentHasHeader()) {
            list.setTouchInterceptionViewGroup(viewGroup);
            // Blank list header of the header's height, so the first real row starts just below
            // the header.
            paddingView = new View(getActivity());
            final int flexibleSpaceImageHeight = headerHeight();
            final AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, flexibleSpaceImageHeight);
            paddingView.setLayoutParams(layoutParams);
            paddingView.setClickable(true);
            list.addHeaderView(paddingView);
            // Scroll callbacks come back to onScrollChanged, which forwards scrollY to the host.
            list.setScrollViewCallbacks(this);
        }
    }

    /** Helper that Requests the top list view to be attached to the bottom of the header and notifies the parent of the scroll. */
    public void addHeaderToGridIfNeeded(final ObservableGridView2 list,
                                          final ViewGroup viewGroup) {
        if (parentHasHeader()) {
            list.setTouchInterceptionViewGroup(viewGroup);
            paddingView = new View(getActivity());
            final int flexibleSpaceImageHeight = headerHeight();
            final AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, flexibleSpaceImageHeight);
            paddingView.setLayoutParams(layoutParams);
            paddingView.setClickable(true);
            list.addHeaderView(paddingView);
            list.setScrollViewCallbacks(this);
        }
    }

    /** Helper that pads the view below the header and notifies the parent of the scroll. */
    public <T extends View & Scrollable> void addHeaderIfNeeded(final T list, final View viewForPadding) {
        if (parentHasHeader()) {
            // Uses top padding instead of a spacer view, so paddingView is not set on this path.
            ViewUtils.setPaddingTop(viewForPadding, headerHeight());
            list.setScrollViewCallbacks(this);
        }
    }

    /** If there is addHeaderIfNeeded(), update its height. */
    public void updateHeaderHeight(final int newHeight) {
        // paddingView exists only after a list or grid helper ran under a header host, and it
        // holds the last spacer created.
        ViewUtils.setLayoutHeight(paddingView, newHeight);
    }

}
