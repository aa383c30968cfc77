/*
 * Shows the stored nearby points as a list, with a map that can take its place. When the view is
 * created, the list gets its padding and header, and the points are read on a background thread.
 * Back on the UI thread, the adapter is filled and the map container and injector are set up.
 * Visibility changes reach the injector only once it exists.
 */
package pt.beware.wdaa.b2b.view;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import bolts.Continuation;
import bolts.Task;

import com.renleren.common.utils.Log;
import com.renleren.common.utils.ViewUtils;
import com.github.ksoichiro.android.observablescrollview.ObservableListView;

import java.util.List;
import java.util.concurrent.Callable;

import pt.beware.RouteCore.NearByPoint;
import pt.beware.wdaa.R;
import pt.beware.wdaa.entity.BaseFragment;
import pt.beware.wdaa.places.PlacesAdapter;
import pt.beware.wdaa.screens.GenericActivity;

public class B2BNearbyListFragment extends BaseFragment {

    private ObservableListView listView;
    /**
     * Written on a background thread and read on the UI thread only after the load task succeeds,
     * so the adapter and map never see it before it is filled.
     */
    private List<NearByPoint> nearbyPoints;

    public static B2BNearbyListFragment newInstance(Bundle args) {
        B2BNearbyListFragment fragment = new B2BNearbyListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Sets no arguments, unlike the overload above.
     */
    public static B2BNearbyListFragment newInstance() {
        B2BNearbyListFragment fragment = new B2BNearbyListFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_nearby, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        listView = (ObservableListView) view.findViewById(R.id.list);
        // Drops the list's top padding when the parent already supplies a header.
        if (parentHasHeader()) {
            ViewUtils.setPaddingTop(listView, 0);
        }
        addHeaderIfNeeded(listView, (ViewGroup) view.findViewById(R.id.root));

        Log.i(TAG, "Loading Nearby");
        getNearbyPoints();
    }

    //region Map & List
    private FrameLayout mapWrapper;

    private void getNearbyPoints() {
        Task.callInBackground(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                nearbyPoints = NearByPoint.getAll();
                return null;
            }
        }).onSuccess(new Continuation<Void, Void>() {
            @Override
            public Void then(Task<Void> task) throws Exception {
                initListView();
                setupMapStuff();
                return null;
            }
        }, Task.UI_THREAD_EXECUTOR);
    }

    /**
     * Creates the map container once, hidden, filling the root view. Later calls return the same
     * one. Needs getView() to be non-null, so it works only after onCreateView.
     */
    public View getMapWrapper() {
        if (mapWrapper == null) {
            ViewGroup parent = (ViewGroup) getView().findViewById(R.id.root);
            mapWrapper = new FrameLayout(getActivity());
            mapWrapper.setId(R.id.mapContainer);
            mapWrapper.setVisibility(View.GONE);
            parent.addView(mapWrapper, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
        return mapWrapper;
    }


    private void initListView() {
        listView.setAdapter(new PlacesAdapter(getActivity(), nearbyPoints));
    }

    /**
     * Stays null until loading finishes, and stays null for good when the activity is not a
     * GenericActivity.
     */
    private MapInjector mapInjector;

    private void setupMapStuff() {
        getMapWrapper();

        if (getActivity() instanceof GenericActivity) {
            mapInjector = new MapInjector(this, nearbyPoints, R.id.mapContainer) {
                @Override
                public void showMap(boolean show) {
                    super.showMap(show);
                    // The list and map are shown one at a time: the list is hidden whenever the
                    // map is shown.
                    listView.setVisibility(show ? View.GONE : View.VISIBLE);
                }
            };
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Visibility changes that arrive before the injector exists are dropped, not queued.
        if (mapInjector != null) {
            mapInjector.onUserVisible(isVisibleToUser);
        }
    }


    //endregion
}
