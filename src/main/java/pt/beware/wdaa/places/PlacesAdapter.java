/*
 * Shows points as grid cells: the adapter creates one PoiCell per view and passes each item to it,
 * and the cell fills in its title, distance, favourite mark, top badge, bookable icon, ratings and
 * images. Ratings and the first gallery image load through tasks on a shared cached thread pool,
 * and their results are applied on the UI thread. Each callback checks that the cell still shows
 * the same point, because a recycled cell may have been given another point in the meantime.
 * Tapping the cell's selector opens its point.
 */
package pt.beware.wdaa.places;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import bolts.Continuation;
import bolts.Task;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.renleren.common.utils.ImageUtils;
import com.renleren.common.utils.TypeFaceManager;
import com.renleren.common.utils.UIL;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.apache.commons.collections4.CollectionUtils;

import pt.beware.RouteCore.Point;
import pt.beware.wdaa.BaseApp;
import pt.beware.wdaa.MySightPOI;
import pt.beware.wdaa.R;
import pt.beware.wdaa.common.EntityTheme;
import pt.beware.wdaa.common.Registry;
import pt.beware.wdaa.favorites.FavoritesManager;
import pt.beware.wdaa.util.Utils;

public class PlacesAdapter<T extends Point> extends BasePoiAdapter<T, PlacesAdapter.PoiCell<T>> {

    /**
     * Shared by all cells for the ratings and gallery-URL tasks; a cached pool creates threads on
     * demand and reuses idle ones.
     */
    static final Executor EXECUTOR = Executors.newCachedThreadPool();
    protected LayoutInflater inflater;

    public PlacesAdapter(Context activity, List<T> objects) {
        super(activity, objects);
    }

    /**
     * Only the parent's context is used; the cell inflates its own layout and binds its subviews.
     */
    @Override protected PoiCell<T> instantiateView(ViewGroup parent) {
        return new PoiCell<>(parent.getContext());
    }

    @Override protected void setupView(PoiCell<T> view, T item) {
        view.setup(item);
    }

    /**
     * When the list's first visible position is past 1, a recycled view requested for position 0
     * is hidden and returned without being filled. Any other recycled view is made visible again
     * before the base adapter fills it. For example, with firstVisible 3, position 0 gets
     * convertView back with visibility GONE. A null convertView always goes to the base adapter.
     */
    @Override public View getView(int position, View convertView, ViewGroup parent) {
        // The cast requires parent to be an AdapterView, such as the GridView this adapter is set
        // on.
        int firstVisible = ((AdapterView) parent).getFirstVisiblePosition();
        if (convertView != null) {
            if (position == 0 && firstVisible > 1) {
                convertView.setVisibility(View.GONE);
                return convertView;
            } else {
                convertView.setVisibility(View.VISIBLE);
            }
        }
        return super.getView(position, convertView, parent);
    }

    /**
     * A view bound to one point at a time. The point field holds the point currently shown, and
     * the async callbacks compare their own point against it.
     */
    static class PoiCell<T extends Point> extends FrameLayout implements View.OnClickListener {

        public static final int LAYOUT = R.layout.poi_grid_item;
        /**
         * Text and tint color read from the app theme once, when the cell is built.
         */
        public final int COLOR;
        @BindView(R.id.top) View top;
        @BindView(R.id.icon) ImageView icon;
        @BindView(R.id.image) ImageView imageView;
        @BindView(R.id.route_icon) ImageView routeView;
        @BindView(R.id.distance) TextView distanceView;
        @BindView(R.id.fav) View fav;

        @BindView(R.id.title) TextView title;
        @BindView(R.id.ratingsContainer) ViewGroup ratingsContainer;
        @BindView(R.id.bookable) BookIcon bookable;
        @BindView(R.id.selectorView) View selectorView;

        /**
         * The point from the last setup; it is null until the first setup and is read by onClick.
         */
        T point;

        private Utils.RatingHelper ratingHelper;

