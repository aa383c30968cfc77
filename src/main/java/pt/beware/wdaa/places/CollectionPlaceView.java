/*
 * A place cell that shows a point's image, title with icon, distance, rating, "top" and bookable
 * markers, and an optional description. Clicking it opens the place's detail screen. Image and
 * ratings load asynchronously, and each reply is checked against the point or request the cell
 * currently holds, so a recycled cell never shows data from its previous point. Child views are
 * bound once, after inflation.
 */
package pt.beware.wdaa.places;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import bolts.Continuation;
import bolts.Task;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.renleren.common.utils.CodeUtils;
import com.renleren.common.utils.ImageUtils;
import com.renleren.common.utils.TypeFaceManager;
import com.renleren.common.utils.UIL;

import java.util.ArrayList;

import pt.beware.RouteCore.Point;
import pt.beware.common.Localization;
import pt.beware.wdaa.BaseApp;
import pt.beware.wdaa.MySightPOI;
import pt.beware.wdaa.R;
import pt.beware.wdaa.Router;
import pt.beware.wdaa.common.EntityTheme;
import pt.beware.wdaa.common.Registry;
import pt.beware.wdaa.util.Utils;

public class CollectionPlaceView<T extends Point> extends RelativeLayout implements View.OnClickListener {
    public static final int LAYOUT = R.layout.collection_place_cell;
    @BindView(R.id.text)      @Nullable TextView textView;
    @BindView(R.id.image)     ImageView  imageView;
    @BindView(R.id.shadow)    View       shadowView;
    @BindView(R.id.title)     TextView   titleView;
    @BindView(R.id.distance)  TextView   distanceView;
    @BindView(R.id.bookable)  TextView   bookableView;
    @BindView(R.id.selectorView) View selectorView;
    @BindView(R.id.top) View top;
    /**
     * The point currently shown. Async callbacks compare against it to drop stale results.
     */
    T point;
    private Utils.RatingHelper ratingHelper;
    /**
     * Increases with each setRatings call. Only the reply for the latest request is applied.
     */
    private int ratingsRequest;

    public CollectionPlaceView(Context context) {
        super(context);
    }

    public CollectionPlaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CollectionPlaceView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public CollectionPlaceView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Binding must wait until the children are inflated, or the view lookups would fail.
     */
    @Override protected void onFinishInflate() {
        super.onFinishInflate();
        init();
    }

    public void init() {
        ButterKnife.bind(this);


        findViewById(R.id.shadow).setBackground(isInEditMode() ? null : pt.beware.wdaa.util.Utils.getTopBottomShadow());

        int textColor = isInEditMode() ? Color.RED : BaseApp.theme().colorOverImage();
        distanceView.setTextColor(textColor);
        titleView.setTextColor(textColor);

        // ratingHelper is created only outside edit mode, so setRatings relies on the cell having
        // been inflated at runtime.
        if (!isInEditMode()) {
            BaseApp.theme().setColorsOnButtonOverImage(bookableView);
            ratingHelper = new Utils.RatingHelper(this);
            bookableView.setText(Localization.tf("Label_wdaa_request_book", "Book"));
        }

        TypeFaceManager.setTypeFace(EntityTheme.TYPEFACE_BOLD, titleView);

        selectorView.setOnClickListener(this);
    }

    /**
     * The distance is refreshed on every call because it changes with location. Everything else is
     * rebuilt only when a different point is bound, which avoids reloading the image on each
     * rebind.
     */
    public void setup(@NonNull T point) {
        boolean sameObject = point.equals(this.point);

        distanceView.setText(BasePoiAdapter.distanceToText(point.getLastDistance()));

        if (!sameObject) {
            this.point = point;

            setIcon(point);

            if (textView != null) {
                // Each line break, together with the spaces around it, collapses to one space. For
                // example, "a \n  b" becomes "a b".
                BaseApp.theme().setupBody(textView, point.getDescription().replaceAll("\\s*\n\\s*", " "));
            }
            titleView.setText(point.getName());
            setRatings(point);
            top.setVisibility(point.isTop() ? VISIBLE : GONE);
            bookableView.setVisibility(point.isRequestable()?VISIBLE:GONE);

            // Clearing the image first keeps a recycled cell from showing the previous point's
            // picture while the new URL loads.
            imageView.setImageDrawable(null);
            final T requested = point;
            point.getFirstGalleryUrlTask(CollectionPlacesAdapter.EXECUTOR).onSuccess(new Continuation<String, Void>() {
                @Override public Void then(Task<String> task) throws Exception {
                    // The cell may have been rebound to another point before the URL arrived, in
                    // which case the result is ignored.
                    if (!requested.equals(CollectionPlaceView.this.point)) {
                        return null;
                    }
                    String url = task.getResult();
                    if (url != null) {
                        UIL.displayImage(url, imageView);
                    } else {
                        imageView.setImageDrawable(null);
                    }
                    return null;
                }
            }, Task.UI_THREAD_EXECUTOR);

            // Once the cell has been laid out, the click overlay is sized to its measured height.
            CodeUtils.runOnceOnLayoutChange(this, new CodeUtils.RunnableWithView<CollectionPlaceView<T>>() {
                @Override public void run(CollectionPlaceView<T> view) {
                    selectorView.getLayoutParams().height = view.getMeasuredHeight();
                    selectorView.requestLayout();
                }
            });
        }
    }

    public void setRatings(@NonNull T point) {
        // If calls 1 and 2 are both pending and reply 1 arrives after reply 2, request 1 no longer
        // equals ratingsRequest (2), so it is ignored.
        final int request = ++ratingsRequest;
        // In B2B mode no ratings are fetched, and any ratings already shown are cleared.
        if (Registry.isB2B()) {
            ratingHelper.setRatings(null);
        } else {
            point.getRatingsTask(CollectionPlacesAdapter.EXECUTOR).onSuccess(new Continuation<ArrayList<Point.RatingPoints>, Void>() {
                @Override public Void then(Task<ArrayList<Point.RatingPoints>> task) throws Exception {
                    if (request != ratingsRequest) {
                        return null;
                    }
                    ratingHelper.setRatings(task.getResult());
                    return null;
                }
            }, Task.UI_THREAD_EXECUTOR);
        }
    }

    public void setIcon(@NonNull T point) {
        String uri = MySightPOI.iconForPoint(point);
        // The icon is drawn left of the title at 20 by 15 dp.
        pt.beware.wdaa.util.Utils.displayLeftCompoundDrawable(uri, ImageUtils.dp2px(20), ImageUtils.dp2px(15), titleView, -1);
    }

    @Override public void onClick(View v) {
        if (point != null) {
            Router.getPlaceDetailIntentBuilder(getContext()).routePoint(point).start();
        }
    }
}
