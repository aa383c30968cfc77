/*
 * Holds one app menu screen as read through Gson field names, with its views, name and header
 * localization keys, and a screen type derived from its code. The type is resolved lazily, once,
 * and cached. equals and hashCode use the same scalar fields, including that derived type, but not
 * the view list. Static factories build simple screens locally from a name and one or more views.
 */
package pt.beware.wdaa.screens;

import android.support.annotation.Nullable;

import com.renleren.common.utils.CFListUtils;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;

import pt.beware.common.Localization;

/**
 * Description of the current app menu structure
 */
@SuppressWarnings("WeakerAccess")
public class AppScreen implements Serializable {
    private int id;

    @Nullable
    private String code;
    /**
     * The JSON key is "name", but the value is a localization key that getName and isTranslated
     * look up, not display text.
     */
    @Nullable @SerializedName("name")
    private String nameCode;
    private String timeChange;
    private int displayOrder;

    @Nullable
    String icon;
    @Nullable
    String headerText;

    private boolean isSystemScreen;

    @Nullable
    private String image;

    /**
     * Left null by the plain constructor; both getView lookups iterate it, so it must be set
     * first.
     */
    private ArrayList<AppView> views;

    // Lazily holds the resolved ScreenType; holds itself when the code has no matching type
    @SerializedName(value = "_a")
    private final AtomicReference<Object> type = new AtomicReference<>();

    public int getId() {
        return id;
    }

    @Nullable
    public String getCode() {
        return code;
    }

    @Nullable
    public String getIcon() {
        return icon;
    }

    @Nullable
    public String getImage() {
        return image;
    }

    public ArrayList<AppView> getViews() {
        return views;
    }

    /**
     * @return {@link ScreenType} matching the screen code
     */
    public ScreenType getType() {
        // Double-checked locking: the unlocked read serves the cached case, and the second read
        // inside the lock stops two threads from both resolving the code.
        Object value = type.get();
        if (value == null) {
            synchronized (type) {
                value = type.get();
                if (value == null) {
                    ScreenType actualValue = ScreenType.fromCode(getCode());
                    // Storing a non-null marker for an unmatched code caches the null answer too.
                    // Example: an unknown code makes fromCode return null once, and later calls
                    // skip fromCode and return null directly.
                    value = actualValue == null ? type : actualValue;
                    type.set(value);
                }
            }
        }
        // Maps the marker back to null for callers.
        return (ScreenType) (value == type ? null : value);
    }

    @Nullable
    public AppView getView(final int id) {
        AppView v = null;
        // Linear scan that returns the first view with this id, or null when none matches.
        for (AppView appView : getViews()) {
            if (appView.getId()==id) {v=appView; break;}
        }
        return v;
    }

    @Nullable
    public AppView getView(ViewType type) {
        AppView v = null;
        // Same scan by ViewType, compared by reference, returning the first match or null.
        for (AppView appView : getViews()) {
            if (appView.getType()==type) {v=appView; break;}
        }
        return v;
    }

    public String getName() {
        return Localization.tf(nameCode);
    }

    /**
     * True only when tOrNull finds a translation for the name key.
     */
    public boolean isTranslated() {
        return Localization.tOrNull(nameCode) != null;
    }

    /**
     * Returns null when headerText has no translation.
     */
    public String getHeader() {
        return Localization.tOrNull(headerText);
    }

    /**
     * Subclasses can override this to refuse equality with plain AppScreen objects. equals asks
     * the other side, so the relation stays symmetric.
     */
    protected boolean canEqual(Object other) {
        return other instanceof AppScreen;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof AppScreen)) return false;
        AppScreen other = (AppScreen) o;
        if (!other.canEqual(this)) return false;
        if (getId() != other.getId()) return false;
        String thisIcon = getIcon();
        String otherIcon = other.getIcon();
        if (thisIcon == null ? otherIcon != null : !thisIcon.equals(otherIcon)) return false;
        String thisImage = getImage();
        String otherImage = other.getImage();
        if (thisImage == null ? otherImage != null : !thisImage.equals(otherImage)) return false;
        // Comparing the derived type resolves and caches it on both objects.
        ScreenType thisType = getType();
        ScreenType otherType = other.getType();
        if (thisType == null ? otherType != null : !thisType.equals(otherType)) return false;
        if (displayOrder != other.displayOrder) return false;
        if (isSystemScreen != other.isSystemScreen) return false;
        if (timeChange == null ? other.timeChange != null : !timeChange.equals(other.timeChange)) return false;
        if (nameCode == null ? other.nameCode != null : !nameCode.equals(other.nameCode)) return false;
        if (headerText == null ? other.headerText != null : !headerText.equals(other.headerText)) return false;
        String thisCode = getCode();
        String otherCode = other.getCode();
        return thisCode == null ? otherCode == null : thisCode.equals(otherCode);
    }

    @Override
    public int hashCode() {
        // Folds in the same fields as equals, so equal screens hash equally. A null field adds 43,
        // and the flag adds 79 or 97.
        final int prime = 59;
        int result = 1;
        result = result * prime + getId();
        String icon = getIcon();
        result = result * prime + (icon == null ? 43 : icon.hashCode());
        String image = getImage();
        result = result * prime + (image == null ? 43 : image.hashCode());
        ScreenType screenType = getType();
        result = result * prime + (screenType == null ? 43 : screenType.hashCode());
        result = result * prime + displayOrder;
        result = result * prime + (isSystemScreen ? 79 : 97);
        result = result * prime + (timeChange == null ? 43 : timeChange.hashCode());
        result = result * prime + (nameCode == null ? 43 : nameCode.hashCode());
        result = result * prime + (headerText == null ? 43 : headerText.hashCode());
        String code = getCode();
        result = result * prime + (code == null ? 43 : code.hashCode());
        return result;
    }

    @Override
    public String toString() {
        return "AppScreen(" + getId() + ", " + getType() + ")";
    }

    /**
     * Builds a one-view screen with id 0 and no code; title is stored as the name key.
     */
    public static AppScreen makeScreen(String title, ViewType type) {
        AppScreen appScreen = new AppScreen();
        appScreen.nameCode = title;
        appScreen.views = CFListUtils.list(AppView.makeView(type));
        return appScreen;
    }

    /**
     * Same as above, but takes any number of ready-made views.
     */
    public static AppScreen makeScreen(String name, AppView... views) {
        AppScreen screen = new AppScreen();
        screen.nameCode = name;
        screen.views = CFListUtils.list(views);
        return screen;
    }

    /**
     * Takes the name key from the view itself.
     */
    public static AppScreen makeScreen(AppView view) {
        AppScreen screen = new AppScreen();
        screen.nameCode = view.getNameCode();
        screen.views = CFListUtils.list(view);
        return screen;
    }

}
