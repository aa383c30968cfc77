/*
 * Fills the shared experience grid cell for point, event and collection experiences using
 * FavoritesCustomAdapter.Holder. Points and events pass their location, so Holder can work out a
 * distance and show ratings. Collections show their stop count in the distance slot and no
 * ratings. Any other experience type throws, and a tap on a cell opens the item through
 * ExperienceUtils.openExperience.
 */
package pt.beware.wdaa.favorites;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.renleren.common.utils.CFArrayAdapter;

import java.util.List;

import pt.beware.RouteCore.Point;
import pt.beware.RouteCore.Route;
import pt.beware.RouteCore.RouteCore;
import pt.beware.wdaa.R;
import pt.beware.wdaa.concierge.Utils.ExperienceUtils;

/**
 * Grid adapter for points, events and collections shown as experiences.
 */
public class MoreExperiencesAdapter extends CFArrayAdapter<ExperienceUtils.ExperienceContent<? extends RouteCore.HasExperiences>> {

	public MoreExperiencesAdapter(Context ctx, List<ExperienceUtils.ExperienceContent<? extends RouteCore.HasExperiences>> pointsList) {
		super(ctx, pointsList);
	}

	@Override public View getView(final int position, View convertView, ViewGroup parent) {
		final ExperienceUtils.ExperienceContent<? extends RouteCore.HasExperiences> exp = getItem(position);

		if (convertView == null) {

			// The inflater comes from CFArrayAdapter, and the layout is the same one
			// FavoritesCustomAdapter uses, so Holder finds the same view ids.
			convertView = getInflater().inflate(R.layout.experience_grid_item, parent, false);
			FavoritesCustomAdapter.Holder holder = new FavoritesCustomAdapter.Holder(convertView);
			convertView.setTag(holder);
		}

		FavoritesCustomAdapter.Holder holder = (FavoritesCustomAdapter.Holder) convertView.getTag();

		// Point and event experiences both hold a Point, so they share this binding, and the
		// location overload of setStuff computes the distance.
		if (exp instanceof ExperienceUtils.PointExperience || exp instanceof ExperienceUtils.EventExperience) {
			Point p = (Point) exp.getContent();
			holder.setStuff(p.getName(),
			                p.getLocation(),
			                p.getFirstGalleryUrl(),
			                p.getRatings()
			);
		} else if (exp instanceof ExperienceUtils.CollectionExperience) {
			Route c = (Route) exp.getContent();
			// A collection with 5 stops shows "5 places" where a distance would go; null ratings
			// hides the ratings container.
			holder.setStuff(c.getName(), c.getStopCount() + " places", c.getFirstGalleryUrl(), null);
		} else {
			// Any other ExperienceContent subtype stops binding with an exception.
			throw new RuntimeException("Puff!");
		}

		// Rebound on every call, so a recycled cell opens the experience it currently shows.
		holder.selectorView.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				ExperienceUtils.openExperience(getContext(), exp);
			}
		});

		return convertView;
	}
}
