/*
 * Shows places in a one-column grid and filters them by category. getPoints builds the base list
 * from the PLACES and COLLECTIONS_PLACES sections, removes duplicates by original id, can narrow
 * the list to a category given in the launching intent, and posts the categories on the event bus.
 * Category choices arrive as FilterEventsEvnt on the main thread. filterEvents then replaces
 * currentPoints with the all, top, favourite or per-type list, passes it to setSorted and stores
 * the choice in Registry. The fragment is registered on the bus only between onStart and onStop,
 * and on attach it sets itself as its PlacesActivity's points provider.
 */
package pt.beware.wdaa.places;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.renleren.common.utils.CodeUtils;
import com.renleren.common.utils.ImageUtils;
import com.renleren.common.utils.Log;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.EventBusException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.ListUtils;
import org.apache.commons.collections4.Predicate;
import org.apache.commons.collections4.list.UnmodifiableList;

import pt.beware.RouteCore.Point;
import pt.beware.RouteCore.Route;
import pt.beware.wdaa.BaseApp;
import pt.beware.wdaa.agenda.Events.FilterEventsEvnt;
import pt.beware.wdaa.agenda.Events.SetFilterTypesEventPlaces;
import pt.beware.wdaa.agenda.views.ClariceAgendaActivity;
import pt.beware.wdaa.common.Registry;
import pt.beware.wdaa.concierge.Utils.Utils;
import pt.beware.wdaa.favorites.FavoritesManager;
import pt.beware.wdaa.places.events.UpdatePlacesEvent;

/**
 * Fragment responsible for presenting a list of Places.
 */
public class PlacesFragment extends BasePoisFragment implements PlacesActivity.PointsProvider {

    private static final String TAG = CodeUtils.getTag(PlacesFragment.class);
    /**
     * Cache for the top points, built lazily by getTop and reset to null whenever updated points
     * arrive.
     */
    private ArrayList<Point> topPoints;
    private GridView gridView;

    /**
     * These tab names are compared with the selected type in filterEvents to choose the all, top
     * or favourite case; any other value is treated as a sub-type name.
     */
    private String allTabName = ClariceAgendaActivity.AllTab.getAllName();
    private String topTabName = ClariceAgendaActivity.TopTab.getTopName();
    private String favTabName = ClariceAgendaActivity.FavTab.getFavName();
    private EventBus bus = EventBus.getDefault();

    /**
     * The list currently shown and returned by getValidPoints; getPoints sets it first, and each
     * change of filter replaces it.
     */
    private List<Point> currentPoints;
    // this will be the base associated according to the context
    private ArrayList<Point> originalPoints;
    /**
     * Distinct non-empty sub-type names of the base list, in first-seen order. It stays empty when
     * the intent names a category, so getLastSelectedCategory then returns null.
     */
    private List<String> placesCategories = new ArrayList<>();

    /**
     * The category filterEvents applied last; null means none has been applied, and a repeat of
     * the same value is ignored.
     */
    @Nullable private String currentCategory;

    @Override
    public void onStart() {
        super.onStart();
        // EventBus throws EventBusException when this object is already registered; the exception
        // is logged and not rethrown.
        try {
            if (bus != null) bus.register(this);
        } catch (EventBusException e) {
            Log.w(TAG, e);
        }
    }

    @Override
    public void onStop() {
        if (bus != null) bus.unregister(this);
        super.onStop();
    }

