/*
 * Hosts an AR fragment in manual mode and feeds it either one place point or the app's entity
 * location, under a translucent navigation bar with a close button. Because getArMode returns
 * MANUAL, the fragment calls back into setupAr from its own onCreate. In point mode the point
 * arrives asynchronously from the intent, so setupAr runs again once the point is fetched. The
 * "entity" extra, set by getIntentForEntity, chooses between the two flows.
 */
package pt.beware.wdaa.ar;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;

import bolts.Continuation;
import bolts.Task;

import com.renleren.common.CFActivity;
import com.renleren.common.utils.CFListUtils;
import com.renleren.common.utils.ImageUtils;

import java.util.List;

import pt.beware.RouteCore.Point;
import pt.beware.wdaa.BaseApp;
import pt.beware.wdaa.NavBar;
import pt.beware.wdaa.R;
import pt.beware.wdaa.common.ImageCache;
import pt.beware.wdaa.places.PlaceDetailActivity;
import pt.beware.wdaa.services.Entity;

public class ArActivity extends CFActivity implements ArFragment.ARDataSourceDelegate {
    /**
     * True when the screen shows the entity instead of a point; read from the "entity" intent
     * extra, which defaults to false.
     */
    private boolean displayEntity;
    private NavBar navBar;
    /**
     * The place being shown; null until the asynchronous fetch in onCreate completes, and never
     * set in entity mode.
     */
    private Point point;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.navbar_fragment);

        navBar = (NavBar) findViewById(R.id.navbar);
        navBar.noButtons();
        navBar.setBackgroundColor(Color.argb(150, 0, 0, 0));
        navBar.setSpaceOnRight();
        navBar.setBackButton();
        navBar.setBackButtonDrawable(ImageCache.getInstance().getIcon(ImageCache.Icon.CLOSE));
        ImageUtils.tint(navBar.getBackButton(), BaseApp.theme().colorOverImage());

        final ArFragment fragment = new ArFragment();
        getSupportFragmentManager().beginTransaction().add(R.id.container, fragment).commit();

        // The fragment also adopts this activity as its delegate in its onCreate, since the
        // activity implements the delegate interface.
        fragment.setDelegate(this);

        displayEntity = getIntent().getBooleanExtra("entity", false);

        if (!displayEntity) {
            // The commit above does not run at once, so the fragment may already have called
            // setupAr while point was still null; this continuation sets point and calls setupAr
            // again on the UI thread.
            PlaceDetailActivity.fetchPointFromIntent(getIntent()).onSuccess(new Continuation<Point, Void>() {
                @Override public Void then(Task<Point> task) throws Exception {
                    point = task.getResult();
                    setTitle(point.getName());
                    setupAr(fragment);
                    return null;
                }
            }, Task.UI_THREAD_EXECUTOR);
        }
    }

    /**
     * Mirrors the title onto the navigation bar; navBar is assigned at the start of onCreate,
     * before any call here.
     */
    @Override public void setTitle(CharSequence title) {
        super.setTitle(title);
        navBar.setTitle(title);
    }

    @Override public ArFragment.ARMode getArMode() {
        return ArFragment.ARMode.MANUAL;
    }

    @Override public List<Point> getPoints() {
        return null;
    }

    /**
     * Called by the fragment during its onCreate and by the point continuation; with no point and
     * no entity flag it does nothing.
     */
    @Override public void setupAr(final ArFragment arFragment) {
        if (point != null) {
            arFragment.setPoints(CFListUtils.list(point));
        }
        if (displayEntity) {
            ArDataSource3.ArPlace arPlace = new ArDataSource3.ArPlace();

            Entity entity = Entity.getEntity();
            String entityName = entity.getName();
            arPlace.setName(entityName);
            setTitle(entityName);
            arPlace.setLocation(entity.getLocation());

            arFragment.setArLocations(CFListUtils.list(arPlace));
        }
    }

    public static Intent getIntentForEntity(Context context) {
        Intent intent = new Intent(context, ArActivity.class);
        intent.putExtra("entity", true);
        return intent;
    }
}
