/*
 * Builds the place screen's header by inflating the header layout into itself, binding its child
 * views, colouring them from the app theme and sizing the gallery from the screen width. Callers
 * then set the title, button and subtitles. Each of those calls ends in updateHeaderMargins, which
 * uses the stored title line count and what is visible to size the bottom bar and padding. Margins
 * therefore change only after setTitle has stored a line count. setScrollStateRatio later blends
 * the header background between a start and an end color while fading the title and bottom bar.
 */
package pt.beware.wdaa.content;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.Nullable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.renleren.common.utils.Image;
import com.renleren.common.utils.ImageUtils;
import com.renleren.common.utils.TypeFaceManager;
import com.renleren.common.utils.ViewUtils;
import com.renleren.common.widgets.GalleryPlus;
import com.github.ksoichiro.android.observablescrollview.ScrollUtils;

import pt.beware.wdaa.BaseApp;
import pt.beware.wdaa.R;
import pt.beware.wdaa.common.EntityTheme;
import pt.beware.wdaa.common.Registry;
import pt.beware.wdaa.util.Utils;

import static com.renleren.common.utils.ImageUtils.dp2px;

public class PlaceHeaderView extends RelativeLayout {
    public static final int LAYOUT = R.layout.place_header;
    /**
     * Gallery height as a fraction of the screen width; init multiplies the display width by it
     * and truncates, so a 1000 px wide screen gives a 722 px gallery.
     */
    public static final double GALLERY_ASPECT_RATIO = 0.7222222222222222;

    @BindView(R.id.gallery) protected GalleryPlus galleryView;
    @BindView(R.id.wrapper) protected RelativeLayout header;

    @BindView(R.id.button) protected ImageButton buttonView;
    @BindView(R.id.title) protected TextView titleView;
    @BindView(R.id.bottom_bar) protected ViewGroup bottomBarView;
    @BindView(R.id.left_text) protected TextView leftTextView;
    /**
     * Kept after init so addSubtitle can inflate subtitle rows into the bottom bar.
     */
    private LayoutInflater layoutInflater;

    /**
     * Chosen once in init; the start and end background colors are the two ends blended by
     * setScrollStateRatio, and subtitleColor also tints rows added later by addSubtitle.
     */
    private int strongColor;
    private int subtitleColor;
    private int startBgColor;
    private int otherColor;
    private int endBgColor;

    public PlaceHeaderView(Context context) {
        super(context);
        init();
    }

    public PlaceHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PlaceHeaderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public PlaceHeaderView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    /**
     * Shared by all four constructors; the layout must be inflated and bound before any bound view
     * is touched, and in the layout editor it stops right after binding, leaving the colors at
     * zero and the gallery unsized.
     */
    private void init() {
        layoutInflater = LayoutInflater.from(getContext());
        layoutInflater.inflate(LAYOUT, this, true);
        ButterKnife.bind(this);

        if (isInEditMode()) return;

        // The two branches swap which theme color plays the strong role and which the other role;
        // B2B also paints the header with its strong color, while the other branch keeps the
        // background set in the layout.
        if (Registry.isB2B()) {
            strongColor = isInEditMode() ? Color.RED : BaseApp.theme().colorOverWhite();
            otherColor = isInEditMode() ? Color.GREEN : BaseApp.theme().colorOverColorOverWhite();

            endBgColor = isInEditMode() ? Color.GREEN : BaseApp.theme().getNavBarBackgroundColor();

            subtitleColor = otherColor;
            startBgColor = strongColor;

            header.setBackgroundColor(startBgColor);
        } else {
            otherColor = isInEditMode() ? Color.RED : BaseApp.theme().colorOverWhite();
            strongColor = isInEditMode() ? Color.GREEN : BaseApp.theme().colorOverColorOverWhite();

            endBgColor = isInEditMode() ? Color.GREEN : BaseApp.theme().getNavBarBackgroundColor();

            subtitleColor = strongColor;
            // The layout must give the header a plain color background, otherwise this cast throws
            // ClassCastException.
            startBgColor = ((ColorDrawable) header.getBackground()).getColor();
        }

        titleView.setTextColor(otherColor);
        TypeFaceManager.setTypeFace(EntityTheme.TYPEFACE_BOLD, titleView);

        // The button background takes otherColor and its icon strongColor.
        ImageUtils.tint(buttonView.getBackground(), otherColor);
        ImageUtils.tint(buttonView, strongColor);

        leftTextView.setTextColor(subtitleColor);
        Image.icon(R.drawable.map_pin).tint(subtitleColor).placeOn(leftTextView, Image.PlacementCompound.LEFT);
        TypeFaceManager.setTypeFace(EntityTheme.TYPEFACE_BOLD, leftTextView);
        ViewUtils.setPaddingRelative(leftTextView, dp2px(5), 0, dp2px(5), 0);

        // Set Gallery to aspect ratio
        final int widthPixels = getResources().getDisplayMetrics().widthPixels;
        int height = (int) (widthPixels * GALLERY_ASPECT_RATIO);
        galleryView.setHeight(height);
        galleryView.getGalleryView().scaleUp();
    }

    public GalleryPlus getGalleryView() {
        return galleryView;
    }

    private int titleLineCount;

