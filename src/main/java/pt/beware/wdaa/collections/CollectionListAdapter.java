/*
 * Renders each route as a card with its title, stop count and localized label, execution time with
 * a clock icon, first gallery image and a bookable marker. The distance view is always hidden. The
 * theme's over-image color and the label are read once in the constructor and passed to each new
 * Holder. Holders are bound with ButterKnife when a row is inflated and kept in the row's tag for
 * reuse.
 */
package pt.beware.wdaa.collections;

import android.app.Activity;
import android.graphics.Typeface;
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.renleren.common.utils.Image;
import com.renleren.common.utils.ImageUtils;
import com.renleren.common.utils.TypeFaceManager;
import com.renleren.common.utils.UIL;

import java.util.List;

import pt.beware.RouteCore.Route;
import pt.beware.RouteCore.RouteCore;
import pt.beware.common.Localization;
import pt.beware.wdaa.BaseApp;
import pt.beware.wdaa.R;
import pt.beware.wdaa.common.EntityTheme;
import pt.beware.wdaa.places.BookIcon;
import pt.beware.wdaa.util.Utils;

public class CollectionListAdapter extends BaseRouteListAdapter {

    public static final boolean DISPLAY_DISTANCE = false;
    private final int color;
    private final String pointsLabel;

    public CollectionListAdapter(Activity activity, List<Route> objects, RouteListHandler handler) {
        super(activity, objects, handler);
        // Color and label are read once per adapter, so a theme or language change needs a new
        // adapter.
        color = BaseApp.theme().colorOverImage();
        pointsLabel = Localization.tf("Label_wdaa_contents_numberplaces");
    }

    @NonNull
    @Override
    public View getView(int position, View view, @NonNull ViewGroup parent) {
        Route item = getItem(position);
        // assert is only checked when assertions are enabled. Otherwise a null item fails at
        // item.getName().
        assert item != null;

        Holder holder;
        if (view != null) {
            holder = (Holder) view.getTag();
        } else {
            view = layoutInflater.inflate(R.layout.b2c_route_list_item,  parent, false);
            // The row layout's root must be a ViewGroup, because it is cast and passed to
            // ButterKnife.
            holder = new Holder((ViewGroup) view, color);
            view.setTag(holder);
        }

        holder.setTitle(item.getName());
        // With label L, a route with 7 stops shows "7 L".
        holder.setPointCount(String.format("%s %s", item.getStopCount(), pointsLabel));
        // "00:00" counts as no time, so the time view is hidden.
        holder.setTime("00:00".equals(item.getExecTime()) ? null : item.getExecTime());
        holder.setDistance(item.getDistance());
        holder.setPhoto(item);
        holder.setBookable(item);

        // Set again on each bind so a recycled row reports its current route.
        setupClickListener(holder.selectorView, item);

        return view;
    }

    static class Holder {
        @SuppressWarnings("unused")
        @BindView(R.id.title)
        TextView titleView;
        @SuppressWarnings("unused")
        @BindView(R.id.point_count)
        TextView pointCountView;
        @SuppressWarnings("unused")
        @BindView(R.id.time)
        TextView timeView;
        @SuppressWarnings("unused")
        @BindView(R.id.distance)
        TextView distanceView;
        @SuppressWarnings("unused")
        @BindView(R.id.selectorView)
        View selectorView;
        @SuppressWarnings("unused")
        @BindView(R.id.image)
        ImageView imageView;
        @SuppressWarnings("unused")
        @BindView(R.id.bookable)
        BookIcon bookableView;
        /**
         * Color for text and the clock icon, fixed when the holder is created.
         */
        @ColorInt
        private int color;

        public Holder(ViewGroup root, @ColorInt int color) {
            this.color = color;

            // Must run before the field uses below, which would otherwise hit null views.
            ButterKnife.bind(this, root);
            Utils.setBottomShadow(root.findViewById(R.id.shadow));
            Typeface tf = TypeFaceManager.getTypeFace(EntityTheme.TYPEFACE_MEDIUM);
            titleView.setTypeface(tf);
            pointCountView.setTypeface(tf, Typeface.BOLD);
            timeView.setTypeface(tf, Typeface.BOLD);
            titleView.setTextColor(color);
            pointCountView.setTextColor(color);
        }

        void setTitle(String name) {
            titleView.setText(name);
        }

        public void setPointCount(String s) {
            pointCountView.setText(s);
        }

        /**
         * Visibility is reset both ways because a recycled row may have been hidden by an earlier
         * route.
         */
        public void setTime(String time) {
            if (time == null) {
                timeView.setVisibility(View.GONE);
            } else {
                timeView.setVisibility(View.VISIBLE);
                timeView.setText(time);
                timeView.setTextColor(color);
                // Puts a 12dp square clock icon, tinted with the holder's color, to the left of
                // the text.
                Image.icon(R.drawable.ic_clock)
                        .tint(color)
                        .square(ImageUtils.dp2px(12))
                        .placeOn(timeView, Image.PlacementCompound.LEFT);
            }
        }

        private void setDistance(@Nullable Double distance) {
            // The distance argument is ignored, so the distance view is always hidden.
            distanceView.setVisibility(View.GONE);
        }

        private void setPhoto(Route item) {
            UIL.displayImage(item.getFirstGalleryUrl(), imageView);
        }

        public void setBookable(RouteCore.Requestable item) {
            // Shown only for routes that report they can be requested.
            bookableView.setVisibility(item.isRequestable() ? View.VISIBLE : View.GONE);
        }
    }
}
