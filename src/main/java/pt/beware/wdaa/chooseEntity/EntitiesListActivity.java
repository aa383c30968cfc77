/*
 * Shows a list of entity locations to pick from, with a text search and a map that can be opened
 * and closed. On creation it checks that the server can be reached, loads all entities on a
 * background thread, then on the UI thread fills the list and reveals the map button. Typing more
 * than two characters starts a remote search whose non-empty results replace the list, and
 * closeSearch puts the full list back. Picking an entity, from a row or a map point, stores it in
 * Registry and starts the intent from Router. search and closeSearch share searchGeneration so
 * that only the latest search's reply is applied.
 */
package pt.beware.wdaa.chooseEntity;

import android.animation.Animator;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import bolts.Continuation;
import bolts.Task;

import com.renleren.common.CFActivity;
import com.renleren.common.utils.AnimationUtils;
import com.renleren.common.utils.CodeUtils;
import com.renleren.common.utils.Image;
import com.renleren.common.utils.ImageUtils;
import com.renleren.common.utils.Log;
import com.renleren.common.utils.TypeFaceManager;
import com.github.ksoichiro.android.observablescrollview.ObservableListView;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks;
import com.github.ksoichiro.android.observablescrollview.ScrollState;
import com.google.android.gms.maps.model.Marker;
import com.nhaarman.listviewanimations.swinginadapters.prepared.SwingBottomInAnimationAdapter;

import java.util.ArrayList;
import java.util.List;

import pt.beware.RouteCore.UI.BaseRouteCoreGoogleMapBridge;
import pt.beware.wdaa.BaseApp;
import pt.beware.wdaa.Interactors.SearchInteractor;
import pt.beware.wdaa.NavBar;
import pt.beware.wdaa.R;
import pt.beware.wdaa.Router;
import pt.beware.wdaa.common.EntityThemeImpl;
import pt.beware.wdaa.common.ImageCache;
import pt.beware.wdaa.common.MySightMapFragment;
import pt.beware.wdaa.common.Registry;
import pt.beware.wdaa.common.keys.StatisticConstants;
import pt.beware.wdaa.services.Configuration;
import pt.beware.wdaa.services.EntityLocation;
import pt.beware.wdaa.util.NetworkUtils;

public class EntitiesListActivity extends CFActivity implements ObservableScrollViewCallbacks {


    /**
     * Holds the map fragment; setupMap makes it visible and closeMap hides it.
     */
    private View mapContainer;

    /**
     * Null until the loading chain succeeds; search returns early before then because listView is
     * also still null.
     */
    private List<EntityLocation> allEntities;

    private ProgressBar progressBar;

    /**
     * Copy of the list the rows show, rebuilt by filterEntities; the map shows it when no search
     * results are active.
     */
    private List<EntityLocation> filteredEntities;

    /**
     * Its outer right button is the map toggle, kept invisible until entities are loaded.
     */
    protected NavBar navBarLocations;

    /**
     * Rebuilt each time the map opens, so it holds the points shown at that moment.
     */
    BaseRouteCoreGoogleMapBridge.RCMapOptions mapOptions;

