package pt.beware.wdaa.util;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Puts a fixed gap between neighbouring items of a RecyclerView list: horizontalSpacing when the
 * list runs horizontally, verticalSpacing when it runs vertically. Nothing is added before the first
 * item or after the last one.
 */
public class SpacingItemDecoration extends RecyclerView.ItemDecoration {

    private final int horizontalSpacing;
    private final int verticalSpacing;

    public SpacingItemDecoration(int horizontalSpacing, int verticalSpacing) {
        this.horizontalSpacing = horizontalSpacing;
        this.verticalSpacing = verticalSpacing;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        // Items on their way out have no position and keep no gap.
        if (position == RecyclerView.NO_POSITION || position == 0) {
            outRect.set(0, 0, 0, 0);
        } else {
            RecyclerView.LayoutManager layoutManager = parent.getLayoutManager();
            boolean horizontal = layoutManager != null && layoutManager.canScrollHorizontally();
            outRect.set(horizontal ? horizontalSpacing : 0, horizontal ? 0 : verticalSpacing, 0, 0);
        }
    }
}
