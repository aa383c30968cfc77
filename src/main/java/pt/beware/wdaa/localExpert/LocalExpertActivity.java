/*
 * Lists the local-expert routes returned by RouteCoreHelper and opens a collection detail screen
 * for a tapped route. onCreate first sets up the nav bar and an adapter with an empty list. It
 * then loads the routes on a background thread and passes them to the adapter on the UI thread.
 * The activity is the adapter's RouteListHandler, so taps come back through onRouteClicked. Nav
 * bar buttons depend on Registry: a back button in B2B mode, otherwise a menu button that opens
 * the MenuHam drawer over the body layout.
 */
package pt.beware.wdaa.localExpert;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import bolts.Continuation;
import bolts.Task;

import com.renleren.common.CFActivity;
import com.renleren.common.utils.CodeUtils;
import com.renleren.common.utils.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.apache.commons.lang3.StringUtils;

import pt.beware.RouteCore.Route;
import pt.beware.RouteCore.RouteCoreHelper;
import pt.beware.wdaa.BaseApp;
import pt.beware.wdaa.NavBar;
import pt.beware.wdaa.R;
import pt.beware.wdaa.Router;
import pt.beware.wdaa.collections.BaseRouteListAdapter;
import pt.beware.wdaa.collections.CollectionListAdapter;
import pt.beware.wdaa.common.Registry;
import pt.beware.wdaa.common.keys.StatisticConstants;
import pt.beware.wdaa.menuHam.MenuHam;
import pt.beware.wdaa.services.Configuration;
import pt.beware.wdaa.util.Utils;

public class LocalExpertActivity extends CFActivity implements BaseRouteListAdapter.RouteListHandler {

    public static final String TAG = CodeUtils.getTag(LocalExpertActivity.class);
    /**
     * Built in initList over an empty list; later results reach it through setRoutesAndUpdate.
     */
    CollectionListAdapter adapter;
    public ListView list;
    private NavBar navBar;
    /**
     * Starts as the empty list the adapter was built with, and the reference is later replaced by
     * the background result.
     */
    private List<Route> routes;
    private View loadingContainer;
    private MenuHam menu;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_local_expert);
        // initView must run first because it assigns navBar, which setTitle uses, and the loading
        // view that updateUI hides.
        initView();
        initList();
        // callInBackground keeps the query off the main thread, and the continuation runs on
        // UI_THREAD_EXECUTOR because it touches views. onSuccess skips the continuation if the
        // query failed.
        getRoutes().onSuccess(new Continuation<List<Route>, Object>() {
            @Override
            public Object then(Task<List<Route>> task) throws Exception {
                routes = task.getResult();
                // An empty result leaves the loading view showing and the adapter on its initial
                // empty list.
                if (!routes.isEmpty()) {
                    updateUI();
                }
                return null;
            }
        }, Task.UI_THREAD_EXECUTOR).onSuccess(new Continuation<Object, Object>() {
            @Override
            public Object then(Task<Object> task) throws Exception {
                return null;
            }
        });

        StatisticConstants.LocalExpert.list();
        BaseApp.analyticsScreen("LOCAL_EXPERT_SCREEN");

    }

    /**
     * Also copies the title into navBar, so this must not be called before initView assigns
     * navBar.
     */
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
        // defaultString gives "INSIDER TIPS" when getAppScreenName returns null.
        setTitle(StringUtils.defaultString(Utils.getAppScreenName(getIntent().getExtras()), "INSIDER TIPS"));
        navBar.setSpaceOnRight();

        if (Registry.isB2B()) {
            navBar.setDefaultBackButton();
        } else {
            navBar.setDefaultMenuButton();
            menu = (MenuHam) findViewById(R.id.menuham);
            navBar.setMenuButtonClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The drawer body is looked up again on every click rather than cached.
                    FrameLayout body = (FrameLayout) findViewById(R.id.body_drawerRouteList);
                    menu.openLayout(body);
                }
            });
        }

        // This check is separate from the B2B one, so the all-caps title is applied independently
        // of which button was chosen.
        if (Registry.isB2C()) {
            navBar.getTitleView().setAllCaps(true);
        }

        loadingContainer = findViewById(R.id.loadingContainer);
        TextView loadingText = (TextView) findViewById(R.id.message);
        loadingText.setText("Getting insider tips...");
        loadingText.setTextColor(Configuration.getMainColor());
    }

    private void showLoading(boolean show) {
        // The null guard lets this run even when the layout has no loadingContainer.
        if (loadingContainer != null)
            loadingContainer.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    private void initList() {
        routes = new ArrayList<>();
        adapter = new CollectionListAdapter(this, routes, this);

        list = (ListView) findViewById(R.id.list);
        list.setAdapter(adapter);

        // The list is still empty here, so this only draws the empty state.
        adapter.notifyDataSetChanged();
    }

    private Task<List<Route>> getRoutes() {
        Log.d(TAG, "Get routes from DB");
        return Task.callInBackground(new Callable<List<Route>>() {
            @Override
            public List<Route> call() throws Exception {
                // If this throws, the task fails and the UI continuation in onCreate does not run.
                return RouteCoreHelper.getLocalExpertRoutes();
            }
        });
    }

    private void updateUI() {
        // Updates only once initList has built the adapter; the loading view is hidden as the
        // routes arrive.
        if (adapter != null) {
            showLoading(false);
            Log.d(TAG, "Update the UI routes size: " + routes.size());
            adapter.setRoutesAndUpdate(routes);
        }
    }


    @Override
    public void onRouteClicked(Route route) {
        // The adapter calls this through RouteListHandler because initList passed this activity as
        // the handler.
        Intent intent = Router.getCollectionDetailIntent(this, route);
        startActivity(intent);
    }
}
