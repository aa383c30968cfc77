/*
 * Vertical list row with a title, an optional icon, an expand arrow and a detail area holding a
 * description, an image gallery and a link. The chainable content setters each record whether
 * their part has content, then recompute whether the arrow is shown. wrapAndSetAdapter wraps a
 * list adapter with slide-to-expand and fade-in adapters. Expanding or collapsing a row calls open
 * or close on it, which switches the arrow's selected state between the expand and shrink
 * drawables. open also passes the current entity to a statistics call.
 */
package pt.beware.wdaa.entity;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.renleren.common.utils.CFArrayAdapter;
import com.renleren.common.utils.CFListUtils;
import com.renleren.common.utils.ImageUtils;
import com.renleren.common.utils.MSDrawable;
import com.renleren.common.utils.ResourceUtils;
import com.renleren.common.utils.TypeFaceManager;
import com.renleren.common.utils.UIL;
import com.renleren.common.utils.UrlUtils;
import com.renleren.common.utils.ViewUtils;
import com.renleren.common.widgets.GalleryPlus;
import com.nhaarman.listviewanimations.swinginadapters.prepared.AlphaInAnimationAdapter;
import com.tjerkw.slideexpandable.library.AbstractSlideExpandableListAdapter;
import com.tjerkw.slideexpandable.library.SlideExpandableListAdapter;

import java.util.Collection;
import java.util.Collections;

import org.apache.commons.lang3.StringUtils;

import pt.beware.wdaa.BaseApp;
import pt.beware.wdaa.R;
import pt.beware.wdaa.common.Colorizer;
import pt.beware.wdaa.common.EntityTheme;
import pt.beware.wdaa.common.keys.StatisticConstants;
import pt.beware.wdaa.services.Entity;
import pt.beware.wdaa.util.Utils;

public class CollapsibleIconTitleImageDescription extends LinearLayout {

    public static Enum TITLE_TYPEFACE = EntityTheme.TYPEFACE_LIGHT;
    /**
     * Typeface that titleUsesBodyFont applies to the title when custom body typefaces are enabled.
     */
    public static Enum TYPEFACE = EntityTheme.TYPEFACE_MEDIUM;
    private TextView descriptionView;
    private GalleryPlus galleryPlusView;
    private TextView titleView;
    private ImageView arrowView;

    /**
     * These flags start false and change only in description, multimedia and url; each of those
     * calls setDisplaysDetails to refresh the arrow.
     */
    private boolean hasDesc;
    private boolean hasMultimedia;
    private boolean hasUrl;
    private TextView urlView;

    public CollapsibleIconTitleImageDescription(final Context context) {
        super(context);
        init();
    }

