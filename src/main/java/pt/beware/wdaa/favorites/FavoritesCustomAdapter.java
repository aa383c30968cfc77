/*
 * Binds a list of points to grid cells built from the experience_grid_item layout. Holder looks up
 * a cell's views once and is stored in the view's tag for reuse; MoreExperiencesAdapter reuses it
 * as well. Each getView fills the name and image, works out the distance from the current selected
 * location, hides ratings, and attaches a tap handler that passes the point to the
 * OnPlaceClickListener.
 */
package pt.beware.wdaa.favorites;

import android.content.Context;
import android.location.Location;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.renleren.common.utils.ImageUtils;
import com.renleren.common.utils.UIL;
import com.renleren.common.utils.UnitUtils;

import java.util.List;

import org.apache.commons.collections4.CollectionUtils;

import pt.beware.RouteCore.Point;
import pt.beware.RouteCore.RCLocation;
import pt.beware.common.Localization;
import pt.beware.wdaa.BaseApp;
import pt.beware.wdaa.R;
import pt.beware.wdaa.common.LocationManager;
import pt.beware.wdaa.common.Registry;
import pt.beware.wdaa.util.Utils;

/**
 * Grid adapter for favorite points.
 */
public class FavoritesCustomAdapter<T extends Point> extends ArrayAdapter<T> {
	
	private LayoutInflater inflater = null;
	Context context;
	/**
	 * The same list that is handed to super; getCount and getItem read this field directly.
	 */
	List<T> points;

	private OnPlaceClickListener<T> clickListener;

	/**
	 * getView reads the listener when it binds each cell, so cells bound before this call get no
	 * tap handler until they are bound again.
	 */
	public void setClickListener(OnPlaceClickListener<T> clickListener) {
		this.clickListener = clickListener;
	}

