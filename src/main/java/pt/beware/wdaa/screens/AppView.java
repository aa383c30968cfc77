/*
 * A Gson-mapped, Serializable description of one view on an app screen, with localized text
 * getters and lazy loading of its content list. getType turns viewContentTypeCode into a ViewType
 * once and caches the outcome, including an unresolved code. Contents are fetched through
 * API.getContents in the current language, and contentsLang records which language the cached list
 * belongs to. hasLoadedContents drops that list once the language changes. contentObservable wraps
 * getContents in a BehaviorSubject that starts in the loading state, so a subscriber sees loading
 * first and the result afterwards.
 */
package pt.beware.wdaa.screens;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import bolts.Continuation;
import bolts.Task;

import com.renleren.common.utils.CodeUtils;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.collections4.ListUtils;

import pt.beware.common.Localization;
import pt.beware.wdaa.services.API;
import pt.beware.wdaa.util.Utils;

import rx.Observable;
import rx.subjects.BehaviorSubject;

public class AppView implements Serializable {

    // Lazily resolved ViewType; holds itself as a marker when the type resolved to null.
    @SerializedName("_a")
    private final AtomicReference<Object> type = new AtomicReference<>();
    @SerializedName("_links")
    private AppViewLink links;
    /**
     * Nullable; GenericActivity passes it unchanged to the request form fragment for FORM views.
     */
    @Nullable private Integer requestTypeId;
    private int id;
    private int screenId;

    @Nullable private String shortcutIcon;

    @SerializedName("name") private String nameCode;
    private String viewContentTypeCode;
    private int viewContentTypeId;
    @SerializedName("shortcutName") private String shortcutNameCode;
    private String timeChange;
    @Nullable private Integer displayOrder;
    @SerializedName("webViewURL")
    @Nullable private String webViewURLCode;

    /**
     * Boxed so a missing value stays null, which isExpanded() reads as expanded.
     */
    private Boolean isExpanded;

    private ArrayList<ViewContent> contents;
    /**
     * Language the contents list was requested in; loadContents sets it when a download starts,
     * not when it finishes.
     */
    private String contentsLang;
    /**
     * Transient, so after deserialization it is null and contentObservable builds a fresh one.
     */
    private transient Observable<ContentLoader> contentObservable;

    /**
     * Lets a subclass refuse equality with plain AppView instances; equals asks the other object
     * as well.
     */
    protected boolean canEqual(Object other) {
        return other instanceof AppView;
    }

