/*
 * Shows the user's favorite points in a grid, on a map, or as an animated empty view when there
 * are none. onCreate finds the views, fetches the map icons and sets up the nav bar with its map
 * button hidden. Each onResume reloads the list from Utils.getFavoritePoints on a background task.
 * The result goes to favoritePoints, which the UI thread then reads to fill the grid or show the
 * empty view. The map button swaps a MySightMapFragment in and out of mapContainer, and isMapOpen
 * records which state is current so the button can show the matching icon.
 */
package pt.beware.wdaa.favorites;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import bolts.Continuation;
import bolts.Task;

import com.renleren.common.utils.CodeUtils;
import com.renleren.common.utils.ImageUtils;
import com.renleren.common.utils.Log;

import java.util.List;
import java.util.concurrent.Callable;

import pt.beware.RouteCore.Point;
import pt.beware.RouteCore.UI.BaseRouteCoreGoogleMapBridge;
import pt.beware.wdaa.BaseApp;
import pt.beware.wdaa.NavBar;
import pt.beware.wdaa.R;
import pt.beware.wdaa.Router;
import pt.beware.wdaa.common.ImageCache;
import pt.beware.wdaa.common.MySightMapFragment;
import pt.beware.wdaa.common.Registry;
import pt.beware.wdaa.common.keys.StatisticConstants;
import pt.beware.wdaa.content.PlaceIntentBuilder;
import pt.beware.wdaa.places.PlaceDetailActivity;
import pt.beware.wdaa.places.PlacesActivity;
import pt.beware.wdaa.services.Configuration;
import pt.beware.wdaa.util.Utils;

/**
 * Shows the favorite places as a grid or on a map, or an empty view when there are none.
 */
public class FavoritesActivity extends FragmentActivity {

