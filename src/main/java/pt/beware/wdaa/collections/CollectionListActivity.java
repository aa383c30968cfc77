/*
 * Lists the collection routes. Stored routes are read on a background thread, dropping any with
 * zero stops, and shown on the UI thread. The collection sections are then synced, and the routes
 * are read again and shown. The routes field is reassigned only in UI-thread continuations, and
 * each result is copied into the adapter through setRoutesAndUpdate. Tapping a route opens its
 * detail screen through Router and logs the choice. initView must run before anything calls
 * setTitle, because the override writes to navBar.
 */
package pt.beware.wdaa.collections;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import bolts.Continuation;
import bolts.Task;

import com.renleren.common.CFActivity;
import com.renleren.common.utils.CFListUtils;
import com.renleren.common.utils.CodeUtils;
import com.renleren.common.utils.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;

import pt.beware.RouteCore.Route;
import pt.beware.RouteCore.RouteCoreHelper;
import pt.beware.wdaa.BaseApp;
import pt.beware.wdaa.Interactors.RouteInteractor;
import pt.beware.wdaa.NavBar;
import pt.beware.wdaa.R;
import pt.beware.wdaa.Router;
import pt.beware.wdaa.common.Registry;
import pt.beware.wdaa.common.keys.StatisticConstants;
import pt.beware.wdaa.menuHam.MenuHam;
import pt.beware.wdaa.services.Configuration;
import pt.beware.wdaa.util.Utils;

public class CollectionListActivity extends CFActivity implements BaseRouteListAdapter.RouteListHandler {

    public static final String TAG = CodeUtils.getTag(CollectionListActivity.class);

    public ListView list;
    CollectionListAdapter adapter;

