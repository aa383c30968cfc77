/*
 * Renders one place as a cell in a numbered sequence of places. After inflation it binds its child
 * views and applies theme colours. Each setup call refreshes the distance, and only when the item
 * changes does it rebind the name, icon, ratings, flags, stop number and connecting lines. The
 * image URL and the ratings arrive through asynchronous tasks whose results are applied on the UI
 * thread and dropped if the cell has since been bound to another item. Tapping the cell opens the
 * detail screen for the bound point.
 */
package pt.beware.wdaa.places;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.shapes.OvalShape;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import bolts.Continuation;
import bolts.Task;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.renleren.common.shapes.ShapeUtils;
import com.renleren.common.utils.ImageUtils;
import com.renleren.common.utils.TypeFaceManager;
import com.renleren.common.utils.UIL;

import java.util.ArrayList;

import pt.beware.RouteCore.Point;
import pt.beware.RouteCore.RoutePoint;
import pt.beware.wdaa.BaseApp;
import pt.beware.wdaa.MySightPOI;
import pt.beware.wdaa.R;
import pt.beware.wdaa.Router;
import pt.beware.wdaa.common.EntityTheme;
import pt.beware.wdaa.common.Registry;
import pt.beware.wdaa.util.Utils;

public class SequentialCollectionPlaceView<T extends Point> extends RelativeLayout implements View.OnClickListener {
    public static final
    @LayoutRes
    int LAYOUT = R.layout.collection_place_cell;
    /**
     * The item currently shown, null until the first setup. Async callbacks compare against it by
     * identity to discard results for an earlier item, and onClick reads it.
     */
    T point;
    @BindView(R.id.image) ImageView imageView;
    @BindView(R.id.shadow) View shadowView;
    @BindView(R.id.title) TextView titleView;
    @BindView(R.id.distance) TextView distanceView;
    @BindView(R.id.bookable) TextView bookableView;
    @BindView(R.id.selectorView) View selectorView;
    @BindView(R.id.top) View top;
    @BindView(R.id.line_top) View lineTop;
    @BindView(R.id.line_bottom) View lineBottom;
    @BindView(R.id.point_number) TextView pointNumber;
    /**
     * Created only outside the layout editor, so it stays null in preview.
     */
    private Utils.RatingHelper ratingHelper;

    public SequentialCollectionPlaceView(Context context) {
        super(context);
    }

