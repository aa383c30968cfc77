/*
 * Shows a list of cities to choose from. The locations are loaded on a background thread and then
 * bound on the UI thread through LocationsCustomAdapter. Tapping a location stores its id in the
 * shared Registry, sets the trip-type screen's default background image and logs the choice before
 * opening the entity list. onCreate must set the content view and find the list before loading,
 * because the load callback sets the adapter on that list.
 */
package pt.beware.wdaa.city;

import android.os.Bundle;
import android.widget.ListView;

import bolts.Continuation;
import bolts.Task;

import com.renleren.common.CFActivity;
import com.renleren.common.utils.OpenNewActivity;

import java.util.List;
import java.util.concurrent.Callable;

import pt.beware.common.Localization;
import pt.beware.wdaa.BaseApp;
import pt.beware.wdaa.R;
import pt.beware.wdaa.chooseEntity.EntitiesListActivity;
import pt.beware.wdaa.common.Registry;
import pt.beware.wdaa.common.keys.StatisticConstants;
import pt.beware.wdaa.services.LocationsB2C;
import pt.beware.wdaa.tripType.ChooseTripTypeActivity;

public class ChooseCityActivity extends CFActivity {
    private ListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Localization.getLanguageCode();
        this.setContentView(R.layout.choosedestination);
        listView = (ListView) findViewById(R.id.gridLocations);
        // Runs after listView is assigned, since initLocations sets the adapter on it.
        loadLocations();
        BaseApp.analyticsScreen("DESTINATIONS_SCREEN");
    }

    private void loadLocations() {
        // getAll runs off the main thread, and onSuccess only runs if it neither faulted nor was
        // cancelled. On failure the list stays empty and nothing is shown or logged.
        Task.callInBackground(new Callable<List<LocationsB2C>>() {
            @Override
            public List<LocationsB2C> call() throws Exception {
                return LocationsB2C.getAll();
            }
        }).onSuccess(new Continuation<List<LocationsB2C>, Void>() {
            @Override
            public Void then(Task<List<LocationsB2C>> task) throws Exception {
                // Runs on UI_THREAD_EXECUTOR because setting the adapter touches views.
                initLocations(task.getResult());
                return null;
            }
        }, Task.UI_THREAD_EXECUTOR);
    }

    private void initLocations(List<LocationsB2C> locations) {
        LocationsCustomAdapter adapter = new LocationsCustomAdapter(this, R.layout.location_grid_item, locations);
        listView.setAdapter(adapter);
        adapter.setOnLocationClickListener(new LocationsCustomAdapter.OnLocationClick() {
            @Override
            public void onLocationClicked(LocationsB2C location) {
                // The location id and background image are stored before the next activity starts,
                // so they are in place when it opens.
                Registry.get().setLocationId(location.getLocationId());
                ChooseTripTypeActivity.setDefaultBackgroundImage(location.getImageURL());
                StatisticConstants.TripConfig.selectCity(location);
                OpenNewActivity.start(ChooseCityActivity.this, EntitiesListActivity.class);
            }
        });
    }
}