    public void setTitle(CharSequence title) {
        // The line count is measured before the text is set, so the margins can be updated in the
        // same call.
        titleLineCount = getLineCount(title, titleView);
        updateHeaderMargins();
        titleView.setText(title);
    }

    private void updateHeaderMargins() {
        // m is the vertical spacing unit: 20dp for a one-line title, 10dp for two or more, and -1
        // while titleLineCount is still 0 (before any setTitle), in which case nothing is changed.
        int m = titleLineCount == 0 ? -1 : dp2px(titleLineCount == 1 ? 20 : 10);

        if (m == -1) return;

        boolean hasButton = buttonView.getVisibility()==VISIBLE;
        // The bottom bar counts as filled when the point subtitle has text or the bar holds more
        // than one child view.
        boolean hasBottom = leftTextView.getText().length()>0 || bottomBarView.getChildCount()>1;

        // With neither button nor bottom content the bar is hidden and the header gets 2m of
        // padding above and below, e.g. 40dp each for a one-line title.
        if (!hasButton && !hasBottom) {
            bottomBarView.setVisibility(GONE);
            header.setPadding(header.getPaddingLeft(), m * 2, header.getPaddingRight(), m * 2);
            ((MarginLayoutParams) titleView.getLayoutParams()).topMargin = 0;
            titleView.requestLayout();
            return;
        }

        if (hasBottom) {
            bottomBarView.setVisibility(VISIBLE);
            RelativeLayout.LayoutParams bottomBarParams = (LayoutParams) bottomBarView.getLayoutParams();
            // The bar takes m as its top and bottom padding and wraps its content, replacing any
            // height and margins from the layout.
            bottomBarView.setPadding(bottomBarView.getPaddingLeft(), m, bottomBarView.getPaddingRight(), m);
            bottomBarParams.height = LayoutParams.WRAP_CONTENT;
            bottomBarParams.topMargin = 0;
            bottomBarParams.bottomMargin = 0;
            bottomBarView.setLayoutParams(bottomBarParams);
        }

        // Beside a button a one-line title is pushed down 10dp; a wrapped title, or no button,
        // gets no top margin. The margin is changed on the existing params, so requestLayout is
        // needed for it to apply.
        if (hasButton) {
            ((MarginLayoutParams) titleView.getLayoutParams()).topMargin = dp2px(titleLineCount == 1 ? 10 : 0);
            titleView.requestLayout();
        } else {
            ((MarginLayoutParams) titleView.getLayoutParams()).topMargin = 0;
            titleView.requestLayout();
        }
    }

    /**
     * Estimates the wrapped line count with a StaticLayout using the title's text size and
     * typeface, at the full display width minus the title's horizontal padding. It does not use
     * the view's measured width, so it works before layout but ignores any room taken by siblings
     * or parent padding.
     */
    private static int getLineCount(CharSequence title, TextView titleView) {
        Paint paint = new Paint();
        paint.setTextSize(titleView.getTextSize());
        paint.setTypeface(titleView.getTypeface());

        int w = titleView.getResources().getDisplayMetrics().widthPixels;
        w -= titleView.getPaddingLeft() + titleView.getPaddingRight();

        TextPaint tp = new TextPaint(paint);
        StaticLayout staticLayout = new StaticLayout(title, tp, w, Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
        return staticLayout.getLineCount();
    }

    /**
     * A null listener clears any earlier click handler; margins are not recalculated here.
     */
    public void setButton(Drawable icon, @Nullable View.OnClickListener clickListener) {
        buttonView.setImageDrawable(icon);
        buttonView.setOnClickListener(clickListener);
    }

    /**
     * A non-null text shows the subtitle and reflows the margins; an empty string is still shown
     * but does not count as bottom content. Null only hides it, without recalculating margins.
     */
    public void setPointSubtitle(@Nullable String text) {
        if (text != null) {
            leftTextView.setVisibility(VISIBLE);
            leftTextView.setText(text);
            updateHeaderMargins();
        } else {
            leftTextView.setVisibility(GONE);
        }
    }

    public void addSubtitle(String finalIcon, String text) {
        // Inflated without attaching so the row gets the bar's layout params, then added
        // explicitly, tinted with the same subtitle color as the point subtitle.
        TextView view = (TextView) layoutInflater.inflate(R.layout.place_header_subtitle, bottomBarView, false);
        Utils.setIconText(view, text, finalIcon, subtitleColor, EntityTheme.TYPEFACE_BOLD);
        bottomBarView.addView(view);
        updateHeaderMargins();
    }

    /**
     * ratio 0 keeps the start color at full opacity, 1 gives the end color with title and bar
     * fully transparent, and 0.5 a half blend at half opacity.
     */
    public void setScrollStateRatio(float ratio) {
        header.setBackgroundColor(ScrollUtils.mixColors(startBgColor, endBgColor, ratio));
        bottomBarView.setAlpha(1 - ratio);
        titleView.setAlpha(1 - ratio);
    }

    public ImageButton getButton() {
        return buttonView;
    }

    /**
     * Package-private; hiding the button reflows the margins, so a one-line title loses its 10dp
     * top margin.
     */
    void hideButton() {
        buttonView.setVisibility(GONE);
        updateHeaderMargins();
    }
}
