package pt.beware.wdaa.customViews.tabs;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.annotation.ColorInt;
import android.support.annotation.DrawableRes;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The row of tabs inside SlidingTabLayout and HorizontalTabView. Each tab is a TextView child. The
 * strip draws a thin bottom border and, under the selected tab, the selection indicator, which can
 * slide between two tabs while a pager scrolls.
 */
public class SlidingTabStrip extends LinearLayout {

    private static final int BOTTOM_BORDER_THICKNESS_DIPS = 1;
    private static final int BOTTOM_BORDER_COLOR = 0x26000000;
    private static final int SELECTED_INDICATOR_THICKNESS_DIPS = 3;
    private static final int DEFAULT_SELECTED_INDICATOR_COLOR = 0xFF33B5E5;

    private static final int TAB_VIEW_PADDING_DIPS = 16;
    private static final int TAB_VIEW_TEXT_SIZE_SP = 12;
    private static final int TAB_ICON_SIZE_DIPS = 20;
    private static final int TAB_ICON_PADDING_DIPS = 6;

    private final int bottomBorderThickness;
    private final Paint bottomBorderPaint;
    private final int selectedIndicatorThickness;
    private final Paint selectedIndicatorPaint;

    private int[] indicatorColors = new int[]{DEFAULT_SELECTED_INDICATOR_COLOR};
    private Integer textColor;

    private int selectedPosition;
    private float selectionOffset;

    public SlidingTabStrip(Context context) {
        super(context);
        setWillNotDraw(false);
        setOrientation(HORIZONTAL);

        float density = getResources().getDisplayMetrics().density;

        bottomBorderThickness = (int) (BOTTOM_BORDER_THICKNESS_DIPS * density);
        bottomBorderPaint = new Paint();
        bottomBorderPaint.setColor(BOTTOM_BORDER_COLOR);

        selectedIndicatorThickness = (int) (SELECTED_INDICATOR_THICKNESS_DIPS * density);
        selectedIndicatorPaint = new Paint();
    }

    /**
     * One color per tab, repeating when there are more tabs than colors.
     */
    public void setSelectedIndicatorColors(@ColorInt int... colors) {
        if (colors != null && colors.length > 0) indicatorColors = colors;
        invalidate();
    }

    /**
     * Moves the indicator to the tab at pos and marks that tab selected. Positions outside the tabs
     * are ignored.
     */
    public void setSelectedPos(int pos) {
        if (pos < 0 || pos >= getChildCount()) return;
        selectedPosition = pos;
        selectionOffset = 0f;
        markSelected(pos);
        invalidate();
    }

    /**
     * Called while a pager scrolls: the indicator sits offset (0..1) of the way from the tab at
     * position to the next one.
     */
    void onViewPagerPageChanged(int position, float positionOffset) {
        selectedPosition = position;
        selectionOffset = positionOffset;
        invalidate();
    }

    void markSelected(int pos) {
        for (int i = 0; i < getChildCount(); i++) getChildAt(i).setSelected(i == pos);
    }

    /**
     * Adds a tab with the title and, when iconRes is not 0, an icon left of it. Tabs share the
     * width evenly when distributeEvenly is set.
     */
    TextView addTab(CharSequence title, @DrawableRes int iconRes, boolean distributeEvenly, OnClickListener clickListener) {
        Context context = getContext();
        float density = getResources().getDisplayMetrics().density;

        TextView tab = new TextView(context);
        tab.setGravity(Gravity.CENTER);
        tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, TAB_VIEW_TEXT_SIZE_SP);
        tab.setTypeface(Typeface.DEFAULT_BOLD);
        tab.setAllCaps(true);
        tab.setSingleLine(true);
        int padding = (int) (TAB_VIEW_PADDING_DIPS * density);
        tab.setPadding(padding, 0, padding, 0);

