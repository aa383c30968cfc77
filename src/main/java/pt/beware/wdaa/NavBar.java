/*
 * Extends the shared navigation bar with an optional concierge view on the right, plus presets for
 * back, close and menu buttons and theme colors. setConciergeView replaces both right buttons with
 * a 50dp square concierge view. noConciergeView and noButtons hide that view and may re-center the
 * title. setRandomBackgroundColors tints every descendant view with a translucent random color.
 */
package pt.beware.wdaa;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.renleren.common.utils.ImageUtils;
import com.renleren.common.utils.ViewUtils;
import com.renleren.common.widgets.NavBar2;

import java.util.Random;

import pt.beware.wdaa.common.EntityTheme;
import pt.beware.wdaa.common.ImageCache;
import pt.beware.wdaa.concierge.views.ConciergeView;

public class NavBar extends NavBar2 {

    private ConciergeView conciergeView;

    public NavBar(Context context) {
        super(context);
    }

    public NavBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NavBar(Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public NavBar(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Removes both right buttons first so the concierge view takes their place. Calling this twice
     * adds a second view, and the field then refers to the newer one. The layout-params cast
     * relies on the bar giving its children LinearLayout params.
     */
    public ConciergeView setConciergeView() {
        noInnerRightButton();
        noOuterRightButton();
        conciergeView = new ConciergeView(getContext());
        addView(conciergeView, ImageUtils.dp2px(50), ImageUtils.dp2px(50));
        ((LinearLayout.LayoutParams) conciergeView.getLayoutParams()).gravity = Gravity.CENTER_VERTICAL;
        return conciergeView;
    }

    public void setConciergeViewClickListener(View.OnClickListener listener) {
        if (conciergeView != null) conciergeView.setClickListener(listener);
    }

    public ConciergeView getConciergeView() {
        return conciergeView;
    }

    public void noConciergeView() {
        if (conciergeView != null) {
            conciergeView.setVisibility(View.GONE);
            // The title's padding and gravity are reset only when the bar has exactly two
            // children; the hidden concierge view still counts as one of them.
            if (getChildCount() == 2) {
                ViewUtils.setPaddingLeft(titleView, 0);
                ViewUtils.setPaddingRight(titleView, 0);
                titleView.setGravity(Gravity.CENTER);
            }
        }
    }

    @Override
    public void noButtons() {
        super.noButtons();
        noConciergeView();
    }

    /**
     * A null argument starts from the bar itself, and recursion reaches nested groups. Alpha is 50
     * out of 255, and each color channel is drawn from 0 to 254.
     */
    public void setRandomBackgroundColors(@Nullable ViewGroup viewGroup) {
        if (viewGroup == null) viewGroup = this;
        Random random = new Random();

        for (int i = 0; i < viewGroup.getChildCount(); i++) {
            View view = viewGroup.getChildAt(i);
            int color = Color.argb(50, random.nextInt(255), random.nextInt(255), random.nextInt(255));
            view.setBackgroundColor(color);
            if (view instanceof ViewGroup) setRandomBackgroundColors((ViewGroup) view);
        }
    }

    public void setDefaultBackButton() {
        super.setBackButton();
        setBackButtonDrawable(ImageCache.getInstance().getIcon(ImageCache.Icon.BACK));
    }

    /**
     * Reuses the back-button slot with the close icon and replaces its click listener with the one
     * given.
     */
    public void setDefaultCloseButton(View.OnClickListener onClickListener) {
        super.setBackButton();
        setBackButtonDrawable(ImageCache.getInstance().getIcon(ImageCache.Icon.CLOSE));
        getBackButton().setOnClickListener(onClickListener);
    }

    public void setDefaultMenuButton() {
        setMenuButton();
        setMenuButtonDrawable(ImageCache.getInstance().getIcon(ImageCache.Icon.MENU_HAM));
    }

    public void setDefaultColors() {
        EntityTheme theme = BaseApp.theme();
        setBackgroundColor(theme.getNavBarBackgroundColor());
        setTextColor(theme.getNavBarTextColor());
    }

    /**
     * INVISIBLE rather than GONE keeps the outer right button's space in the layout.
     */
    public void setSpaceOnRight() {
        getOuterRightButton().setVisibility(View.INVISIBLE);
    }

}
