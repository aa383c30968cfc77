/*
 * A compact, centred, rounded "Book" label. Each constructor applies the same styling. In the
 * layout editor it uses a fixed white background and black text, since the app theme and
 * localization are not used there. At runtime it uses the localized label, falling back to "Book",
 * and the theme's colours.
 */
package pt.beware.wdaa.places;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

import com.renleren.common.shapes.ShapeUtils;
import com.renleren.common.utils.ImageUtils;
import com.renleren.common.utils.TypeFaceManager;
import com.renleren.common.utils.ViewUtils;

import org.apache.commons.lang3.StringUtils;

import pt.beware.common.Localization;
import pt.beware.wdaa.BaseApp;
import pt.beware.wdaa.common.EntityTheme;

public class BookIcon extends TextView {

    public BookIcon(Context context) {
        super(context);
        init();
    }

    public BookIcon(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BookIcon(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public BookIcon(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        setGravity(Gravity.CENTER);
        ViewUtils.setPadding(this, ImageUtils.dp2px(5), 0);
        TypeFaceManager.setTypeFace(EntityTheme.TYPEFACE_MEDIUM, this);
        setTextSize(12);
        if (isInEditMode()) {
            setText(StringUtils.capitalize("Book"));
            // The corner radius is 3 dp in both branches; only the colours differ.
            setBackground(ShapeUtils.makeRoundRectDrawable(ImageUtils.dp2px(3), Color.WHITE));
            setTextColor(Color.BLACK);
        } else {
            setText(Localization.tf("Label_wdaa_request_book", "Book"));
            setTextColor(BaseApp.theme().colorOverColorOverImage());
            setBackground(ShapeUtils.makeRoundRectDrawable(ImageUtils.dp2px(3), BaseApp.theme().colorOverImage()));
        }
    }
}