        TypedValue outValue = new TypedValue();
        if (context.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true)) {
            tab.setBackgroundResource(outValue.resourceId);
        }

        if (iconRes != 0) {
            Drawable icon = ContextCompat.getDrawable(context, iconRes);
            if (icon != null) {
                icon = icon.mutate();
                int size = (int) (TAB_ICON_SIZE_DIPS * density);
                icon.setBounds(0, 0, size, size);
                tab.setCompoundDrawables(icon, null, null, null);
                tab.setCompoundDrawablePadding((int) (TAB_ICON_PADDING_DIPS * density));
            }
        }

        tab.setText(title);
        if (textColor != null) applyTextColor(tab, textColor);
        tab.setOnClickListener(clickListener);

        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        if (distributeEvenly) {
            lp.width = 0;
            lp.weight = 1;
        }
        addView(tab, lp);
        if (distributeEvenly) setWeightSum(getChildCount());
        return tab;
    }

    /**
     * Colors the text and icons of every tab, and of tabs added later.
     */
    void setTextColor(@ColorInt int color) {
        textColor = color;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof TextView) applyTextColor((TextView) child, color);
        }
    }

    private static void applyTextColor(TextView tab, @ColorInt int color) {
        tab.setTextColor(color);
        for (Drawable drawable : tab.getCompoundDrawables()) {
            if (drawable != null) drawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Removes the tabs and the even distribution.
     */
    void clearTabs() {
        removeAllViews();
        setWeightSum(-1);
        selectedPosition = 0;
        selectionOffset = 0f;
    }

    /**
     * Makes the tabs share the strip width evenly when their natural widths fit in availableWidth;
     * otherwise they keep their natural widths and the strip scrolls. Needs the tabs measured.
     */
    boolean distributeEvenlyIfFits(int availableWidth) {
        int count = getChildCount();
        if (count == 0 || availableWidth <= 0) return false;

        int total = 0;
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            child.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                          MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            total += child.getMeasuredWidth();
        }
        if (total > availableWidth) return false;

        for (int i = 0; i < count; i++) {
            LayoutParams lp = (LayoutParams) getChildAt(i).getLayoutParams();
            lp.width = 0;
            lp.weight = 1;
        }
        setWeightSum(count);
        requestLayout();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        final int height = getHeight();
        final int childCount = getChildCount();

        if (childCount > 0 && selectedPosition >= 0 && selectedPosition < childCount) {
            View selectedTab = getChildAt(selectedPosition);
            int left = selectedTab.getLeft();
            int right = selectedTab.getRight();
            int color = indicatorColor(selectedPosition);

            // While a pager scrolls, the indicator slides and blends towards the next tab.
            if (selectionOffset > 0f && selectedPosition < childCount - 1) {
                int nextColor = indicatorColor(selectedPosition + 1);
                if (color != nextColor) color = blendColors(nextColor, color, selectionOffset);

                View nextTab = getChildAt(selectedPosition + 1);
                left = (int) (selectionOffset * nextTab.getLeft() + (1.0f - selectionOffset) * left);
                right = (int) (selectionOffset * nextTab.getRight() + (1.0f - selectionOffset) * right);
            }

            selectedIndicatorPaint.setColor(color);
            canvas.drawRect(left, height - selectedIndicatorThickness, right, height, selectedIndicatorPaint);
        }

        canvas.drawRect(0, height - bottomBorderThickness, getWidth(), height, bottomBorderPaint);
    }

    private int indicatorColor(int position) {
        return indicatorColors[position % indicatorColors.length];
    }

    /**
     * Mixes color1 and color2; ratio 1 gives color1, 0 gives color2.
     */
    private static int blendColors(int color1, int color2, float ratio) {
        final float inverseRatio = 1f - ratio;
        float r = (Color.red(color1) * ratio) + (Color.red(color2) * inverseRatio);
        float g = (Color.green(color1) * ratio) + (Color.green(color2) * inverseRatio);
        float b = (Color.blue(color1) * ratio) + (Color.blue(color2) * inverseRatio);
        return Color.rgb((int) r, (int) g, (int) b);
    }
}