    @Override public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setListener(listener);
    }

    /**
     * Merges the updated points into the adapter in sorted order. It drops the cached top list so
     * getTop rebuilds it from the new data, then applies the chosen category again.
     */
    private OnPointsUpdated listener = new OnPointsUpdated() {
        @Override
        public void onUpdated(BasePoiAdapter<Point, ? extends View> adapter, List<Point> points) {
            if (adapter != null) {
                adapter.addSorted(points);
                adapter.notifyDataSetChanged();
                topPoints = null;
                // currentCategory is cleared before the category is applied again, because
                // filterEvents does nothing when the type equals currentCategory.
                String c = currentCategory;
                currentCategory = null;
                if (c != null) filterEvents(c);
            }
        }
    };

    private Map<String, List<Point>> pointsMap;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // If the host is not a PlacesActivity, the cast fails, the warning is logged and no
        // provider is set.
        try {
            ((PlacesActivity) activity).setPointsProvider(this);
        } catch (ClassCastException e) {
            Log.w(TAG, e);
        }
    }

    @Override
    protected AdapterView setupItemCollection() {
        // Kept in a field so setAdapterOnCollectionView attaches the adapter to this same grid.
        gridView = new GridView(getActivity());
        setupGridViewUI(gridView);
        return gridView;
    }

    @Override public List<Point> getValidPoints() {
        Log.d(TAG, "Valid points: " + currentPoints.size());
        return currentPoints;
    }

    @Override
    protected BasePoiAdapter<Point, ? extends View> createAdapter(Context activity, ArrayList<Point> points) {
        Log.d(TAG, "Create adapter");
        return new PlacesAdapter<>(activity, points);
    }

    @Override
    protected void setAdapterOnCollectionView(BasePoiAdapter<Point, ? extends View> adapter) {
        Log.d(TAG, "Set adapter on view");
        gridView.setAdapter(adapter);
        // A saved category is applied again only if it is one of this list's categories; otherwise
        // the adapter is only refreshed with the full data.
        String c = getLastSelectedCategory();
        if (c != null) {
            filterEvents(c);
        } else {
            adapter.notifyDataSetChanged();
        }
        Log.d(TAG, "Notified data set changed");
    }

    @Override
    protected ArrayList<Point> getPoints() {
        ArrayList<Point> points = new ArrayList<>();
        points.addAll(Utils.getPointsOfAppSection(Route.AppSectionCode.PLACES, Route.AppSectionCode.COLLECTIONS_PLACES));

        filterByOriginalId(points);

        // With a category extra, only points whose sub-type name code equals it are kept, copied
        // into a new ArrayList, and no category list is posted.
        final String categoryFilter = getActivity().getIntent().getStringExtra("selected_category");
        if (categoryFilter != null) {
            points = CollectionUtils.select(points, new Predicate<Point>() {
                @Override public boolean evaluate(Point p) {
                    return categoryFilter.equals(p.getSubTypeNameCode());
                }
            }, new ArrayList<Point>());
        }

        // keep track of points to use later on filters
        originalPoints = points;

        Log.d(TAG, "Pontos que temos: " + points.size());

        // The shown list starts as a copy of the base list, which matches the all case.
        currentPoints = new ArrayList<>(originalPoints);
        Log.d(TAG, "Points: " + points.size() + " filtered points: " + originalPoints.size());

        if (categoryFilter == null) getCategories(originalPoints);

        return originalPoints;
    }

    /**
     * Keeps the first point for each original id and removes later ones in place through the
     * iterator; for ids 5, 7, 5 the third point is removed. A null id is counted as a value too,
     * so at most one point with a null id remains.
     */
    private void filterByOriginalId(ArrayList<Point> points) {
        Iterator<Point> iterator = points.iterator();
        HashSet<Integer> ids = new HashSet<>();
        while (iterator.hasNext()) {
            Point next = iterator.next();
            Integer originalId = next.getOriginalId();
            // add() false => duplicated
            if (!ids.add(originalId)) iterator.remove();
        }
    }

    /**
     * Returns the category stored in Registry only if it appears in placesCategories; when no
     * categories were collected it returns null.
     */
    @Nullable private String getLastSelectedCategory() {
        String c = Registry.getSelectedCategory();
        Log.d(TAG, "Last selected category is: " + c);
        if (c == null || placesCategories.isEmpty()) return null;
        if (!placesCategories.contains(c)) return null;
        return c;
    }

    private void saveSelectedCategory() {
        Log.d(TAG, "Save selected category: " + currentCategory);
        Registry.get().setSelectedCategory(currentCategory);
    }

    /**
     * Collects distinct non-empty sub-type names in first-seen order and notes whether any point
     * is top, then posts both. For sub-types Museum, Park, Museum with one top point, it posts
     * [Museum, Park] and true.
     */
    private void getCategories(List<Point> points) {
        Log.d(TAG, "Get event types");
        boolean containsTop = false;
        placesCategories = new ArrayList<>();
        for (Point p : points) {
            String subTypeName = p.getSubTypeName();
            if (!subTypeName.isEmpty() && !placesCategories.contains(subTypeName)) {
                placesCategories.add(subTypeName);
            }
            containsTop |= p.isTop();
        }

        bus.post(new SetFilterTypesEventPlaces(placesCategories, containsTop));
    }

    private void filterPlaces(List<Point> filtered, List<Point> points) {
        Set<String> namesInserted = new LinkedHashSet<>();
        for (Point p : points) {
            if (namesInserted.add(p.getName().toLowerCase())) {
                filtered.add(p);
            }
        }
    }

    /**
     * Sets 10 dp spacing and padding with clipToPadding off, so items are drawn inside the padding
     * as they scroll, and always uses one column.
     */
    public static void setupGridViewUI(final GridView gridView) {
        int p = ImageUtils.dp2px(10);
        gridView.setHorizontalSpacing(p);
        gridView.setVerticalSpacing(p);
        gridView.setPadding(p, p, p, p);
        gridView.setClipToPadding(false); // for padding around
        gridView.setGravity(Gravity.CENTER);

        if (BaseApp.isLarge()) {
        }
        gridView.setNumColumns(1);

        gridView.setBackgroundColor(Color.WHITE);
        gridView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_INSET);
    }

    /**
     * EventBus calls this on the main thread for each FilterEventsEvnt posted while the fragment
     * is registered.
     */
    public void onEventMainThread(FilterEventsEvnt e) {
        Log.d(TAG, "Going to filter places: " + e.getSelectedType());
        filterEvents(e.getSelectedType());
    }

    /**
     * Does nothing before the adapter exists or when the type equals currentCategory. Otherwise it
     * saves the choice, turns the empty warning off (the favourite case turns it back on), picks
     * the matching list and passes it to setSorted. For example, choosing the top tab builds the
     * top list once through getTop and wraps it read-only.
     */
    private void filterEvents(final String selectedType) {
        BasePoiAdapter<Point, ? extends View> adapter = getAdapter();
        //Do nothing if we are not ready to do anything
        if (adapter != null && !CodeUtils.equals(currentCategory, selectedType)) {
            currentCategory = selectedType;
            saveSelectedCategory();
            setEmptyWarningAllowed(false);

            if (selectedType.equals(allTabName)) {

                currentPoints = new UnmodifiableList<>(originalPoints);

            } else if (selectedType.equals(topTabName)) {

                currentPoints = new UnmodifiableList<>(getTop());

            } else if (selectedType.equals(favTabName)) {

                currentPoints = getFavs();
                setEmptyWarningAllowed(true);

            } else {

                currentPoints = filterByType(selectedType);

            }

            Log.d(TAG, "Filtered list size: " + currentPoints.size());
            Log.d(TAG, "Original list size: " + originalPoints.size());
            setSorted(currentPoints);
        }
    }

    /**
     * Matches on getSubTypeName, the same value getCategories collects, while the intent filter in
     * getPoints uses the sub-type name code.
     */
    private List<Point> filterByType(final String selectedType) {
        return ListUtils.select(originalPoints, new Predicate<Point>() {
            @Override
            public boolean evaluate(Point p) {
                return selectedType.equals(p.getSubTypeName());
            }
        });
    }

    /**
     * The cast needs ListUtils.select to return an ArrayList. The cached list holds until
     * onUpdated resets it.
     */
    private ArrayList<Point> getTop() {
        if (topPoints == null) {
            topPoints = (ArrayList<Point>) ListUtils.select(originalPoints, new Predicate<Point>() {
                @Override
                public boolean evaluate(Point p) {
                    return p.isTop();
                }
            });
        }
        return topPoints;
    }

    /**
     * Rebuilds the adapter each time an update event is posted.
     */
    public void onEventMainThread(UpdatePlacesEvent e) {
        Log.d(TAG, "Update adapter");
        setupAdapterAsync();
    }

    /**
     * Computed again on every call, so it reflects the current favourites.
     */
    private List<Point> getFavs() {
        return FavoritesManager.selectFavorites(originalPoints);
    }

    /**
     * In B2B mode on the favourite tab, the list is replaced only if the favourite count changed,
     * for example 4 shown but 3 favourites now. In every other case the adapter is just refreshed.
     */
    @Override public void onResume() {
        super.onResume();
        if (Registry.isB2B() && CodeUtils.equals(currentCategory, favTabName)) {
            List<Point> favs = getFavs();
            if (currentPoints.size() != favs.size()) {
                currentPoints = favs;
                setSorted(favs);
            }
        } else {
            BasePoiAdapter<Point, ? extends View> adapter = getAdapter();
            if (adapter != null) adapter.notifyDataSetChanged();
        }
    }

}