    private static boolean equal(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof AppView)) return false;
        AppView other = (AppView) o;
        // Asking the other side keeps equals symmetric when one of the two is a subclass that
        // overrides canEqual.
        if (!other.canEqual(this)) return false;
        if (!equal(getLinks(), other.getLinks())) return false;
        if (!equal(getRequestTypeId(), other.getRequestTypeId())) return false;
        if (getId() != other.getId()) return false;
        if (getScreenId() != other.getScreenId()) return false;
        if (!equal(getShortcutIcon(), other.getShortcutIcon())) return false;
        // getType resolves and caches the type on both objects if needed, so comparing has that
        // side effect.
        if (!equal(getType(), other.getType())) return false;
        if (viewContentTypeId != other.viewContentTypeId) return false;
        if (!equal(shortcutNameCode, other.shortcutNameCode)) return false;
        if (!equal(timeChange, other.timeChange)) return false;
        if (!equal(displayOrder, other.displayOrder)) return false;
        if (!equal(getNameCode(), other.getNameCode())) return false;
        if (!equal(webViewURLCode, other.webViewURLCode)) return false;
        if (!equal(isExpanded, other.isExpanded)) return false;
        // The cached contents field is compared directly, so comparing never triggers network work.
        if (!equal(contents, other.contents)) return false;
        if (!equal(contentsLang, other.contentsLang)) return false;
        return equal(getViewContentTypeCode(), other.getViewContentTypeCode());
    }

    @Override
    public int hashCode() {
        AppViewLink $links = getLinks();
        // Each field is folded in as result * 59 plus its hash, with 43 used for null; the first
        // step starts from 1, so null links give 43 + 59 = 102.
        int result = ($links == null ? 43 : $links.hashCode()) + 59;
        Integer $requestTypeId = getRequestTypeId();
        result = result * 59 + ($requestTypeId == null ? 43 : $requestTypeId.hashCode());
        result = result * 59 + getId();
        result = result * 59 + getScreenId();
        String $shortcutIcon = getShortcutIcon();
        result = result * 59 + ($shortcutIcon == null ? 43 : $shortcutIcon.hashCode());
        // As in equals, this resolves and caches the type if it was not resolved yet.
        ViewType $type = getType();
        result = result * 59 + ($type == null ? 43 : $type.hashCode());
        result = result * 59 + viewContentTypeId;
        result = result * 59 + (shortcutNameCode == null ? 43 : shortcutNameCode.hashCode());
        result = result * 59 + (timeChange == null ? 43 : timeChange.hashCode());
        result = result * 59 + (displayOrder == null ? 43 : displayOrder.hashCode());
        String $nameCode = getNameCode();
        result = result * 59 + ($nameCode == null ? 43 : $nameCode.hashCode());
        result = result * 59 + (webViewURLCode == null ? 43 : webViewURLCode.hashCode());
        result = result * 59 + (isExpanded == null ? 43 : isExpanded.hashCode());
        // The transient contentObservable is left out of both equals and hashCode.
        ArrayList<ViewContent> $contents = contents;
        result = result * 59 + ($contents == null ? 43 : $contents.hashCode());
        result = result * 59 + (contentsLang == null ? 43 : contentsLang.hashCode());
        String $viewContentTypeCode = getViewContentTypeCode();
        return result * 59 + ($viewContentTypeCode == null ? 43 : $viewContentTypeCode.hashCode());
    }

    public AppViewLink getLinks() {
        return links;
    }

    @Nullable
    public Integer getRequestTypeId() {
        return requestTypeId;
    }

    public int getId() {
        return id;
    }

    public int getScreenId() {
        return screenId;
    }

    @Nullable
    public String getShortcutIcon() {
        return shortcutIcon;
    }

    /**
     * Double-checked lazy resolution: the unlocked read serves the cached case, and the second
     * read inside the lock stops two threads from resolving at once. EnumUtils.getEnum returns
     * null for a null or unmatched code, so the reference itself is stored as a non-null marker.
     * For code "X" with no such constant, the marker is stored and every later call returns null
     * from the first read.
     */
    public ViewType getType() {
        Object value = type.get();
        if (value == null) {
            synchronized (type) {
                value = type.get();
                if (value == null) {
                    value = org.apache.commons.lang3.EnumUtils.getEnum(ViewType.class, getViewContentTypeCode());
                    if (value == null)
                        value = type;
                    type.set(value);
                }
            }
        }
        return (ViewType) (value == type ? null : value);
    }

    String getNameCode() {
        return nameCode;
    }

    protected String getViewContentTypeCode() {
        return viewContentTypeCode;
    }

    /**
     * Localizes nameCode on every call, so the result follows the current language.
     */
    public String getName() {
        return Localization.tf(nameCode);
    }

    public boolean hasShortcut() {
        return shortcutIcon != null;
    }

    public boolean isExpanded() {
        // Only an explicit false returns false.
        return isExpanded == null || isExpanded;
    }

    @Nullable
    public String getShortcutName() {
        // Null whenever there is no shortcut icon, even if shortcutNameCode is set; otherwise tf
        // gets the localized name as its second argument.
        return shortcutIcon == null ? null : Localization.tf(shortcutNameCode, getName());
    }

    @Nullable
    public String getWebViewURL() {
        return Localization.tOrNull(webViewURLCode);
    }

    public Observable<ContentLoader> contentObservable() {
        // Rebuilt on first use, after a language change, or while no contents are cached. Because
        // contents stays null until a download succeeds, each call made before then builds a new
        // observable and starts a new load.
        if (contentObservable == null ||
                !CodeUtils.equals(Localization.getCurrentLanguage(), contentsLang) ||
                contents == null) {
            contentObservable = createObservable();
        }
        return contentObservable;
    }

    @NonNull
    private Observable<ContentLoader> createObservable() {
        // Seeded with a loading ContentLoader, so a new subscriber gets the loading state at once;
        // the task's outcome is then handed to the subject through Utils.continuationToObserver.
        BehaviorSubject<ContentLoader> subject = BehaviorSubject.create(new ContentLoader());
        getContents().continueWith(Utils.continuationToObserver(subject, false));
        // asObservable hides the subject, so callers can subscribe but not emit.
        return subject.asObservable();
    }

    public Task<ContentLoader> getContents() {
        // Cached contents are wrapped in an already completed task; otherwise a download starts.
        // hasLoadedContents runs first and may clear the cache.
        return hasLoadedContents() ? Task.forResult(new ContentLoader(contents)) : loadContents();
    }

    public boolean hasLoadedContents() {
        // A language mismatch discards the cached list, so the next load fetches it in the current
        // language.
        if (CodeUtils.equals(contentsLang, Localization.getCurrentLanguage())) {
            return contents != null;
        } else {
            contents = null;
            return false;
        }
    }

    /**
     * Downloads the contents for this view.
     *
     * @return the Task that will return a ContentLoader
     */
    public Task<ContentLoader> loadContents() {
        // Without a contents link nothing is downloaded, and the task completes with a null
        // ContentLoader rather than a loading or empty one.
        if (links != null && links.contents != null) {
            // Recorded before the request. If the request fails, contentsLang matches but contents
            // stays null, so hasLoadedContents still reports false.
            contentsLang = Localization.getCurrentLanguage();
            assert contentsLang != null;
            return API.getContents(links.contents, contentsLang)
                    .onSuccess(new Continuation<ArrayList<ViewContent>, ContentLoader>() {
                        @Override
                        public ContentLoader then(Task<ArrayList<ViewContent>> task) throws
                                Exception {
                            contents = task.getResult();
                            // The field keeps a null result, so the next getContents downloads
                            // again, while the loader always gets a non-null list.
                            return new ContentLoader(ListUtils.emptyIfNull(contents));
                        }
                    });
        } else {
            return Task.forResult(null);
        }
    }

    public static AppView makeView(ViewType viewType) {
        AppView appView = new AppView();
        // Only the type code is set. links stays null, so loadContents on such a view completes
        // with null.
        appView.viewContentTypeCode = viewType.toString();
        return appView;
    }

    /**
     * The no-argument constructor means loading with no list; the list constructor means finished.
     */
    static class ContentLoader {
        final boolean isLoading;
        final List<ViewContent> contents;

        public ContentLoader() {
            isLoading = true;
            contents = null;
        }

        public ContentLoader(List<ViewContent> contents) {
            this.contents = contents;
            isLoading = false;
        }
    }
}