	private static final String TAG = CodeUtils.getTag(FavoritesActivity.class);
	/**
	 * ImageGetter to show the heart icon on html text.
	 */
	private Html.ImageGetter imgGetter = new Html.ImageGetter() {
		// Html.fromHtml calls this for each img tag. The source argument is ignored, so every
		// image becomes the favorites tab icon, tinted grey and fitted inside a 30dp square.
		@Override public Drawable getDrawable(String source) {

			Drawable tmp = getResources().getDrawable(R.drawable.tab_icon_fav);
			if (tmp != null) {
				ImageUtils.tint(tmp, Color.parseColor("#A59E9A"));
				// The size is converted from dp to pixels so the icon stays the same physical size
				// on any screen density.
				int dp30 = ImageUtils.dp2px(30);
				ImageUtils.setBoundsThatFit(tmp, dp30, dp30);
			}
			return tmp;
		}
	};
	private GridView gridFavorites;
	private View mapContainer;
	/**
	 * Closing the map is always allowed. Opening needs at least one favorite point; otherwise
	 * isMapOpen stays false and toggleButton leaves the open icon. The button is only made visible
	 * after a load finds points, so favoritePoints is already set when this runs.
	 */
	private View.OnClickListener mapButtonClickListener = new View.OnClickListener() {
		@Override public void onClick(View v) {
			Log.d(TAG, "Change fragment to map with events: " + favoritePoints);
			StatisticConstants.Favorites.mapList();
			if (isMapOpen) {
				closeMap();
				isMapOpen = false;
			} else if (!favoritePoints.isEmpty()) {
				// The options are rebuilt on every open, so a list reloaded in onResume shows up
				// the next time the map opens.
				mapOptions = new BaseRouteCoreGoogleMapBridge.RCMapOptions().displayPoints(favoritePoints);
				mapOptions.clickListener(new BaseRouteCoreGoogleMapBridge.OnPointClick() {
					@Override public void routePointClicked(BaseRouteCoreGoogleMapBridge.MapItem p) {
						new PlaceIntentBuilder(FavoritesActivity.this, PlaceDetailActivity.class).mapItem(p).start();
					}
				});
				setupMap();
				isMapOpen = true;
			}
			// This runs after isMapOpen has changed, so the icon matches the new state.
			toggleButton();
		}
	};
	private BaseRouteCoreGoogleMapBridge.RCMapOptions mapOptions;
	protected NavBar navBar;
	/**
	 * True from setupMap until closeMap. It picks the branch in the click listener and the icon in
	 * toggleButton.
	 */
	private boolean isMapOpen;
	MySightMapFragment mapFragment;
	private View emptyView;
	private TextView message1;
	private TextView message2;
	private Button letsGoBtn;
	private Drawable closeMap;
	private Drawable openMap;
	/**
	 * Written on a background thread in getFavorites and read on the UI thread once that task
	 * succeeds.
	 */
	List<Point> favoritePoints;

	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.favorites);
		navBar = (NavBar) findViewById(R.id.navbarFAV);
		navBar.setBackgroundColor(Configuration.getMainColor());

		emptyView = findViewById(R.id.emptyContainer);
		mapContainer = findViewById(R.id.mapContainer);
		// The icons must be loaded before initNavBar, which sets openMap as the button drawable.
		closeMap = ImageCache.getInstance().getIcon(ImageCache.Icon.MAP_CLOSE);
		openMap = ImageCache.getInstance().getIcon(ImageCache.Icon.MAP_OPEN);

		initNavBar();
		// Needs emptyView, which is found above, because it looks up the message views inside it.
		initEmptyView();
		gridFavorites = (GridView) findViewById(R.id.gridFavorites);

		StatisticConstants.Favorites.list();
		BaseApp.analyticsScreen("FAVORITES_SCREEN");
	}

	@Override protected void onResume() {
		super.onResume();
		// Reloading on every resume picks up favorites added or removed on other screens.
		getFavorites();
	}

	private void getFavorites() {
		Task.callInBackground(new Callable<Object>() {
			@Override public Object call() throws Exception {
				// Runs off the UI thread; it only stores the list, and all view work waits for the
				// continuation.
				favoritePoints = Utils.getFavoritePoints();
				return null;
			}
		}).onSuccess(new Continuation<Object, Object>() {
			// onSuccess runs only if the background call did not throw, and UI_THREAD_EXECUTOR
			// keeps view changes on the main thread.
			@Override public Object then(Task<Object> task) throws Exception {
				if (!favoritePoints.isEmpty()) {
					emptyView.setVisibility(View.GONE);
					navBar.getOuterRightButton().setVisibility(View.VISIBLE);
					populateGrid(favoritePoints);
				} else {
					// showEmptyView sets the view back to VISIBLE once it has zeroed the
					// children's alpha.
					emptyView.setVisibility(View.INVISIBLE);
					showEmptyView();
				}
				return null;
			}
		}, Task.UI_THREAD_EXECUTOR);

	}

	@SuppressLint("SetTextI18n") private void initEmptyView() {
		message1 = (TextView) emptyView.findViewById(R.id.message);
		message2 = (TextView) emptyView.findViewById(R.id.message2);
		letsGoBtn = (Button) emptyView.findViewById(R.id.letsGoBtn);
		message1.setTextColor(Configuration.getMainColor());
		message1.setText("Its time to select your\n remarkable places!");
		// The img src value goes to imgGetter, which ignores it and always draws the heart icon.
		String html = "<html><body>Press <img src=\"heart_fav.png\"/> to save<br/>your favorite places</body></html>";
		message2.setText(Html.fromHtml(html, imgGetter, null));
		letsGoBtn.setTextColor(Configuration.getMainColor());
		letsGoBtn.setText("Let's go!");
		letsGoBtn.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				startActivity(new Intent(FavoritesActivity.this, PlacesActivity.class));
			}
		});
	}

	private void initNavBar() {
		navBar.noButtons();
		navBar.setDefaultColors();
		navBar.setDefaultBackButton();
		navBar.setTitle("MY PLACES");
		navBar.getTitleView().setGravity(Gravity.CENTER);

		navBar.setOuterRightButtonClickListener(mapButtonClickListener);
		navBar.setOuterRightButtonDrawable(openMap);
		// Kept hidden until getFavorites finds at least one point.
		navBar.getOuterRightButton().setVisibility(View.INVISIBLE);

		if (Registry.isB2C()) navBar.getTitleView().setAllCaps(true);
	}

	private void showEmptyView() {
		Log.d(TAG, "Show empty view");
		gridFavorites.setVisibility(View.GONE);
		// Alpha is zeroed before the container becomes visible, so the text does not flash before
		// fading in.
		message1.setAlpha(0);
		message2.setAlpha(0);
		letsGoBtn.setAlpha(0);
		emptyView.setVisibility(View.VISIBLE);

		View[] views = {message1, message2, letsGoBtn};

		for (int i = 0; i < views.length; i++) {
			// Start delays are 0, 220 and 440 ms, each fade lasts 1000 ms, so the button finishes
			// fading in at 1440 ms.
			views[i].animate().alpha(1).setDuration(1000).setStartDelay(i * 220);
		}
	}

	private void populateGrid(List<Point> favoritePoints) {
		if (favoritePoints.size() > 0) {
			// The resource id is 0 because the adapter inflates its own cell layout in getView.
			FavoritesCustomAdapter<Point> adapter = new FavoritesCustomAdapter<Point>(FavoritesActivity.this,
			                                                                          0, favoritePoints);
			gridFavorites.setAdapter(adapter);
			gridFavorites.setVisibility(View.VISIBLE);
			adapter.setClickListener(new FavoritesCustomAdapter.OnPlaceClickListener<Point>() {
				@Override public void onPlaceClick(Point p) {
					StatisticConstants.Favorites.open(p);
					// Grid taps go through Router, while map marker taps build a
					// PlaceIntentBuilder for the map item directly.
					Router.getPlaceDetailIntentBuilder(FavoritesActivity.this).point(p).start();
				}
			});

		}
	}

	private void setupMap() {
		mapFragment = new MySightMapFragment();
		mapFragment.setRCMapOptions(mapOptions);
		mapContainer.setVisibility(View.VISIBLE);
		// replace swaps out whatever fragment the container already holds instead of stacking a
		// new one on top.
		getSupportFragmentManager().beginTransaction().replace(R.id.mapContainer, mapFragment).commit();
	}

	/**
	 * Removes fragment.
	 */
	private void closeMap() {
		Log.d(TAG, "Remove map");
		mapContainer.setVisibility(View.GONE);
		// Removes the fragment created by the last setupMap; this is reached only while isMapOpen
		// is true, so mapFragment has been set.
		getSupportFragmentManager().beginTransaction().remove(mapFragment).commit();
	}

	/**
	 * Toggle icon on map button
	 */
	private void toggleButton() {
		navBar.setOuterRightButtonDrawable(isMapOpen ? closeMap : openMap);
	}
}
