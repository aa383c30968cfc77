/*
 * Styles a text view as a centred "Top" badge: a 15 dp square icon on the left, theme text colour,
 * medium typeface at 14 sp, and a localized, capitalized label. Every constructor calls the same
 * init, so the badge looks the same however it is created, including from XML.
 */
package pt.beware.wdaa.places;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

import com.renleren.common.utils.Image;
import com.renleren.common.utils.ImageUtils;
import com.renleren.common.utils.TypeFaceManager;

import org.apache.commons.lang3.StringUtils;

import pt.beware.common.Localization;
import pt.beware.wdaa.BaseApp;
import pt.beware.wdaa.R;
import pt.beware.wdaa.common.EntityTheme;

public class TopIcon extends TextView {
    public TopIcon(Context context) {
        super(context);
        init();
    }

    public TopIcon(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TopIcon(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    @TargetApi(21)
    public TopIcon(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        setGravity(Gravity.CENTER);

        Image.icon(getResources(), R.drawable.cat_genericos).square(ImageUtils.dp2px(15)).placeOn(this, Image.PlacementCompound.LEFT);

        setTextColor(isInEditMode() ? Color.WHITE : BaseApp.theme().colorOverImage());
        TypeFaceManager.setTypeFace(EntityTheme.TYPEFACE_MEDIUM, this);
        setTextSize(14);
        // The layout editor cannot reach localization or the theme, so it shows a fixed label with
        // white text and skips the icon padding.
        if(isInEditMode()) {
              setText(StringUtils.capitalize("Top"));
        } else {
            // The label comes from the localization key, with "Top" passed as the second argument,
            // and its first letter is then capitalized.
            setText(StringUtils.capitalize(Localization.tf("Label_wdaa_contents_top", "Top")));
            setCompoundDrawablePadding(ImageUtils.dp2px(5));
        }
    }
}
