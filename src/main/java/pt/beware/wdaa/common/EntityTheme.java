package pt.beware.wdaa.common;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.util.Linkify;
import android.widget.TextView;

import com.renleren.common.utils.TypeFaceManager;

import pt.beware.wdaa.BaseApp;
import pt.beware.wdaa.NavBar;

/**
 * Base theme. Subclasses must assign the static TYPEFACE_* fields and the instance BODY_FONT and
 * TITLE_FONT before these setup methods are used.
 */
public abstract class EntityTheme {

    /**
     * The most standard color. To be used on a White background.
     */
    @ColorInt public abstract int colorOverWhite();

    /**
     * Returns a color that is over the equivalent of {@link #colorOverWhite() the main color}.
     */
    @ColorInt public abstract int colorOverColorOverWhite();

    public abstract TextView setColorsOnButtonOverWhite(TextView btn);


    /**
     * The color to be used over the background.
     */
    @ColorInt protected abstract int colorOverBackground();

    /**
     * Returns a color that is over the equivalent of {@link #colorOverBackground() the main color}.
     */
    @ColorInt protected abstract int colorOverColorOverBackground();

    public abstract TextView setColorsOnButtonOverBackground(TextView btn);


    /**
     * The color to be used over an image.
     */
    @ColorInt public abstract int colorOverImage();

    /**
     * Returns a color that is over the equivalent of {@link #colorOverImage() the main color}.
     */
    @ColorInt public abstract int colorOverColorOverImage();

    public abstract TextView setColorsOnButtonOverImage(TextView btn);


    /**
     * Sets the text color and a background color, with a pressed state, on a button.
     */
    public abstract TextView setColorsOnButton(TextView btn, int background, @ColorInt int textColor);


    public void setupBodyWithLinks(TextView textView, @Nullable String text) {
        // The text must be set before Linkify runs, because Linkify works on the text already
        // present. Setting text afterwards would drop the links.
        setupBody(textView, text);
        Linkify.addLinks(textView, Linkify.ALL);
    }

    public void setupBody(TextView textView, @Nullable String text) {
        textView.setText(text);
        textView.setTextColor(BaseApp.getColorizer().getColor(Colorizer.ColorTypes.MAIN_TEXT));
        // Without the custom body flag, the view keeps whatever typeface it already had.
        if (BaseApp.useCustomTypeFaceOnBody()) TypeFaceManager.setTypeFace(BODY_FONT, textView);
    }

    public void setupTitle(TextView textView) {
        textView.setTextColor(colorOverWhite());
        TypeFaceManager.setTypeFace(TITLE_FONT, textView);
    }

    public abstract void updateGlobalStyles(Context context);

    @ColorInt
    public abstract int getNavBarBackgroundColor();

    @ColorInt
    public abstract int getNavBarTextColor();

    /**
     * These are null until a subclass assigns them, as EntityThemeImpl does in its static block.
     */
    public static Enum TYPEFACE_MEDIUM;
    public Enum BODY_FONT;
    public static Enum TYPEFACE_LIGHT;
    public Enum TITLE_FONT;
    public static Enum TYPEFACE_BOLD;

    public abstract NavBar changeNavBarColors(NavBar mapActivityNavBar, float howMuchTransparent);

    public abstract NavBar changeForegroundNavBarColors(NavBar mapActivityNavBar, float howMuchTransparent);

    // ---------------------------


    @ColorInt
    public static int colorB2BorB2C(Colorizer.ColorTypes b2b, Colorizer.ColorTypes b2c) {
        // Picks the B2B value when Registry.isB2B(), otherwise the B2C value. Only the chosen side
        // is looked up. The overloads let either side be a color type or a literal color.
        return Registry.isB2B() ? BaseApp.getColor(b2b) : BaseApp.getColor(b2c);
    }

    @ColorInt
    public static int colorB2BorB2C(@ColorInt int b2b, Colorizer.ColorTypes b2c) {
        return Registry.isB2B() ? b2b : BaseApp.getColor(b2c);
    }

    @ColorInt
    public static int colorB2BorB2C(Colorizer.ColorTypes b2b, @ColorInt int b2c) {
        return Registry.isB2B() ? BaseApp.getColor(b2b) : b2c;
    }

    @ColorInt
    public static int colorB2BorB2C(@ColorInt int b2b, @ColorInt int b2c) {
        return Registry.isB2B() ? b2b : b2c;
    }


    @NonNull
    public static PorterDuffColorFilter getColorFilter(@ColorInt int color) {
        // SRC_ATOP paints the color only where the drawable is opaque, so the icon keeps its shape
        // and takes the new color.
        return new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP);
    }

}