    public SequentialCollectionPlaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SequentialCollectionPlaceView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(21)
    public SequentialCollectionPlaceView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        init();
    }

    /**
     * Must run after inflation because ButterKnife.bind needs the children to exist;
     * onFinishInflate calls it, the constructors do not. In the layout editor, theme lookups are
     * replaced by fixed red and white colours.
     */
    public void init() {
        ButterKnife.bind(this);

        findViewById(R.id.shadow).setBackground(isInEditMode() ? null : Utils.getTopBottomShadow());

        int colorOverImage = isInEditMode() ? Color.RED : BaseApp.theme().colorOverImage();
        distanceView.setTextColor(colorOverImage);
        titleView.setTextColor(colorOverImage);

        if (!isInEditMode()) ratingHelper = new Utils.RatingHelper(this);
        TypeFaceManager.setTypeFace(EntityTheme.TYPEFACE_BOLD, titleView, pointNumber);

        selectorView.setOnClickListener(this);

        int lineBg = isInEditMode() ? Color.RED : BaseApp.theme().colorOverWhite();
        int lineFg = isInEditMode() ? Color.WHITE : BaseApp.theme().colorOverColorOverWhite();

        // The stop-number badge is an oval filled with the line colour, so the number circle
        // matches the connecting lines above and below it.
        pointNumber.setBackground(ShapeUtils.shapeDrawable(new OvalShape(), lineBg));
        lineTop.setBackgroundColor(lineBg);
        lineBottom.setBackgroundColor(lineBg);
        pointNumber.setTextColor(lineFg);
    }

    public void setup(@NonNull T item) {
        // On the first bind point is null, so equals is false and the full bind runs.
        boolean atSameView = item.equals(point);

        // Distance is refreshed on every call, while the heavier rebind below is skipped when the
        // same item comes back.
        distanceView.setText(BasePoiAdapter.distanceToText(item.getLastDistance()));

        if (!atSameView) {
            setView(item);
        }
    }

    private void setView(@NonNull final T item) {
        // Assigned before setRatings and the image task so that their callbacks capture and
        // compare against this new item.
        point = item;

        // ICON + TITLE

        setIcon(item);
        titleView.setText(item.getName());

        // RATING

        setRatings(item);

        // TOP
        top.setVisibility(item.isTop() ? VISIBLE : GONE);

        // BOOKABLE
        bookableView.setVisibility(item.isRequestable() ? VISIBLE : GONE);

        // LINES n NUMBERS

        if (item instanceof RoutePoint) {
            // This local shadows the field point for the rest of the block.
            RoutePoint point = (RoutePoint) item;

            // Stop numbers are shown one-based. A stored 0 is displayed as "1" and takes the first
            // branch below, which hides the line above the first stop.
            int stopNumber = point.getStopNumber() + 1;
            pointNumber.setText(String.format("%s", stopNumber));
            pointNumber.setVisibility(VISIBLE);

            // A single-stop route has number 1, so it takes this branch rather than the last-stop
            // branch.
            if (stopNumber == 1) {
                lineTop.setVisibility(GONE);
                lineBottom.setVisibility(VISIBLE);
            } else if (point.isLast()) {
                lineTop.setVisibility(VISIBLE);
                lineBottom.setVisibility(GONE);
            } else {
                lineTop.setVisibility(VISIBLE);
                lineBottom.setVisibility(VISIBLE);
            }
        }

        // IMAGE

        Task<String> galleryUrlTask = item.getFirstGalleryUrlTask(CollectionPlacesAdapter.EXECUTOR);
        galleryUrlTask.onSuccess(new Continuation<String, Void>() {
            @Override
            public Void then(Task<String> task) throws Exception {
                // Identity check: if the cell was rebound while the task ran, point no longer
                // refers to item and this stale URL is ignored.
                if (point != item) return null;
                String result = task.getResult();
                if (result != null) {
                    UIL.displayImage(result, imageView);
                } else {
                    // Clearing the drawable keeps a reused cell from showing the previous item's
                    // picture.
                    imageView.setImageDrawable(null);
                }
                return null;
            }
        }, Task.UI_THREAD_EXECUTOR);
    }

    /**
     * In B2B mode ratings are cleared at once; otherwise they load on the shared executor and are
     * applied on the UI thread.
     */
    public void setRatings(@NonNull T item) {
        if (Registry.isB2B()) {
            ratingHelper.setRatings(null);
        } else {
            // Captures the bound item so that the callback can tell whether the cell was reused
            // before the ratings arrived.
            final T boundPoint = point;
            item.getRatingsTask(CollectionPlacesAdapter.EXECUTOR).onSuccess(new Continuation<ArrayList<Point.RatingPoints>, Void>() {
                @Override
                public Void then(Task<ArrayList<Point.RatingPoints>> task) throws Exception {
                    if (point != boundPoint) return null;
                    ratingHelper.setRatings(task.getResult());
                    return null;
                }
            }, Task.UI_THREAD_EXECUTOR);
        }
    }

    public void setIcon(@NonNull T item) {
        String imageUrl = MySightPOI.iconForPoint(item);
        // Places the point's icon left of the title at 20 by 15 dp, converted to pixels.
        Utils.displayLeftCompoundDrawable(imageUrl, ImageUtils.dp2px(20), ImageUtils.dp2px(15), titleView, -1);
    }

    @Override
    public void onClick(View v) {
        // Taps before the first setup do nothing.
        if (point != null) {
            Router.getPlaceDetailIntentBuilder(getContext()).routePoint(point).start();
        }
    }
}
