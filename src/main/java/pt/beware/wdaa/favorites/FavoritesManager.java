package pt.beware.wdaa.favorites;

import android.support.annotation.NonNull;

import com.renleren.common.utils.CFListUtils;
import com.renleren.common.utils.CodeUtils;
import com.renleren.common.utils.Log;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import junit.framework.Assert;

import org.apache.commons.collections4.ListUtils;
import org.apache.commons.collections4.Predicate;

import pt.beware.RouteCore.Metadata;
import pt.beware.RouteCore.Point;

/**
 * Favorites manager.
 */
public final class FavoritesManager {

	public static final String FAVORITES_METADATA_KEY = "favorites";
	private static final String TAG = CodeUtils.getTag(FavoritesManager.class);
	/**
	 * Point original ids, cached after the first read. Every method shares and changes this one
	 * list.
	 */
	private static ArrayList<Integer> favorites;

	private FavoritesManager() {}

	/**
	 * Read as a JSON array of integers under FAVORITES_METADATA_KEY. Missing or malformed data
	 * gives an empty list, and null entries are dropped.
	 */
	private static ArrayList<Integer> getFavoritesFromMetadata() {
		String json = (String) Metadata.getMetadata().get(FAVORITES_METADATA_KEY);
		ArrayList<Integer> favorites = null;
		try {
			// Gson returns null for null json, which the check below turns into an empty list.
			favorites = new Gson().fromJson(json,
			                                new TypeToken<ArrayList<Integer>>() {}.getType());
		} catch (JsonSyntaxException e) {
			Log.w(TAG, "" + e.getMessage());
		}
		//noinspection ConstantConditions
		if (favorites == null) {
			favorites = new ArrayList<Integer>();
		} else {
			CFListUtils.removeNullElements(favorites);
		}
		return favorites;
	}

	/**
	 * Returns the cached list itself. Changing it directly skips save.
	 */
	public static ArrayList<Integer> getFavorites() {
		if (favorites == null) favorites = getFavoritesFromMetadata();
		return favorites;
	}

	/**
	 * Stores the favorites in the metadata.
	 */
	private static void save(ArrayList<Integer> favorites) {
		String value = new Gson().toJson(favorites);
		Metadata.getMetadata().put(FAVORITES_METADATA_KEY, value);
	}

	/**
	 * Set the favorite status for a given point.
	 *
	 * @param pointId The point.
	 * @param isFav   The favorite status.
	 */
	public static void setFavorite(@NonNull Integer pointId, boolean isFav) {
		ArrayList<Integer> favorites         = getFavorites();
		boolean            saveAndReschedule = false;
		if (isFav) {
			// No duplicates are kept. The list is saved only when it actually changed.
			if (!favorites.contains(pointId)) {
				favorites.add(pointId);
				saveAndReschedule = true;
			}
		} else {
			// pointId is an Integer, so remove(Object) runs and removes by value, not by index.
			if (favorites.remove(pointId)) {
				saveAndReschedule = true;
			}
		}
		if (saveAndReschedule) {
			save(favorites);
		}
	}

	/**
	 * Set the favorite status for a given point.
	 *
	 * @param point The point.
	 * @param isFav The favorite status.
	 */
	public static void setFavorite(@NonNull Point point, boolean isFav) {
		// Favorites are keyed by original id, not getId.
		Assert.assertNotNull(point.getOriginalId());
		setFavorite(point.getOriginalId(), isFav);
	}

	/**
	 * Set a favorite for a given point.
	 *
	 * @param pointId The point.
	 */
	public static void setFavorite(@NonNull Integer pointId) {
		setFavorite(pointId, true);
	}

	/**
	 * Set a favorite for a given point.
	 *
	 * @param point The point.
	 */
	public static void setFavorite(@NonNull Point point) {
		Assert.assertNotNull(point.getOriginalId());
		setFavorite(point.getOriginalId(), true);
	}

	/**
	 * Set a point as not favorite.
	 *
	 * @param pointId The point.
	 */
	public static void setNotFavorite(Integer pointId) {
		setFavorite(pointId, false);
	}

	/**
	 * Set a point as not favorite.
	 *
	 * @param point The point.
	 */
	public static void setNotFavorite(@NonNull Point point) {
		Assert.assertNotNull(point.getOriginalId());
		setFavorite(point.getOriginalId(), false);
	}

	/**
	 * Check if a point is favorite.
	 *
	 * @param id The point id.
	 *
	 * @return {@code true} if the point is favorite.
	 */
	public static boolean isFavorite(Integer id) {
		return getFavorites().contains(id);
	}

	/**
	 * Check if a point is favorite.
	 *
	 * @param point The point.
	 *
	 * @return {@code true} if the point is favorite.
	 */
	public static boolean isFavorite(Point point) {
		return getFavorites().contains(point.getOriginalId());
	}

	/**
	 * Filter out a list of points, and keep only the ones who are set as favorites.
	 *
	 * @param points A list of points.
	 *
	 * @return A list of points.
	 */
	public static List<Point> selectFavorites(List<Point> points) {
		return ListUtils.select(points, new Predicate<Point>() {
			// The favorites are fetched once per select call and reused for every point.
			final ArrayList<Integer> favorites = getFavorites();

			@Override public boolean evaluate(Point object) {
				// Matches by original id, as setFavorite stores it.
				return favorites.contains(object.getOriginalId());
			}
		});
	}

	public static boolean isEmpty() {
		return getFavorites().isEmpty();
	}

	public static boolean isNotEmpty() {
		return !getFavorites().isEmpty();
	}

}
