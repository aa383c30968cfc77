/*
 * Static UI and language setup helpers. The logo helper fills an ImageView with the entity logo
 * and sizes its height to the full screen width once the bitmap loads. It keeps that height in a
 * static field, so later logo views start at the same size, and a triple tap on the logo opens the
 * PIN dialog. The language helpers pick an app language from the entity's or the configuration's
 * list and change the language only when the pick differs from the current locale.
 */
package pt.beware.wdaa;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renleren.common.utils.CodeUtils;
import com.renleren.common.utils.LocalizationUtils;
import com.renleren.common.utils.Log;
import com.renleren.common.utils.TripleTapTouchListener;
import com.renleren.common.utils.TypeFaceManager;
import com.renleren.common.utils.UIL;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

import pt.beware.common.Localization;
import pt.beware.wdaa.common.EntityTheme;
import pt.beware.wdaa.services.Configuration;
import pt.beware.wdaa.services.Entity;

public final class SetupHelpers {
    private SetupHelpers() { }


    public static final String NO_BACK = "NO_BACK";
    private static final String TAG = CodeUtils.getTag(SetupHelpers.class);

    /**
     * Starts at 0, so a logo view set up before any image has loaded gets zero height until the
     * listener resizes it.
     */
    static int sLastLogoHeight = 0;

    private static SimpleImageLoadingListener sLogoLoadingListener = new SimpleImageLoadingListener(){

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

            // The image's height-to-width ratio is scaled to the full screen width; a 400x100 logo
            // on a 1080-pixel-wide screen gives ceil(1080 * 0.25) = 270 pixels.
            float fHeight = (1f * loadedImage.getHeight() / (loadedImage.getWidth()));
            int width = view.getResources().getDisplayMetrics().widthPixels;
            sLastLogoHeight = (int) Math.ceil(width * fHeight);

            // The view is laid out again and faded in only when its height actually changes, so
            // reloading into a view that already has that size does neither.
            if (view.getLayoutParams().height != sLastLogoHeight) {
                view.getLayoutParams().height = sLastLogoHeight;
                view.requestLayout();
                FadeInBitmapDisplayer.animate(view, 200);
            }
        }
    };

    public static int getLastLogoHeight() {
        return sLastLogoHeight;
    }

    public static ImageView getLogoView(Activity activity) {
        //noinspection UnnecessaryLocalVariable
        ImageView imageView = setupLogoView(new ImageView(activity));
        return imageView;
    }

    public static ImageView setupLogoView(final ImageView logoView) {

        logoView.setBackgroundColor(Color.WHITE);
        ViewGroup.LayoutParams lp = logoView.getLayoutParams();

        // A view already holding layout params keeps their type and only takes the last known
        // height; a view without them gets AbsListView params at full width.
        if (lp != null) {
            lp.height = sLastLogoHeight;
        } else {
            logoView.setLayoutParams(new AbsListView.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, sLastLogoHeight));
        }
        logoView.setScaleType(ImageView.ScaleType.FIT_CENTER);

        // The single shared listener resizes whichever view finished loading and updates
        // sLastLogoHeight for every later setup call.
        UIL.load(UIL.getUri(Entity.getEntity().getLogoBC()), logoView, sLogoLoadingListener);

        TripleTapTouchListener.set(logoView, new TripleTapTouchListener.OnTripleTapListener() {
            @Override
            public boolean onTripleTapEvent(MotionEvent event) {
                Pin.showPinDialog(logoView.getContext());
                return true;

            }
        });
        return logoView;
    }


    public static void setTextViewStyle(TextView v) {
        v.setTextSize(15);
        TypeFaceManager.setTypeFace(sTypefaceMdpi, v);

    }


    /**
     * Public and mutable, so setTextViewStyle applies whatever typeface enum was last assigned
     * here.
     */
    public static Enum sTypefaceMdpi = EntityTheme.TYPEFACE_MEDIUM;



    public static void chooseBestLanguage() {
        // This variant reads the entity's language list; the two Config variants below read the
        // configuration's list instead.
        chooseBestLanguage(Entity.getEntity().getLangs());
    }

    public static void chooseBestLanguageConfig() {
        chooseBestLanguage(Configuration.getConfiguration().getLangs());
    }

    public static boolean chooseSystemLanguageConfig() {
        return chooseSystemLanguage(Configuration.getConfiguration().getLangs());
    }

    /**
     * An empty list only logs and toasts, with no change. A single language is applied without
     * comparing it to the current locale. With several, the caller's list is sorted in place, and
     * getBest receives, in this order, the current locale, the system locale, English and the
     * first sorted language's locale.
     */
    private static void chooseBestLanguage(ArrayList<LocalizationUtils.Lang> langs) {

        Locale currentLocale = Localization.getCurrentLocale();

        if (langs.isEmpty()) {
            Log.e(TAG, "Entity doesn't have any languages!");
            CodeUtils.toast("Error: No Languages!");

        } else if (langs.size() == 1) {

            Localization.setCorrectLanguage(langs.get(0).getCode());

        } else {

            // into natural order.
            Collections.sort(langs, LocalizationUtils.Lang.CODE_COMPARATOR);

            LocalizationUtils.Lang bestLocale = LocalizationUtils.Lang.getBest(langs, currentLocale, LocalizationUtils.getSystemLocale(), Locale.ENGLISH, langs.get(0).getLocale());
            assert bestLocale != null;

            // If the current locale is null OR if it is different from the best locale
            if (currentLocale == null || !bestLocale.getCode().equals(currentLocale.toString())) {
                Localization.setCorrectLanguage(bestLocale.getCode());
            }
        }
    }

    /**
     * Chooses the system language for this app
     * @param langs Languages available
     * @return true if a matching language was found
     */
    private static boolean chooseSystemLanguage(ArrayList<LocalizationUtils.Lang> langs) {
        // Unlike chooseBestLanguage, no English or first-entry fallback is passed and a single
        // language gets no special case, so getBest may find nothing. The language is then left as
        // it is, and the list is still sorted in place.
        Locale currentLocale = Localization.getCurrentLocale();

        boolean answer = false;
        if (langs.isEmpty()) {
            Log.e(TAG, "Entity doesn't have any languages!");
            CodeUtils.toast("Error: No Languages!");

        } else {
            Collections.sort(langs, LocalizationUtils.Lang.CODE_COMPARATOR);
            LocalizationUtils.Lang bestLocale = LocalizationUtils.Lang.getBest(langs, currentLocale, LocalizationUtils.getSystemLocale());

            if (bestLocale != null) {
                // If the current locale is null OR if it is different from the best locale
                if (currentLocale == null || !bestLocale.getCode().equals(currentLocale.toString())) {
                    Localization.setCorrectLanguage(bestLocale.getCode());
                }
                answer = true;
            }

        }
        return answer;
    }

}