    public CollapsibleIconTitleImageDescription(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CollapsibleIconTitleImageDescription(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public static <T> AlphaInAnimationAdapter wrapAndSetAdapter(final ListView listView, final CFArrayAdapter<T> adapter) {
        // The two ids name the child of each row that toggles the expansion and the child that
        // expands, so the inner adapter's rows must contain both.
        SlideExpandableListAdapter expandableAdapter = new SlideExpandableListAdapter(adapter, R.id.touchable, R.id.expandable);

        expandableAdapter.setItemExpandCollapseListener(new AbstractSlideExpandableListAdapter.OnItemExpandCollapseListener() {
            // The cast expects the touched view's direct parent to be this row type, so rows must
            // be instances of this class with the touchable view as a direct child.
            @Override public void onExpand(final View itemView, final int position) {
                ((CollapsibleIconTitleImageDescription)itemView.getParent()).open();
            }
            @Override public void onCollapse(final View itemView, final int position) {
                ((CollapsibleIconTitleImageDescription)itemView.getParent()).close();
            }
        });

        // The fade-in adapter wraps the expandable adapter, and it is given the list before being
        // set on it.
        AlphaInAnimationAdapter alphaInAnimationAdapter = new AlphaInAnimationAdapter(expandableAdapter);
        alphaInAnimationAdapter.setAbsListView(listView);
        listView.setAdapter(alphaInAnimationAdapter);

        return alphaInAnimationAdapter;
    }

    private void init() {
        setOrientation(LinearLayout.VERTICAL);

        //noinspection ResourceType
        inflate(getContext(), R.layout.facilities_item2, this);

        titleView = (TextView) findViewById(R.id.title);
        galleryPlusView = (GalleryPlus) findViewById(R.id.gallery_plus);
        descriptionView = (TextView) findViewById(R.id.description);
        arrowView = (ImageView) findViewById(R.id.arrow);
        urlView = (TextView) findViewById(R.id.url);

        // Theme lookups and the arrow drawable are set up only at runtime, not in the layout
        // editor's preview.
        if (!isInEditMode()) {
            BaseApp.theme().setupTitle(titleView);
            titleView.setTextColor(BaseApp.getColor(Colorizer.ColorTypes.MAIN_TEXT));

            // Normal state shows the expand image and selected state shows the shrink image, both
            // tinted with the theme colour; open and close switch between them through
            // setSelected.
            Drawable d = new MSDrawable(getContext())
                .normalRes(R.drawable.arrow_expand, BaseApp.theme().colorOverWhite())
                .selectedRes(R.drawable.arrow_shrink, BaseApp.theme().colorOverWhite())
                .build();
            arrowView.setImageDrawable(d);
        }

        // The gallery is made as wide as the display in pixels before its aspect ratio is applied.
        ViewUtils.setLayoutWidth(galleryPlusView, getResources().getDisplayMetrics().widthPixels);
        galleryPlusView.setAspectRatio(0.6);
        galleryPlusView.getGalleryView().scaleUp();
        galleryPlusView.setHideIfEmpty(true);
    }

    public CollapsibleIconTitleImageDescription title(final String title) {
        titleView.setText(title);
        return this;
    }

    public CollapsibleIconTitleImageDescription description(final @Nullable String desc) {
        // Null, empty and whitespace-only text all count as no description, which hides the view.
        hasDesc = StringUtils.isNotBlank(desc);
        if (hasDesc) {
            BaseApp.theme().setupBodyWithLinks(descriptionView, desc);
            descriptionView.setVisibility(VISIBLE);
        } else {
            descriptionView.setVisibility(GONE);
        }
        setDisplaysDetails();
        return this;
    }

    public CollapsibleIconTitleImageDescription icon(final @Nullable String url) {
        return icon(url, false);
    }

    public CollapsibleIconTitleImageDescription icon(final @Nullable String url, boolean addCircle) {
        // A null url passes a null Drawable on, which leaves any icon already set in place;
        // otherwise the icon is either the circled version at size 40 or a bitmap from the loaded
        // image.
        return url == null ? icon((Drawable)null)
                           : addCircle ? icon(Utils.iconInCircle(url, 40))
                                       : icon(new BitmapDrawable(getResources(), UIL.getImage(url)));
    }

    public CollapsibleIconTitleImageDescription icon(final @Nullable Drawable drawable) {
        if (drawable != null) {
            // setCompoundDrawables uses the drawable's own bounds, so they are fitted within 32 dp
            // first; without bounds the icon would not size correctly.
            ImageUtils.setBoundsThatFit(drawable, ImageUtils.dp2px(32));
            titleView.setCompoundDrawables(drawable, null, null, null);
        }
        return this;
    }

    public CollapsibleIconTitleImageDescription multimedia(final @Nullable String url) {
        // A null url becomes an empty list, which sets hasMultimedia to false; a non-null url
        // becomes a one-item list.
        return url != null ? multimedia(CFListUtils.list(url)) : multimedia(Collections.<String>emptyList());
    }

    public CollapsibleIconTitleImageDescription multimedia(final Collection<String> urls) {
        // urls must not be null; an empty collection means no gallery content.
        hasMultimedia = !urls.isEmpty();
        galleryPlusView.setupWithUrlList(urls);
        setDisplaysDetails();
        return this;
    }

    public CollapsibleIconTitleImageDescription url(final @Nullable String url) {
        String text = UrlUtils.simplifyUrlForDisplay(url);

        // Whether a link is shown depends on the simplified display text, while a click still
        // opens the full url.
        hasUrl = StringUtils.isNotBlank(text);
        if (hasUrl) {
            urlView.setVisibility(View.VISIBLE);
            urlView.setText(text);
            urlView.setOnClickListener(new OnClickListener() {
                @Override public void onClick(final View v) {
                    UrlUtils.tryAll(getContext(), url);
                }
            });
        } else {
            urlView.setVisibility(View.GONE);
            // Clearing the text and listener keeps a reused row from showing or opening a link set
            // earlier.
            urlView.setText(null);
            urlView.setOnClickListener(null);
        }
        setDisplaysDetails();
        return this;
    }

    /** Shows the expand arrow only when there is something to expand. */
    private void setDisplaysDetails() {
        // For example, a row with only a url still shows the arrow, while a row with no
        // description, no images and no url hides it.
        arrowView.setVisibility(hasDesc || hasMultimedia || hasUrl ? VISIBLE : GONE);
    }

    public void open() {
        arrowView.setSelected(true);

        // Only opening records the statistic; close just resets the arrow.
        StatisticConstants.Accommodation.facilityDetail(Entity.getEntity());
    }

    public void close() {
        arrowView.setSelected(false);
    }

    public CollapsibleIconTitleImageDescription titleUsesBodyFont() {
        // The typeface changes only when custom body typefaces are enabled, but the body text size
        // is always applied.
        if (BaseApp.useCustomTypeFaceOnBody()) TypeFaceManager.setTypeFace(TYPEFACE, titleView);
        ResourceUtils.setTextSize(titleView, R.dimen.body_text_size);
        return this;
    }
}