    private View loadingContainer;
    private MenuHam menu;
    private List<Route> routes;
    private NavBar navBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.b2c_route_list);

        // Assigns navBar, which setTitle needs, and the loading view that showLoading uses.
        initView();

        // Gives the adapter an empty list so the list view exists before any data arrives.
        initList();

        // Cached routes are shown first, and the sync then runs either way. With no cached routes
        // the loading view stays until the post-sync reload, or until a failure is logged. If the
        // database read fails, the sync is skipped and no sync happens.
        getRoutes().onSuccess(new Continuation<List<Route>, Object>() {
            @Override
            public Object then(Task<List<Route>> task) throws Exception {
                routes = task.getResult();
                // Runs on the UI thread, so the showLoading and adapter updates below are safe.
                Log.d(TAG, "Got routes with size: " + routes.size());
                if (routes.isEmpty()) {
                    showLoading(true);
                } else {
                    updateUI();
                }
                return null;
            }
        }, Task.UI_THREAD_EXECUTOR).onSuccessTask(new Continuation<Object, Task<Void>>() {
            @Override
            public Task<Void> then(Task<Object> task) throws Exception {
                // onSuccessTask is skipped if the database read failed. A fault from the read or
                // the sync reaches continueWith below.
                return syncRoutes();
            }
        }).continueWith(new Continuation<Void, Object>() {
            @Override
            public Object then(Task<Void> task) throws Exception {
                // continueWith runs in every case, but only a faulted chain hides the loading
                // view.
                if (task.isFaulted()) {
                    Log.e(TAG, "Loading routes failed", task.getError());
                    showLoading(false);
                }
                return null;
            }
        }, Task.UI_THREAD_EXECUTOR);
    }

    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
        navBar.setTitle(title);
    }

    private void initView() {
        navBar = (NavBar) findViewById(R.id.navbar);
        navBar.noButtons();
        navBar.setDefaultColors();
        Utils.setElevation(true, navBar);
        // Uses the screen name from the intent extras when present, and otherwise the configured
        // routes label.
        String s = Utils.getAppScreenName(getIntent().getExtras());
        if (s == null) {
            s = Configuration.getConfiguration().getRoutesLabel("Label_wdaa_routes");
        }
        this.setTitle(s);
        setupMenuButton();

        loadingContainer = findViewById(R.id.loadingContainer);
        TextView loadingText = (TextView) findViewById(R.id.message);
        loadingText.setText("Getting the best collection for you...");
        loadingText.setTextColor(Configuration.getMainColor());

        if (Registry.isB2C()) {
            navBar.getTitleView().setAllCaps(true);
        }
    }

    private void setupMenuButton() {

        navBar.setSpaceOnRight();
        // B2B gets a back button. Otherwise the menu button opens MenuHam over the body frame, and
        // menu is only assigned in that branch.
        if (Registry.isB2B()) {
            navBar.setDefaultBackButton();
        } else {
            navBar.setDefaultMenuButton();
            menu = (MenuHam) findViewById(R.id.menuham);

            navBar.setMenuButtonClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view1) {
                    FrameLayout body = (FrameLayout) findViewById(R.id.body_drawerRouteList);
                    menu.openLayout(body);
                }
            });
        }
    }

    private void showLoading(boolean show) {
        // Guarded because the container may not exist in the layout.
        if (loadingContainer != null) loadingContainer.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    private void initList() {
        routes = new ArrayList<>();
        adapter = new CollectionListAdapter(this, routes, this);
        list = (ListView) findViewById(R.id.list);
        list.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    private Task<List<Route>> getRoutes() {
        Log.d(TAG, "Get routes from DB");
        return Task.callInBackground(new Callable<List<Route>>() {
            @Override
            public List<Route> call() throws Exception {
                List<Route> routes = RouteCoreHelper.getRegularRoutesSorted();
                // Removes through the iterator so the list is not modified during a for-each loop.
                // For example, stop counts 3, 0 and 5 leave two routes.
                for (Iterator<Route> routeIterator = routes.iterator(); routeIterator.hasNext(); ) {
                    Route r = routeIterator.next();
                    if (r.getStopCount() == 0) {
                        routeIterator.remove();
                    }
                }
                return routes;
            }
        });
    }

    private void updateUI() {
        // Nothing is shown until initList has created the adapter.
        if (adapter != null) {
            showLoading(false);
            Log.d(TAG, "Update the UI routes size: " + routes.size());
            adapter.setRoutesAndUpdate(routes);
        }
    }

    private Task<Void> syncRoutes() {
        Log.d(TAG, "Sync routes");

        // The interactor comes from the app-wide factory on each sync.
        RouteInteractor routeInteractor = BaseApp.interactorsFactory.getRouteInteractor();
        // Syncs both collection sections, then re-reads the database and refreshes on the UI
        // thread. A failure at any step skips the refresh and is passed on to the caller.
        return routeInteractor
                .syncRoutes(
                        CFListUtils.list(Route.AppSectionCode.COLLECTIONS, Route.AppSectionCode.COLLECTIONS_PLACES),
                        false)
                .onSuccessTask(new Continuation<Void, Task<List<Route>>>() {
                    @Override
                    public Task<List<Route>> then(Task<Void> task) throws Exception {
                        return getRoutes();
                    }
                })
                .onSuccessTask(new Continuation<List<Route>, Task<Void>>() {
                    @Override
                    public Task<Void> then(Task<List<Route>> task) throws Exception {
                        // Runs on the UI thread, so reassigning routes here cannot race the first
                        // load's callback.
                        routes = task.getResult();
                        Log.d(TAG, "Update the UI routes size: " + routes.size());
                        updateUI();
                        return null;
                    }
                }, Task.UI_THREAD_EXECUTOR);
    }

    @Override
    protected void onStart() {
        super.onStart();
        BaseApp.analyticsScreen("COLLECTIONS_SCREEN");
        StatisticConstants.Collections.list();
    }

    @Override
    public void onRouteClicked(Route route) {
        Log.d(TAG, "Route clicked: " + route.getId());
        Intent intent = Router.getCollectionDetailIntent(this, route);
        startActivity(intent);
        StatisticConstants.Collections.select(route);
    }
}