        /**
         * The order matters here. The layout must be inflated into this frame before
         * ButterKnife.bind can find the subviews, and the bound fields must exist before the
         * listener, rating helper, colors and typefaces are applied.
         */
        public PoiCell(Context context) {
            super(context);
            COLOR = BaseApp.theme().colorOverImage();
            inflate(context, LAYOUT, this);

            ButterKnife.bind(this);


            Utils.setBottomShadow(findViewById(R.id.shadow));

            selectorView.setOnClickListener(this);
            // Stores the cell as its own tag.
            setTag(this);
            ratingHelper = new Utils.RatingHelper(ratingsContainer);

            title.setTextColor(COLOR);
            distanceView.setTextColor(COLOR);
            ImageUtils.tint(icon, COLOR);
            ImageUtils.tint(routeView, COLOR);

            TypeFaceManager.setTypeFace(EntityTheme.TYPEFACE_BOLD, title);
            TypeFaceManager.setTypeFace(EntityTheme.TYPEFACE_MEDIUM, distanceView);
        }

        /**
         * Distance and the favourite mark are refreshed on every call, because they can change for
         * the same point. Everything below the early return runs only when the point differs by
         * equals from the one shown, so setting up the same point again skips the title, icons and
         * async loads.
         */
        public void setup(@NonNull final T point) {
            boolean isSameView = point.equals(this.point);

            Float distance = point.getLastDistance();
            distanceView.setText(distanceToText(distance));
            fav.setVisibility(FavoritesManager.isFavorite(point) ? VISIBLE : GONE);
            if (isSameView) return;

            this.point = point;


            // text
            title.setText(point.getName());

            // misc
            top.setVisibility(point.isTop() ? VISIBLE : GONE);
            if (Registry.isB2B()) {
                setRating(null);
            } else {
                // Clears any ratings left from a previous point before the task runs, so a
                // recycled cell does not show them meanwhile.
                setRating(null);
                point.getRatingsTask(EXECUTOR).onSuccess(new Continuation<ArrayList<Point.RatingPoints>, Void>() {
                    @Override public Void then(Task<ArrayList<Point.RatingPoints>> task) throws Exception {
                        // Compares references: if the cell was set up with another point before
                        // the task finished, the result is dropped.
                        if (point != PoiCell.this.point) return null;
                        setRating(task.getResult());
                        return null;
                    }
                }, Task.UI_THREAD_EXECUTOR);
            }
            bookable.setVisibility(point.isRequestable() ? VISIBLE : GONE);

            // A null icon URI hides the icon view instead of loading an image.
            final String uri = MySightPOI.iconForPoint(point);
            if (uri != null) {
                icon.setVisibility(VISIBLE);
                UIL.displayImage(uri, icon);
            } else {
                icon.setVisibility(GONE);
            }

            // The image view changes only when a non-null URL arrives for the still-current point;
            // otherwise it keeps what it showed before.
            point.getFirstGalleryUrlTask(EXECUTOR)
                    .onSuccess(new Continuation<String, Void>() {
                        @Override public Void then(Task<String> task) throws Exception {
                            String result = task.getResult();
                            if (point != PoiCell.this.point) return null;
                            if (result != null) {
                                UIL.displayImage(result, imageView);
                            }
                            return null;
                        }
                    }, Task.UI_THREAD_EXECUTOR);
        }

        /**
         * Hides the container in B2B mode or when the list is null or empty; otherwise it shows
         * the container and lets the helper render the ratings.
         */
        private void setRating(@Nullable List<Point.RatingPoints> ratings) {
            if (Registry.isB2B() || CollectionUtils.isEmpty(ratings)) {
                ratingsContainer.setVisibility(GONE);
            } else {
                ratingsContainer.setVisibility(VISIBLE);
                ratingHelper.setRatings(ratings);
            }
        }

        @Override
        public void onClick(View v) {
            // Opens the point stored by the most recent setup.
            openPoint(getContext(), point);
        }
    }
}
