/*
 * Implements the app theme. It picks colors for text, buttons and the navigation bar, switching
 * between the B2B and B2C palettes through colorB2BorB2C, and it sets fonts. The static block
 * fills the typeface fields shared on EntityTheme when this class loads, and the constructor
 * copies them into the per-instance title and body fonts. The over-white, over-background and
 * over-image button helpers each pass a background and text color pair to setColorsOnButton.
 * updateGlobalStyles pushes the typeface, text color and tinted icons to the NavBar defaults once
 * configuration is available.
 */
package pt.beware.wdaa.common;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuffColorFilter;
import android.support.annotation.ColorInt;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.renleren.common.BaseDatabase;
import com.renleren.common.shapes.ShapeUtils;
import com.renleren.common.utils.ImageUtils;
import com.renleren.common.utils.MSDrawable;
import com.renleren.common.utils.TypeFaceManager;
import com.renleren.common.utils.ViewUtils;
import com.github.ksoichiro.android.observablescrollview.ScrollUtils;

import pt.beware.wdaa.BaseApp;
import pt.beware.wdaa.NavBar;
import pt.beware.wdaa.R;
import pt.beware.wdaa.services.Configuration;

public class EntityThemeImpl extends EntityTheme {

    static {
        // These statics live on EntityTheme, so they stay null until this class is loaded.
        TYPEFACE_MEDIUM = TypeFaces.opensansregular;
        TYPEFACE_LIGHT = TypeFaces.opensanslight;
        TYPEFACE_BOLD = TypeFaces.opensanssemibold;
    }

    // ---------------------------------------------------------------------
    // Public Implementations
    // ---------------------------------------------------------------------

    public EntityThemeImpl() {
        super();
        // Titles use the light face and body text the regular face.
        TITLE_FONT = TYPEFACE_LIGHT;
        BODY_FONT = TYPEFACE_MEDIUM;
    }


    @Override
    public TextView setColorsOnButton(TextView btn, int background, int textColor) {
        btn.setTextColor(textColor);

        MSDrawable dr = new MSDrawable(btn.getResources());

        // Builds a rounded rectangle with 5dp corners, filled with the given color and given a
        // pressed state.
        dr.icon(ShapeUtils.makeRoundRectShape(ImageUtils.dp2px(5))).normalColor(background).pressedColor().asBackground(btn);

        // Default padding is added only when both sides of an axis are zero, so padding set in a
        // layout is kept: 10dp left and right, 5dp top and bottom.
        if (btn.getPaddingLeft() == 0 && btn.getPaddingRight() == 0) ViewUtils.setPaddingLeftRight(btn, ImageUtils.dp2px(10));
        if (btn.getPaddingTop() == 0 && btn.getPaddingBottom() == 0) ViewUtils.setPaddingTopBottom(btn, ImageUtils.dp2px(5));

        return btn;
    }

    @Override
    public int getNavBarBackgroundColor() {
        // B2B uses the background color; B2C uses the main color.
        return colorB2BorB2C(Colorizer.ColorTypes.BACKGROUND, Colorizer.ColorTypes.MAIN_COLOR);
    }

    @Override
    public int getNavBarTextColor() {
        return colorB2BorB2C(Colorizer.ColorTypes.MAIN_COLOR, Colorizer.ColorTypes.SUBTITLE_COLOR);
    }

    @Override
    public NavBar changeNavBarColors(NavBar navBar, float howMuchTransparent) {
        // howMuchTransparent is used as the alpha fraction: 0 gives a fully clear bar and 1 an
        // opaque one.
        navBar.setBackgroundColor(ScrollUtils.getColorWithAlpha(howMuchTransparent, getNavBarBackgroundColor()));

        // The foreground is always updated with the same fraction, so text and icons follow the
        // background fade.
        return changeForegroundNavBarColors(navBar, howMuchTransparent);
    }

