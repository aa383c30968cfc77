package android.support.v7.widget;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * LinearLayoutManager that lays out one screen beyond the visible area in the scroll direction, so
 * the next items are bound (and their images start loading) before they scroll in.
 */
public class PreCachingLinearLayoutManager extends LinearLayoutManager {

    private final int extraLayoutSpace;

    public PreCachingLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        extraLayoutSpace = orientation == HORIZONTAL ? metrics.widthPixels : metrics.heightPixels;
    }

    @Override
    protected int getExtraLayoutSpace(RecyclerView.State state) {
        return extraLayoutSpace;
    }
}
