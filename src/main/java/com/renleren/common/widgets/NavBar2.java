/*
 * Builds a title bar from a fixed layout that holds a title text and six image buttons: back,
 * exit, menu, inner right, outer right and left-down. Construction runs in two steps. XML
 * attributes are read into fields first, then the layout is inflated and those fields are pushed
 * onto the views it contains, so anything read from attributes must be stored before viewSetup
 * runs. Static defaults for drawables, typeface and title translation are shared by every
 * instance, but a bar reads them only while it is being built. Colors use NO_COLOR (0) to mean
 * unset.
 */
package com.renleren.common.widgets;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.support.annotation.ColorInt;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renleren.common.R;
import com.renleren.common.utils.CodeUtils;
import com.renleren.common.utils.Log;
import com.renleren.common.utils.MSDrawable;
import com.renleren.common.utils.ResourceUtils;

import org.lucasr.twowayview.TwoWayView;

public class NavBar2 extends LinearLayout {
    private static final String TAG = CodeUtils.getTag(NavBar2.class);

    /**
     * Zero doubles as "unset", so a color attribute or default equal to fully transparent black
     * (0x00000000) is treated as if no color had been given.
     */
    public static final int NO_COLOR = 0;

    /**
     * Darkening factor handed to ResourceUtils when a pressed color is derived from a normal one.
     */
    public static final double DARKNESS = 0.25;

    /**
     * Turns the XML title, used as a key, into displayed text; only titles from attributes pass
     * through it, not those given to setTitle.
     */
    public interface Translator {
        String translate(String translationKey);
    }

    public interface CustomChromeColorDelegate {
        @ColorInt int getColor();
    }

    /**
     * Applied to the title in viewSetup when non-null, so changing it later affects only bars
     * created afterwards.
     */
    static Typeface typeface;

    public static int screenFlag = 0;

    /**
     * Fallbacks used by getButtonBackground and the color getters when the instance has no color
     * of its own; setDefaultColors sets the normal and pressed pair together.
     */
    private static int defaultNormalColor = NO_COLOR;
    private static int defaultPressedColor = NO_COLOR;
    private static int defaultTextColor = NO_COLOR;
    private static Drawable defaultTitleDrawable;

    private static Drawable defaultCenterDrawable;
    private static Drawable defaultConciergeDrawable;
    private static Drawable defaultBackDrawable;
    private static Drawable defaultMenuDrawable;
    private static Drawable defaultexitDrawable;
    private static Drawable defaultleftdownDrawable;
    private static Drawable defaultrightdownDrawable;


    // Widgets
    private ImageButton leftDownBt;
    private ImageButton outerRightButton;
    private ImageButton backBt;
    private ImageButton innerRightButton;
    private ImageButton exitBt;
    private ImageButton menuBt;
    private Drawable exitDrawable;
    private Drawable menuDrawable;
    /**
     * Pressed-state color derived from color; it is filled only when the XML color attribute is
     * non-zero, otherwise getButtonBackground uses defaultPressedColor instead.
     */
    private int pressedColor;
    private LinearLayout navSub;
    private TwoWayView filterNav;

    private String xmlTitle;

    public TextView getTitleView() {
        return titleView;
    }

    protected TextView titleView;


    private EditText searchNav;
    private LinearLayout lnlBtTxtSear;

    private Drawable titleDrawable;
    private TextView subtitleView;
    private Drawable backDrawable;
    private Drawable leftDownDrawable;
    private Drawable rightDownDrawable;
    private Drawable centerDrawable;
    private int transpColor;
    private Drawable conciergeDrawable;

    private static Translator translator;
    /**
     * Background color from XML attribute 4; it stays NO_COLOR for bars built without attributes,
     * since nothing else here assigns it.
     */
    private int color = NO_COLOR;
    private int textColor = NO_COLOR;

    public NavBar2(Context context) {
        this(context, null);
    }

