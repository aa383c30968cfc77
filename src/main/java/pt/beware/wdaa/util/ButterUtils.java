package pt.beware.wdaa.util;

import android.support.annotation.NonNull;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

/**
 * Setters and actions for ButterKnife.apply over groups of views.
 */
public final class ButterUtils {

    /**
     * Sets the text color (a color int).
     */
    public static final ButterKnife.Setter<TextView, Integer> TEXT_COLOR = new ButterKnife.Setter<TextView, Integer>() {
        @Override public void set(@NonNull TextView view, Integer value, int index) {
            view.setTextColor(value);
        }
    };

    /**
     * Sets the text size, in sp.
     */
    public static final ButterKnife.Setter<TextView, Integer> TEXT_SIZE = new ButterKnife.Setter<TextView, Integer>() {
        @Override public void set(@NonNull TextView view, Integer value, int index) {
            view.setTextSize(TypedValue.COMPLEX_UNIT_SP, value);
        }
    };

    /**
     * Hides the view, taking no room.
     */
    public static final ButterKnife.Action<View> GONE = new ButterKnife.Action<View>() {
        @Override public void apply(@NonNull View view, int index) {
            view.setVisibility(View.GONE);
        }
    };

    private ButterUtils() { }
}
