/*
 * Shows a dismissible message banner inside a container view the caller already has in its layout.
 * The private constructor binds the container's text1 TextView, colours the text and tints its
 * background from the app theme, and installs a click handler on the container. showPopupMessage
 * chains setMessage, setListener and show. show fades the container in, and a click on it runs the
 * listener and then fades it out through hide. The container's visibility is the only state read
 * back, by isVisible.
 */
package pt.beware.wdaa.concierge;

import android.graphics.Color;
import android.text.util.Linkify;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.renleren.common.utils.ImageUtils;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.nineoldandroids.animation.Animator;

import junit.framework.Assert;

import org.apache.commons.lang3.StringUtils;

import pt.beware.wdaa.BaseApp;
import pt.beware.wdaa.R;
import pt.beware.wdaa.common.Colorizer;
import pt.beware.wdaa.common.EntityTheme;
import pt.beware.wdaa.common.SimpleAnimatorListener;

public class ConciergePopup {

    private final TextView textView;
    private View.OnClickListener listener;
    private View clariceContainer;

    public static void showPopupMessage(View clariceContainer, String message, final View.OnClickListener listener) {
        new ConciergePopup(clariceContainer)
                .setMessage(message)
                .setListener(listener)
                .show();
    }

    private ConciergePopup(final View clariceContainer) {
        // A null container fails the assertion here, before any view lookup.
        Assert.assertNotNull(clariceContainer);
        final int backgroundColor = BaseApp.theme().getNavBarBackgroundColor();
        final int textColor = EntityTheme.colorB2BorB2C(Colorizer.ColorTypes.MAIN_COLOR, Color.WHITE);

        this.clariceContainer = clariceContainer;
        // The container must hold a TextView with id text1, or the lookup or the cast fails.
        textView = (TextView) clariceContainer.findViewById(R.id.text1);
        textView.setTextColor(textColor);
        ImageUtils.tint(textView.getBackground(), backgroundColor);

        clariceContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // The listener field is read at click time, so a listener set after construction
                // still takes effect; null means the click only hides.
                if (listener != null) listener.onClick(clariceContainer);
                hide();
            }
        });
    }

    public ConciergePopup setMessage(final String message) {
        // A blank message is only logged and is still set, so the banner can show empty.
        if (StringUtils.isBlank(message)) {
            Log.w("ConciergePopup", "Message is empty!");
        }
        textView.setText(message);
        // Linkify.ALL makes web addresses, emails, phone numbers and map addresses in the text
        // clickable.
        Linkify.addLinks(textView, Linkify.ALL);
        return this;
    }

    public ConciergePopup setListener(final View.OnClickListener listener) {
        this.listener = listener;
        return this;
    }

    public void show() {
        YoYo.with(Techniques.FadeIn).duration(350).withListener(new SimpleAnimatorListener() {
            @Override public void onAnimationStart(final Animator animation) {
                // Visibility is set when the fade starts, so the fade-in can be seen on a
                // container that was GONE.
                clariceContainer.setVisibility(View.VISIBLE);
            }
        }).playOn(clariceContainer);
    }

    public void hide() {
        YoYo.with(Techniques.FadeOut).duration(300).withListener(new SimpleAnimatorListener() {
            @Override public void onAnimationEnd(final Animator animation) {
                // GONE is set only after the fade ends, so isVisible stays true while the fade-out
                // runs.
                clariceContainer.setVisibility(View.GONE);
            }
        }).playOn(clariceContainer);
    }

    public boolean isVisible() {
        return clariceContainer.getVisibility() == View.VISIBLE;
    }
}