    public NavBar2(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Attributes are read only when present, so a bar created in code without attrs also skips the
     * static drawable defaults, and this class then sets no drawable on its buttons.
     */
    public NavBar2(Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        if (attrs != null) getXmlProperties(attrs);

        viewSetup(context);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public NavBar2(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        if (attrs != null) getXmlProperties(attrs);

        viewSetup(context);
    }


    /////////////////////////////// public methods ///////////////////////////////

    public int getColorForStatusBar() {
        // Resolves the color in three tiers: the instance color, then the shared default, then the
        // color currently drawn behind the title. For example, with neither color set and a
        // StateListDrawable background, getCurrent() gives the drawable for the present state, and
        // its color is used only if that drawable is a ColorDrawable; any other background logs a
        // warning and returns NO_COLOR.
        if (color != NO_COLOR) {
            return color;
        } else if (defaultNormalColor != NO_COLOR) {
            return defaultNormalColor;
        } else {
            Drawable currentDrawable = titleView.getBackground();
            if (currentDrawable != null && currentDrawable.getCurrent() instanceof ColorDrawable) {
                ColorDrawable colorDrawable = (ColorDrawable) currentDrawable.getCurrent();
                return colorDrawable.getColor();
            } else {
                Log.w(TAG, new RuntimeException("Don't know what color to return."));
                return NO_COLOR;
            }
        }
    }

    public static void setDefaultTitleDrawable(Drawable defaultTitleDrawable) {
        NavBar2.defaultTitleDrawable = defaultTitleDrawable;
    }


    public void showLeftDownNav() {
        leftDownBt.setVisibility(View.VISIBLE);
    }

    public void showTitleNav() {
        titleView.setVisibility(View.VISIBLE);
    }

    public void noLeftDownButton() {
        leftDownBt.setVisibility(View.GONE);
    }


    public void noOuterRightButton() {
        outerRightButton.setVisibility(View.GONE);
    }

    public ImageButton showOuterRightButton() {
        outerRightButton.setVisibility(View.VISIBLE);
        return outerRightButton;
    }

    public void noBackButton() {
        backBt.setVisibility(View.GONE);
    }

    public void noExitButton() {
        exitBt.setVisibility(View.GONE);
    }

    public void noMenuButton() {
        menuBt.setVisibility(View.GONE);
    }


    public void noInnerRightButton() {
        innerRightButton.setVisibility(View.GONE);
    }


    /**
     * Hides all six buttons; the title is left as it is.
     */
    public void noButtons() {
        noBackButton();
        noInnerRightButton();
        noExitButton();
        noLeftDownButton();
        noMenuButton();
        noOuterRightButton();
    }


    /////////////////////////////////////////////////////////////////////////


    private void getXmlProperties(AttributeSet attrs) {
        assert getContext() != null;
        // Attribute indices follow R.styleable.NavBar: 0 text color, 1 title, 2 left-side
        // drawable, 3 button image drawable, 4 background color.
        TypedArray ta = getContext().obtainStyledAttributes(attrs, R.styleable.NavBar);

        if (ta != null) {
            xmlTitle = ta.getString(1);
            if (xmlTitle != null) {
                // In a layout editor preview, or when no translator is installed, the raw
                // attribute string is shown as the title.
                if (!isInEditMode() && translator != null) {
                    xmlTitle = translator.translate(xmlTitle);
                }
            }

            textColor = (ta.getColor(0, NO_COLOR));
            color = (ta.getColor(4, NO_COLOR));
            // pressedColor is derived only here. With color 0 the field keeps its default, and
            // getButtonBackground falls back to the static pair.
            if (color != NO_COLOR) {
                pressedColor = computeDarkerColor(color);
            }

            // All the left side drawables currently share the same attribute
            centerDrawable = ta.getDrawable(2);
            if (centerDrawable == null) centerDrawable = defaultCenterDrawable;
            leftDownDrawable = ta.getDrawable(2);
            if (leftDownDrawable == null) leftDownDrawable = defaultleftdownDrawable;
            rightDownDrawable = ta.getDrawable(2);
            if (rightDownDrawable == null) rightDownDrawable = defaultrightdownDrawable;
            backDrawable = ta.getDrawable(2);
            if (backDrawable == null) backDrawable = defaultBackDrawable;
            // Exit, concierge and menu drawables share the buttons image attribute
            exitDrawable = ta.getDrawable(3);
            if (exitDrawable == null) exitDrawable = defaultexitDrawable;
            conciergeDrawable = ta.getDrawable(3);
            if (conciergeDrawable == null) conciergeDrawable = defaultConciergeDrawable;
            menuDrawable = ta.getDrawable(3);
            if (menuDrawable == null) menuDrawable = defaultMenuDrawable;

            // Recycling hands the TypedArray back for reuse, so it must not be read after this
            // line.
            ta.recycle();
        }
    }


    private void viewSetup(Context context) {
        // Inflation comes after attribute parsing, which is why values such as textColor and
        // xmlTitle are applied here rather than where they are read.
        inflate(getContext(), R.layout.nav_bar_new, this);

        titleView = (TextView) findViewById(R.id.nav_title);
        if (textColor != NO_COLOR) titleView.setTextColor(textColor);
        if (xmlTitle != null) {
            setTitle(xmlTitle);
        }

        backBt = (ImageButton) findViewById(R.id.back_bt);
        innerRightButton = (ImageButton) findViewById(R.id.concierge_bt);
        exitBt = (ImageButton) findViewById(R.id.exit_bt);
        menuBt = (ImageButton) findViewById(R.id.menu_bt);

        leftDownBt = (ImageButton) findViewById(R.id.leftdown_bt);
        outerRightButton = (ImageButton) findViewById(R.id.rightdown_bt);

        backBt.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        innerRightButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        exitBt.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        menuBt.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        leftDownBt.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        outerRightButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);


        if (backDrawable != null) {
            setBackButtonDrawable(backDrawable);
        }

        // Both drawables target the back button, and centerDrawable is applied second, so it wins
        // whenever it is non-null. For example, with no attribute 2 a default center drawable
        // replaces the default back drawable. With attribute 2 set, both fields hold drawables
        // from that same attribute.
        if (centerDrawable != null) {
            setBackButtonDrawable(centerDrawable);
        }

        // conciergeDrawable goes to innerRightButton, the view with id concierge_bt.
        if (conciergeDrawable != null) {
            setConciergeButtonDrawable(conciergeDrawable);
        }
        /////////////////

        // Menu
        if (menuDrawable != null) {
            setMenuButtonDrawable(menuDrawable);
        }
        /////////////////


        if (exitDrawable != null) {
            setExitButtonDrawable(exitDrawable);
        }

        if (leftDownDrawable != null) {
            setLeftDownButtonDrawable(leftDownDrawable);
        }


        if (rightDownDrawable != null) {
            setOuterRightButtonDrawable(rightDownDrawable);
        }

        // Listeners are not installed in layout previews. At runtime the constructor's context is
        // cast to Activity, so back and exit finish the hosting screen unless the click-listener
        // setters replace them.
        if (!isInEditMode()) backBt.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                ((Activity) context).finish();
            }
        });
        if (!isInEditMode()) exitBt.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                ((Activity) context).finish();
            }
        });


        // Picks up the shared default typeface only at construction; setTypeface changes a single
        // bar afterwards.
        if (typeface != null) titleView.setTypeface(typeface);


        Log.d("NAVBAR", "View setup done");
    }

    private void setTitleDrawable(Drawable titleDrawables) {
        this.titleDrawable = titleDrawables;
        titleView.setBackground(titleDrawable);
    }

    public void setLeftDownButtonDrawable(Drawable leftDownDrawable) {
        leftDownBt.setImageDrawable(leftDownDrawable);
    }

    public void setOuterRightButtonDrawable(Drawable rightDownDrawable) {
        outerRightButton.setImageDrawable(rightDownDrawable);
    }

    public void setBackButtonDrawable(Drawable backDrawable) {
        backBt.setImageDrawable(backDrawable);
    }


    public void setExitButtonDrawable(Drawable exitDrawable) {
        exitBt.setImageDrawable(exitDrawable);
    }

    /**
     * Targets the same button as setInnerRightButtonDrawable.
     */
    public void setConciergeButtonDrawable(Drawable Drawable) {
        innerRightButton.setImageDrawable(Drawable);
    }

    public void setMenuButtonDrawable(Drawable menuDrawable) {
        menuBt.setImageDrawable(menuDrawable);
    }


    /////////////////////// STATIC ////////////////////////////////////////////////////

    public static void setTranslator(Translator translator) {
        // Takes effect only for bars inflated afterwards, since the translator is read only in
        // getXmlProperties.
        NavBar2.translator = translator;
    }

    public static Typeface getDefaultTypeface() {
        return typeface;
    }

    public static void setDefaultTypeface(Typeface typeface) {
        NavBar2.typeface = typeface;
    }

    public void setTypeface(Typeface typeface) {
        titleView.setTypeface(typeface);
    }


    /////////////////////// NAV //////////////////////////////////////////////////////

    public NavBar2 setTextColor(@ColorInt int color) {
        // Stores the color as well as applying it, so getTextColor reports it afterwards.
        textColor = (color);
        titleView.setTextColor(textColor);
        return this;
    }


    ////////////////////// GETTERSS /////////////////////////////////////////


    public EditText getSearchView() {
        return searchNav;
    }


    /**
     * Returns the drawable chosen for the exit button at construction, not the button view; later
     * calls to setExitButtonDrawable do not change it.
     */
    public Drawable getExitView() {
        return exitDrawable;
    }

    private static int computeDarkerColor(@ColorInt int color) {
        return ResourceUtils.computeDarkerColor(color, DARKNESS);
    }


    public int getColor() {
        return color;
    }


    public int getColorInUse() {
        // Unlike getColorForStatusBar, this never inspects the title background, so it returns
        // NO_COLOR when neither the instance nor the default has a color.
        return color != NO_COLOR ? color : defaultNormalColor;
    }


    public int getTextColor() {
        return textColor;
    }


    public void setBackgroundOnView(View view) {
        // Each call obtains its background through getButtonBackground, so the current instance or
        // default colors are used at that moment.
        view.setBackground(getButtonBackground());
    }

    public StateListDrawable getButtonBackground() {
        // Normal and pressed colors are chosen as a pair: the instance pair when the XML color is
        // set, otherwise both defaults. An instance color is therefore never mixed with the
        // default pressed color. The defaults are read at call time, so changing them affects
        // later calls on existing bars.
        final int normalColor = color != NO_COLOR ? color : defaultNormalColor;
        final int pressedColor = color != NO_COLOR ? this.pressedColor : defaultPressedColor;
        return new MSDrawable().normalColor(normalColor).pressedColor(pressedColor).build();
    }

    public void setBackButton() {
        backBt.setVisibility(View.VISIBLE);
        // Replaces any listener set earlier with setBackButtonClickListener, so call that setter
        // after this one when a custom action is wanted.
        backBt.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                ((Activity) getContext()).finish();
            }
        });
    }

    public void setMenuButton() {
        menuBt.setVisibility(VISIBLE);
    }

    public NavBar2 setTitle(CharSequence title) {
        // A null title clears the text rather than showing "null".
        if (titleView != null) {
            titleView.setText(title == null ? "" : title);
        }
        return this;
    }


    public NavBar2 setBackButtonClickListener(OnClickListener clickListener) {
        backBt.setOnClickListener(clickListener);
        return this;
    }

    public NavBar2 setExitButtonClickListener(OnClickListener clickListener) {
        exitBt.setOnClickListener(clickListener);
        return this;
    }

    public NavBar2 setMenuButtonClickListener(OnClickListener clickslisterner) {
        menuBt.setOnClickListener(clickslisterner);
        return this;
    }

    /**
     * Targets the same button as setInnerRightButtonClickListener.
     */
    public NavBar2 setConciergeButtonClickListener(OnClickListener clickslisterner) {
        innerRightButton.setOnClickListener(clickslisterner);
        return this;
    }

    public NavBar2 setLeftDownButtonClickListener(OnClickListener clickslisterner) {
        leftDownBt.setOnClickListener(clickslisterner);
        return this;
    }

    public NavBar2 setOuterRightButtonClickListener(OnClickListener clickslisterner) {
        outerRightButton.setOnClickListener(clickslisterner);
        return this;
    }

    public ImageButton getOuterRightButton() {
        return outerRightButton;
    }

    //DEFAULTS
    public static Drawable getDefaultCenterDrawable() {
        return defaultCenterDrawable;
    }

    public static Drawable getDefaultBackDrawable() {
        return defaultBackDrawable;
    }

    public static Drawable getDefaultConciergeDrawable() {
        return defaultConciergeDrawable;
    }

    public static Drawable getDefaultExitDrawable() {
        return defaultexitDrawable;
    }

    public static Drawable getDefaultLeftDownDrawable() {
        return defaultleftdownDrawable;
    }


    public static Drawable getDefaultRightDownDrawable() {
        return defaultrightdownDrawable;
    }


    public static void setDefaultCentralDrawable(Drawable defaultCentralDrawable) {
        NavBar2.defaultCenterDrawable = defaultCentralDrawable;
    }


    public static void setDefaultLeftDownDrawable(Drawable defaultLeftDownDrawable) {
        NavBar2.defaultleftdownDrawable = defaultLeftDownDrawable;
    }

    public static void setDefaultRightDownDrawable(Drawable defaultrightdownDrawable) {
        NavBar2.defaultrightdownDrawable = defaultrightdownDrawable;
    }

    public static void setDefaultBackDrawable(Drawable defaultBackDrawable) {
        NavBar2.defaultBackDrawable = defaultBackDrawable;
    }

    public static void setDefaultConciergeDrawable(Drawable defaultConciergeDrawableDrawable) {
        NavBar2.defaultConciergeDrawable = defaultConciergeDrawableDrawable;
    }

    public static void setDefaultExitDrawable(Drawable exitDrawable) {
        defaultexitDrawable = exitDrawable;
    }

    public static void setDefaultMenuDrawable(Drawable menuDrawable) {
        NavBar2.defaultMenuDrawable = menuDrawable;
    }


    public static int getDefaultNormalColor() {
        return defaultNormalColor;
    }

    public static void setDefaultColor(int defaultNormalColor) {
        // Derives the pressed color using DARKNESS; call setDefaultColors directly to choose the
        // pressed color yourself.
        setDefaultColors(defaultNormalColor, computeDarkerColor(defaultNormalColor));
    }

    public static void setDefaultColors(int defaultNormalColor, int defaultPressedColor) {
        NavBar2.defaultNormalColor = defaultNormalColor;
        NavBar2.defaultPressedColor = defaultPressedColor;
    }

    public static void setDefaultTextColor(int defaultTextColor) {
        NavBar2.defaultTextColor = defaultTextColor;
    }


    public NavBar2 setInnerRightButtonClickListener(OnClickListener click) {
        innerRightButton.setOnClickListener(click);
        return this;
    }

    public void setInnerRightButtonDrawable(Drawable Drawable) {
        innerRightButton.setImageDrawable(Drawable);
    }


    public ImageButton getInnerRightButton() {
        return innerRightButton;
    }


    public ImageView getBackButton() {
        return backBt;
    }

}