    @Override
    public NavBar changeForegroundNavBarColors(NavBar navBar, float howMuchTransparent) {
        // Blends from white at 0 to the nav text color at 1; for example, 0.5 gives the midpoint
        // of each channel.
        final int colorOver = ScrollUtils.mixColors(Color.WHITE, getNavBarTextColor(), howMuchTransparent);
        final PorterDuffColorFilter filter = getColorFilter(colorOver);
        navBar.getTitleView().setTextColor(colorOver);
        navBar.getBackButton().setColorFilter(filter);
        // The concierge view is optional and is tinted only when present.
        if (navBar.getConciergeView() != null) {
            navBar.getConciergeView().getIcon().setColorFilter(filter);
        }
        final ImageButton imageButton = navBar.getOuterRightButton();
        // The right button is tinted only when it exists and is visible.
        if (imageButton != null && imageButton.getVisibility() == View.VISIBLE) {
            imageButton.setColorFilter(filter);
        }
        return navBar;
    }

// --

    @ColorInt
    @Override
    public int colorOverWhite() {
        // B2B uses the secondary color; B2C uses the main color.
        return colorB2BorB2C(Colorizer.ColorTypes.SECONDARY, Colorizer.ColorTypes.MAIN_COLOR);
    }

    @ColorInt
    @Override
    public int colorOverColorOverWhite() {
        // B2B uses white; B2C uses the subtitle color.
        return colorB2BorB2C(Color.WHITE, Colorizer.ColorTypes.SUBTITLE_COLOR);
    }

    @Override
    public TextView setColorsOnButtonOverWhite(TextView btn) {
        return setColorsOnButton(btn, colorOverWhite(), colorOverColorOverWhite());
    }

// --

    @Override
    protected int colorOverBackground() {
        // Uses the main color in both modes, unlike the over-white pair.
        return BaseApp.getColor(Colorizer.ColorTypes.MAIN_COLOR);
    }

    @Override
    protected int colorOverColorOverBackground() {
        return BaseApp.getColor(Colorizer.ColorTypes.BACKGROUND);
    }

    @Override
    public TextView setColorsOnButtonOverBackground(TextView btn) {
        return setColorsOnButton(btn, colorOverBackground(), colorOverColorOverBackground());
    }


// --

    @Override
    public int colorOverImage() {
        // This is the same pair as colorOverColorOverWhite, and colorOverColorOverImage returns
        // colorOverWhite, so an over-image button swaps the over-white button's background and
        // text colors.
        return colorB2BorB2C(Color.WHITE, Colorizer.ColorTypes.SUBTITLE_COLOR);
    }

    @Override
    public int colorOverColorOverImage() {
        return colorOverWhite();
    }

    @Override
    public TextView setColorsOnButtonOverImage(TextView btn) {
        return setColorsOnButton(btn, colorOverImage(), colorOverColorOverImage());
    }


// --


    public enum TypeFaces {
        opensansregular, opensanslight, opensanssemibold
    }

    @Override
    public void updateGlobalStyles(Context context) {
        // The typeface is set before the early returns, so it applies even when no database or
        // configuration exists yet.
        NavBar.setDefaultTypeface(TypeFaceManager.getTypeFace(TYPEFACE_BOLD));

        // Without a database helper or a configuration, the color and icon defaults are left
        // unchanged.
        if (BaseDatabase.tryGetHelper() == null) return;

        final Configuration configuration = Configuration.getConfiguration();
        if (configuration == null) return;

        final Resources res = context.getResources();
        final int mainColor = Configuration.getMainColor();

        // 0 is a fully transparent default background.
        NavBar.setDefaultColor(0);
        NavBar.setDefaultTextColor(Configuration.getSubtitleColor());

        //noinspection deprecation
        NavBar.setDefaultBackDrawable(ImageUtils.tint(res, R.drawable.back2x, mainColor));
        //noinspection deprecation
        NavBar.setDefaultExitDrawable(ImageUtils.tint(res, R.drawable.close2x, mainColor));
        //noinspection deprecation
        NavBar.setDefaultMenuDrawable(ImageUtils.tint(res, R.drawable.menu2x, mainColor));
    }


}
