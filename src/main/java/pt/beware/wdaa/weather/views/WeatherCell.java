/*
 * A vertical LinearLayout that shows one weather entry: an icon, either one temperature or a
 * min/max pair, and a subtitle. Every constructor calls init, which inflates getLayout() into the
 * cell and finds the child views. The chainable setters then fill those views using the color from
 * the last setColor call.
 */
package pt.beware.wdaa.weather.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.ColorInt;
import android.support.annotation.DrawableRes;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import pt.beware.wdaa.R;

import static com.renleren.common.utils.ImageUtils.dp2px;
import static com.renleren.common.utils.ImageUtils.tint;

public class WeatherCell extends LinearLayout{

    ImageView icon;
    private TextView current;
    /**
     * min, max and maxmin may be missing from the inflated layout, and each use checks for that;
     * current and subtitle are assumed present.
     */
    private @Nullable
    TextView min;
    private @Nullable
    TextView max;
    private @Nullable ViewGroup maxmin;
    private TextView subtitle;

    /**
     * Black until setColor is called; it tints text and any icon set afterwards.
     */
    private int color = Color.BLACK;

    public WeatherCell(Context context) {
        super(context);
        init();
    }

    public WeatherCell(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public WeatherCell(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public WeatherCell(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    void init() {
        setOrientation(VERTICAL);
        LayoutInflater.from(getContext())
                      .inflate(getLayout(), this, true);
        setPadding(dp2px(5), 0, dp2px(5), 0);

        icon = (ImageView) findViewById(R.id.icon);
        current = (TextView) findViewById(R.id.current);
        max = (TextView) findViewById(R.id.max);
        min = (TextView) findViewById(R.id.min);
        maxmin = (ViewGroup) findViewById(R.id.maxminwrapper);
        subtitle = (TextView) findViewById(R.id.subtitle);
    }

    /**
     * Subclasses can override this to inflate a different layout; it is called from the
     * constructor through init.
     */
    protected int getLayout() {
        return R.layout.weather;
    }

    public WeatherCell icon(@DrawableRes int res) {
        // 0 clears the image. The tint uses the color at the time of this call, so a later
        // setColor does not recolor an icon already shown.
        Drawable drawable = res == 0 ? null : tint(getResources(), res, color);
        icon.setImageDrawable(drawable);
        return this;
    }

    public WeatherCell current(String temp) {
        // current and minMax toggle visibility so that only one temperature form is shown at a
        // time.
        current.setVisibility(VISIBLE);
        if (maxmin != null) maxmin.setVisibility(GONE);
        current.setText(temp);
        return this;
    }

    public WeatherCell minMax(String min, String max) {
        current.setVisibility(GONE);
        if (maxmin != null) maxmin.setVisibility(VISIBLE);
        if (this.max != null) this.max.setText(max);
        if (this.min != null) this.min.setText(min);
        return this;
    }

    public WeatherCell subtitle(@Nullable String subtitle) {
        this.subtitle.setText(subtitle);
        return this;
    }

    /**
     * Colors only the text views; the icon picks up the new color on its next icon() call.
     */
    public void setColor(@ColorInt int color) {
        this.color = color;
        current.setTextColor(color);
        subtitle.setTextColor(color);
        if (max != null) max.setTextColor(color);
        if (min != null) min.setTextColor(color);
    }
}