    private static final String TAG = "EntitiesListActivity";
    private Drawable closeMap;
    private Drawable openMap;
    private SwingBottomInAnimationAdapter swingAdapter;
    private EntitiesListAdapter adapter;
    private ObservableListView listView;
    private View emptyContainer;
    private EditText searchInput;
    private ProgressBar searchProgress;
    private Button cancelSearchButton;
    /**
     * True once a non-empty search result has replaced the list; it picks which list the map shows
     * and tells closeSearch to restore allEntities.
     */
    private boolean isShowingSearchResults;
    /**
     * Last list the search returned; closeSearch empties it in place.
     */
    private List<EntityLocation> searchResult;
    /**
     * Keeps the search statistic to one event per activity instance, however many searches run.
     */
    private boolean hasSentSearchEvent;
    private MySightMapFragment mapFragment;
    /**
     * Must be true whenever mapFragment is attached, because closeMap removes mapFragment and
     * would have nothing to remove before the first setupMap.
     */
    private boolean isMapOpen;
    /**
     * Raised by every search and by closeSearch; a reply whose captured number differs is dropped,
     * e.g. typing "abc" then "abcd" gives generations 1 and 2, so a late reply for 1 is ignored.
     */
    private int searchGeneration;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chooseentities);

        // Both icons must be loaded before initNavBar, which sets openMap as the button's first
        // drawable.
        closeMap = ImageCache.getInstance().getIcon(ImageCache.Icon.MAP_CLOSE);
        openMap = ImageCache.getInstance().getIcon(ImageCache.Icon.MAP_OPEN);

        mapContainer = findViewById(R.id.mapContainer);
        progressBar = (ProgressBar) findViewById(R.id.progress);
        // Stays visible until the entities arrive on the UI thread.
        progressBar.setVisibility(View.VISIBLE);
        emptyContainer = findViewById(R.id.emptyContainer);

        initNavBar();
        initTabs();
        initSearch();

        // The server check gates the chain: getEntities runs on the background executor only if
        // the check succeeded, and the next step runs on the UI thread only if loading succeeded.
        NetworkUtils.checkServerAccessibleWithUserAlerts(this)
                    .onSuccessTask(new Continuation<Void, Task<List<EntityLocation>>>() {
                        @Override
                        public Task<List<EntityLocation>> then(Task<Void> task) throws Exception {
                            return getEntities();
                        }
                    }, Task.BACKGROUND_EXECUTOR)
                    .onSuccess(new Continuation<List<EntityLocation>, Void>() {
                        @Override
                        public Void then(Task<List<EntityLocation>> task) throws Exception {
                            allEntities = task.getResult();
                            if (progressBar != null) progressBar.setVisibility(View.GONE);
                            initList();
                            // Text typed while loading did not search because listView was still
                            // null, so a query longer than two characters is replayed here.
                            if (searchInput.getText().length() > 2) search(searchInput.getText().toString());

                            // The button starts at scale 0 and grows to full size over 250 ms,
                            // once there are entities to show on the map.
                            ImageButton mapBtn = navBarLocations.getOuterRightButton();
                            mapBtn.setScaleY(0);
                            mapBtn.setScaleX(0);
                            mapBtn.setVisibility(View.VISIBLE);
                            mapBtn.animate().scaleY(1).scaleX(1).setDuration(250).start();

                            return null;
                        }
                    }, Task.UI_THREAD_EXECUTOR).continueWith(new Continuation<Void, Void>() {
                @Override
                public Void then(Task<Void> task) throws Exception {
                    // continueWith runs whatever the outcome; only a cancelled chain closes the
                    // screen, and a faulted one does nothing here.
                    if (task.isCancelled()) finish();
                    return null;
                }
        });

        BaseApp.analyticsScreen("ACCOMMODATIONS_SCREEN");
    }

    // region - Init Stuff

    private void initList() {
        listView = (ObservableListView) findViewById(R.id.listEntities);

        // A 50 dp empty header row sits above the first entity.
        View header = new View(this);
        AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, ImageUtils.dp2px(50));
        header.setLayoutParams(layoutParams);
        listView.addHeaderView(header);

        // The adapter starts empty with a null fallback image; filterEntities fills it straight
        // after the list is wired.
        adapter = new EntitiesListAdapter(this, null, new ArrayList<EntitiesListAdapter.EntityItem>());
        adapter.setListener(new EntitiesListAdapter.OnEntityClick() {
            @Override
            public void onEntityClicked(EntitiesListAdapter.EntityItem entity) {
                chooseEntity(entity.getOriginalLocation());
            }
        });

        // The list sees the animating wrapper, not the adapter itself; filterEntities restarts its
        // animation from row 0 on every refill.
        swingAdapter = new SwingBottomInAnimationAdapter(adapter);
        swingAdapter.setShouldAnimate(true);
        swingAdapter.setAbsListView(listView);
        listView.setAdapter(swingAdapter);
        filterEntities();

        // The activity registers itself for scroll callbacks, and all three of them do nothing.
        listView.setScrollViewCallbacks(this);
    }

    private void initSearch() {
        searchProgress = (ProgressBar) findViewById(R.id.searchProgress);
        searchInput = (EditText) findViewById(R.id.searchInput);
        searchInput.setTextSize(14);
        TypeFaceManager.setTypeFace(EntityThemeImpl.TYPEFACE_MEDIUM, searchInput);
        // The search icon takes the input's text colour, is 15 dp square and sits as the left
        // compound drawable.
        Image.icon(R.drawable.search).tint(searchInput.getCurrentTextColor()).square(ImageUtils.dp2px(15)).placeOn(searchInput, Image.PlacementCompound.LEFT);

        ((View) searchInput.getParent()).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchInput.requestFocus();
                CodeUtils.showKeyboard(searchInput);
            }
        });

        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Only text longer than two characters searches: "ab" does nothing, "abc"
                // searches, and each further keystroke starts a new search. Shortening to two or
                // fewer characters leaves the current rows as they are.
                if (editable.length() > 2) {
                    Log.d(TAG, "Search");
                    search(editable.toString());
                }
            }
        });

        cancelSearchButton = (Button) findViewById(R.id.cancel);
        cancelSearchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeSearch();
            }
        });

        searchInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Gaining focus expands the field (left gravity, weight 1, cancel button shown);
                // losing focus does not undo this, only closeSearch does.
                if (hasFocus) {
                    cancelSearchButton.setVisibility(View.VISIBLE);
                    searchInput.setGravity(Gravity.LEFT);
                    ((LinearLayout.LayoutParams) searchInput.getLayoutParams()).weight = 1;
                    searchInput.requestLayout();
                    searchProgress.setVisibility(View.INVISIBLE);
                }
            }
        });

        // Starting state is the collapsed one: centred text and no search progress.
        searchInput.setGravity(Gravity.CENTER);
        searchProgress.setVisibility(View.GONE);
    }

    private void closeSearch() {
        // Raising the generation first makes any search still running drop its reply instead of
        // refilling the list afterwards.
        searchGeneration++;
        if (searchInput.hasFocus()) searchInput.clearFocus();
        // Clearing the text fires afterTextChanged with length 0, which is below the search
        // threshold, so no search starts.
        searchInput.setText("");
        CodeUtils.hideKeyboard(searchInput);

        // The empty-results message fades out over 250 ms and is only set to GONE once the fade
        // ends.
        emptyContainer.animate().alpha(0).setListener(new AnimationUtils.SimpleAnimatorListener() {
            @Override
            public void onAnimationEnd(Animator animation) {
                emptyContainer.setVisibility(View.GONE);
            }
        }).setDuration(250);

        // The full list is restored only if search results had replaced it; an empty search never
        // did.
        if (isShowingSearchResults) {
            filterEntities(allEntities);
            isShowingSearchResults = false;
        }
        if (isMapOpen) {
            // The flag is cleared before toggleButton so the button goes back to the open-map
            // icon.
            isMapOpen = false;
            closeMap();
            toggleButton();
        }
        if (searchResult != null && !searchResult.isEmpty()) searchResult.clear();

        cancelSearchButton.setVisibility(View.GONE);
        searchInput.setGravity(Gravity.CENTER);
        ((LinearLayout.LayoutParams) searchInput.getLayoutParams()).weight = 0;
        searchInput.requestLayout();
        searchProgress.setVisibility(View.GONE);
    }

    private void search(String predicate) {
        // While entities are still loading there is no list to fill; onCreate replays the query
        // once it exists.
        if (listView == null) return;
        searchProgress.setVisibility(View.VISIBLE);
        if (!hasSentSearchEvent) {
            StatisticConstants.TripConfig.search();
            hasSentSearchEvent = true;
        }
        SearchInteractor searchInteractor = BaseApp.interactorsFactory.getSearchInteractor();
        // Captured so the callback can tell whether a newer search or a closeSearch came after it.
        final int generation = ++searchGeneration;
        searchInteractor.search(predicate, Registry.getLocationId()).continueWith(new Continuation<List<EntityLocation>, Object>() {
            @Override
            public Object then(Task<List<EntityLocation>> task) throws Exception {
                if (generation != searchGeneration) return null;
                // On failure the list and the empty message stay as they were; only the progress
                // is hidden.
                if (task.isFaulted() || task.isCancelled()) {
                    Log.d(TAG, "Search failed: " + task.getError());
                    searchProgress.setVisibility(View.INVISIBLE);
                    return null;
                }
                Log.d(TAG, "Search result size: " + task.getResult().size());
                searchResult = task.getResult();
                boolean isEmpty = searchResult.isEmpty();
                // A non-empty result replaces the rows; an empty one keeps the previous rows and
                // fades in the empty message only if it is hidden, so two empty searches in a row
                // do not restart the fade.
                if (!isEmpty) {
                    filterEntities(searchResult);
                    isShowingSearchResults = true;
                    emptyContainer.animate().alpha(0).setListener(new AnimationUtils.SimpleAnimatorListener() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            emptyContainer.setVisibility(View.GONE);
                        }
                    }).setDuration(250);
                } else if (emptyContainer.getVisibility() == View.GONE) {
                    emptyContainer.setAlpha(0);
                    emptyContainer.setVisibility(View.VISIBLE);
                    emptyContainer.animate().alpha(1).setListener(null).setDuration(250);
                }
                if (isMapOpen) {
                    // An open map is refreshed with the result even when it is empty.
                    mapFragment.updateMap(searchResult);
                }
                // INVISIBLE keeps the spinner's space while the field is expanded, unlike GONE in
                // the collapsed state.
                searchProgress.setVisibility(View.INVISIBLE);
                return null;
            }
        }, Task.UI_THREAD_EXECUTOR);
    }

    private void initTabs() {
        View tabRow = findViewById(R.id.tabRow);
        tabRow.setBackgroundColor(Configuration.getMainColor());
    }

    private void filterEntities(List<EntityLocation> entities) {
        // Copying keeps the shown rows apart from the source list, so closeSearch clearing
        // searchResult does not empty filteredEntities.
        filteredEntities = new ArrayList<>();

        for (EntityLocation e : entities) {
                filteredEntities.add(e);
        }

        // allEntities must already be loaded here.
        Log.d(TAG, "All entities size: " + allEntities.size());
        Log.d(TAG, "Filtered entities size: " + filteredEntities.size());

        listView.smoothScrollToPosition(0);
        swingAdapter.setShouldAnimate(true);
        swingAdapter.setShouldAnimateFromPosition(0);
        // setEntities copies these items, sorts them by distance and refreshes the rows.
        ArrayList<EntitiesListAdapter.EntityItem> items = EntitiesListAdapter.EntityItem.convertLocations(filteredEntities);
        adapter.setEntities(items);
    }

    private void filterEntities() {
        filterEntities(allEntities);
    }

    /**
     * Every nav bar button except back and the outer right map toggle is removed; the toggle
     * starts hidden and is revealed by the loading chain.
     */
    private void initNavBar() {
        navBarLocations = (NavBar) findViewById(R.id.navbarEntities);
        navBarLocations.setBackgroundColor(Configuration.getMainColor());
        navBarLocations.noConciergeView();
        navBarLocations.noInnerRightButton();
        navBarLocations.noExitButton();
        navBarLocations.noMenuButton();
        navBarLocations.noLeftDownButton();
        navBarLocations.setOuterRightButtonDrawable(openMap);
        navBarLocations.setOuterRightButtonClickListener(mapButtonClickListener);
        navBarLocations.getOuterRightButton().setVisibility(View.INVISIBLE);
        navBarLocations.setBackButtonDrawable(ImageUtils.tint(getResources(), R.drawable.back2x, Configuration.getSubtitleColor()));
        navBarLocations.setTitle("CHOOSE A PARTNER");
        navBarLocations.setTextColor(Configuration.getSubtitleColor());
        navBarLocations.getTitleView().setGravity(Gravity.CENTER);
    }

    // endregion

    // region - Click Listener Stuff

    private View.OnClickListener mapButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Closing only removes the map; opening hides the keyboard and builds new options from
            // the rows on show.
            if (isMapOpen) {
                closeMap();
                isMapOpen = false;
            } else {
                CodeUtils.hideKeyboard(searchInput);
                mapOptions = new BaseRouteCoreGoogleMapBridge.RCMapOptions();
                // Search results are shown while active, otherwise the full filtered list.
                if (isShowingSearchResults) mapOptions.displayPoints(searchResult);
                else mapOptions.displayPoints(filteredEntities);
                mapOptions.clickListener(new BaseRouteCoreGoogleMapBridge.OnPointClick() {
                    @Override
                    public void routePointClicked(BaseRouteCoreGoogleMapBridge.MapItem point) {
                        Log.d("HOTELS", "CLICKED: " + point.getName() + " id: " + point.getId());
                        // The cast holds because every point handed to displayPoints comes from a
                        // list of EntityLocation.
                        chooseEntity((EntityLocation) point);
                    }

                    @Override
                    public void markerClicked(Marker marker) {
                        // Marker clicks are only logged; choosing happens through
                        // routePointClicked.
                        Log.d("HOTELS", "MARKER CLICKED id: " + marker.getId());
                    }
                });
                setupMap();
                StatisticConstants.TripConfig.map();
                isMapOpen = true;
            }
            // Runs after the flag has flipped, so the icon matches the new state.
            toggleButton();
        }
    };

    private Task<List<EntityLocation>> getEntities() {
        return EntityLocation.getEntities();
    }

    private void chooseEntity(EntityLocation entity) {
        Log.d("HOTELS", "Choose entity: " + entity.getName());
        // The entity is stored as the hospitality before the sync screen starts; this activity
        // stays on the back stack.
        Registry.get().setHospitality(entity);
        StatisticConstants.TripConfig.selectAccommodation(entity);
        startActivity(Router.getSyncIntent(this));
    }

    // endregion

    // region - Util Stuff

    private void setupMap() {
        // A new fragment is built on each open and replaces whatever the container held.
        mapFragment = new MySightMapFragment();
        mapFragment.setRCMapOptions(mapOptions);
        mapContainer.setVisibility(View.VISIBLE);
        getSupportFragmentManager().beginTransaction().replace(R.id.mapContainer, mapFragment).commit();
    }

    private void closeMap() {
        Log.d(TAG, "Remove map");
        mapContainer.setVisibility(View.GONE);
        // mapFragment must have been set by setupMap; callers only get here when isMapOpen is
        // true.
        getSupportFragmentManager().beginTransaction().remove(mapFragment).commit();
    }

    private void toggleButton() {
        // The icon shows the action the next tap will take: close while the map is open, open
        // otherwise.
        navBarLocations.setOuterRightButtonDrawable(isMapOpen ? closeMap : openMap);
    }

    // endregion

    @Override
    public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {
        // Nothing to do
    }

    @Override
    public void onDownMotionEvent() {
        // Nothing to do
    }

    @Override
    public void onUpOrCancelMotionEvent(ScrollState scrollState) {
        // Nothing to do
    }
}
