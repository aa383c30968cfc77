package pt.beware.wdaa.weather.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import pt.beware.wdaa.R;

/**
 * The cell for today's weather: the same parts as a forecast cell, with the current temperature
 * shown large. Its subtitle carries the place name.
 */
public class TodayWeatherCell extends WeatherCell {

    /**
     * Size of the current temperature, in sp.
     */
    private static final float CURRENT_TEXT_SIZE = 48;

    public TodayWeatherCell(Context context) {
        super(context);
    }

    public TodayWeatherCell(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TodayWeatherCell(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public TodayWeatherCell(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    void init() {
        super.init();
        TextView current = (TextView) findViewById(R.id.current);
        current.setTextSize(TypedValue.COMPLEX_UNIT_SP, CURRENT_TEXT_SIZE);
    }
}