	public FavoritesCustomAdapter(Context ctx, int resource, List<T> pointsList) {
		super(ctx, resource, pointsList);
		points = pointsList;
		context = ctx;
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	@Override
	public int getCount() {
		// A null list gives an empty grid rather than an exception.
		return points == null ? 0 : points.size();
	}
		
	@Override
	public T getItem(int i) {

		return points == null ? null : points.get(i);
	}
	
	@Override
	public long getItemId(int i) {

		// The position doubles as the id, so ids do not follow an item when the list changes.
		return i;
	}
	
	@Override
	@NonNull
	public View getView(int position, View convertView, @NonNull ViewGroup parent) {
		final T p = getItem(position);
		// This check only runs when Java assertions are enabled.
		assert p != null;

		// A recycled view already has its Holder in its tag; only a freshly inflated view needs a
		// new one.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.experience_grid_item, parent, false);
			Holder holder = new Holder(convertView);
			convertView.setTag(holder);
		}

		Holder holder = (Holder) convertView.getTag();
		// INVISIBLE hides the title but keeps its space in the layout.
		holder.txtTitle.setVisibility(View.INVISIBLE );
		holder.tv.setText(Localization.tf(p.getName()));

		Location l = LocationManager.getManager().getCurrentSelectedLocation();
		if (l != null) {
			// setDistanceTo stores the distance on the point, which getLastDistance then returns
			// for formatting. With no selected location the distance row is hidden.
			p.setDistanceTo(l);
			holder.setDistance(UnitUtils.stringForDistance(p.getLastDistance()));
		} else {
			holder.setDistance(null);
		}

		holder.setImage(p.getFirstGalleryUrl());

		// Passing null always hides the ratings container for favorites.
		holder.setRating(null);

        // The listener is set again on every bind, so a recycled cell reports the point it shows
        // now.
        if (clickListener != null) {
            holder.selectorView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clickListener.onPlaceClick(p);
                }
            });
        }

        return convertView;
	}


	public static class Holder {
		private Context context;
		/**
		 * One themed color is used for all cell text and for tinting the map pin.
		 */
		private final int color = BaseApp.theme().colorOverImage();

		TextView txtTitle;
		TextView tv;
		TextView txtDistance;
		ImageView img;
		ImageView imgDistance;

		ViewGroup ratingsContainer;
		View selectorView;

		private Utils.RatingHelper ratingHelper;

		public Holder(View convertView) {
			this.context = convertView.getContext();

			txtTitle = (TextView) convertView.findViewById(R.id.txtDestinationExperience);
			tv = (TextView) convertView.findViewById(R.id.txtNameExperience);
			txtDistance = (TextView) convertView.findViewById(R.id.txtDistanceExperience);
			img = (ImageView) convertView.findViewById(R.id.imgExperience);
			imgDistance = (ImageView) convertView.findViewById(R.id.imgDistance);
			img.setScaleType(ImageView.ScaleType.CENTER_CROP);
			ratingsContainer = (ViewGroup) convertView.findViewById(R.id.ratingsContainer);
			selectorView = convertView.findViewById(R.id.selectorView);

			tv.setTextColor(color);
			txtTitle.setTextColor(color);
			txtDistance.setTextColor(color);

			initRatings(ratingsContainer);

			txtDistance.setTextColor(color);

			((View) txtTitle.getParent()).setBackground(Utils.shadeDrawable(0,0,0, 100, 150));
		}

		private void initRatings(ViewGroup convertView) {
			ratingHelper = new Utils.RatingHelper(convertView);
		}

		public void setRating(@Nullable List<Point.RatingPoints> ratings) {
			// Ratings are shown only outside B2B and only when the list is non-empty; null or
			// empty hides the container.
			if (!Registry.isB2B() && !CollectionUtils.isEmpty(ratings)) {
				ratingHelper.setRatings(ratings);
			} else {
				ratingsContainer.setVisibility(View.GONE);
			}
		}

		public void setDistance(@Nullable String text) {
			if (text != null) {
				txtDistance.setText(text);
				txtDistance.setVisibility(View.VISIBLE);
				imgDistance.setVisibility(View.VISIBLE);

				// The tinted pin is made once per holder, and later binds keep the drawable that
				// is already there.
				if (imgDistance.getDrawable() == null) {
					imgDistance.setImageDrawable(ImageUtils.tint(context.getResources(), R.drawable.map_pin, color));
				}
			} else {
				txtDistance.setVisibility(View.GONE);
				imgDistance.setVisibility(View.GONE);
			}
		}

		public void setImage(@Nullable String url) {
			UIL.displayImage(url, img);
		}

		//region Overloads

		public void setStuff(String name, RCLocation pointLocation, String imageUrl, List<Point.RatingPoints> ratings) {
			// Stays null unless both the point location and the selected location are known. In
			// that case setDistance(null) hides the distance row.
			String text = null;
			Location l = LocationManager.getManager().getCurrentSelectedLocation();
			if (pointLocation != null && l != null) text = UnitUtils.stringForDistance(pointLocation.distanceTo(l));
			setStuff(name, text, imageUrl, ratings);
		}

		/**
		 * Sets every part of a cell: hides the title, sets the name, then the distance, image and
		 * ratings through the setters above.
		 */
		public void setStuff(String name, @Nullable String distanceText, String imageUrl, @Nullable List<Point.RatingPoints> ratings) {
			txtTitle.setVisibility(View.INVISIBLE );
			tv.setText(name);
			setDistance(distanceText);
			setImage(imageUrl);
			setRating(ratings);
		}

		//endregion
	}

	/**
	 * Each constant holds a distinct power of two (1, 2 or 4), which getType returns.
	 */
	enum Types {
		FOURSQUARE(1),
		TRIPADVISOR(2),
		YELP(4);

		private int mType;
		Types (int type) {
			mType = type;
		}

		public int getType() {
			return mType;
		}
	}

    /**
     * Receives the item whose cell was tapped.
     */
    public interface OnPlaceClickListener<T> {
        void onPlaceClick(T p);
    }
}
