/*
 * Shows a request screen for an entity request, choosing between a web page and a native form from
 * the extras placed by getIntent. onCreate reads the request type id, URL and optional title from
 * those extras and sets the nav bar title. It then adds a WebViewFragment when a URL is present,
 * or a RequestsFormFragment when the type id matches a configured request type, and finishes
 * otherwise.
 */
package pt.beware.wdaa.common.requests;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.Gravity;

import com.renleren.common.CFActivity;
import com.renleren.common.utils.Log;

import java.util.ArrayList;

import junit.framework.Assert;

import org.apache.commons.lang3.StringUtils;

import pt.beware.wdaa.NavBar;
import pt.beware.wdaa.R;
import pt.beware.wdaa.common.keys.StatisticConstants;
import pt.beware.wdaa.concierge.views.WebViewFragment;
import pt.beware.wdaa.services.Configuration;
import pt.beware.wdaa.services.Entity;

public class RequestFormActivity extends CFActivity {

    /**
     * This is the request type id that getAccommodationRequest looks for among the entity's
     * requests.
     */
    public static final int ACCOMMODATION_ID = 8;

    private NavBar navBar;

    @NonNull
    public static Intent getIntent(Context context, Entity.EntityRequest request) {
        Intent intent = new Intent(context, RequestFormActivity.class);
        intent.putExtras(RequestsFormFragment.builder().requestTypeId(request.getRequestTypeId()).requestURL(request.getRequestURL()).build());
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.simple_navbar_fragment);

        // navBar is assigned before any setTitle call, because the overridden setTitle below
        // writes to it.
        navBar = (NavBar) findViewById(R.id.navbar);
        navBar.noButtons();
        navBar.setDefaultBackButton();
        navBar.setSpaceOnRight();
        navBar.setDefaultColors();
        //noinspection deprecation
        navBar.getTitleView().setGravity(Gravity.CENTER);

        final RequestsFormFragment.Builder args = RequestsFormFragment.builderWithBundle(getIntent().getExtras());
        Integer requestTypeId = args.requestTypeId();
        String url = args.requestURL();
        String customTitle = args.title();

        // At least one of the type id or the URL is required; with neither, Assert.fail is
        // reached.
        if (requestTypeId == null && url == null) {
            Assert.fail("Request Type Id and URL are null!");
            finish();
            return;
        }
        Configuration.RequestType formType = null;
        // The type is looked up only when an id was given; an unknown id also leaves formType
        // null.
        if (requestTypeId != null) formType = Configuration.getConfiguration().getRequestTypeById(requestTypeId);

        if (formType == null) {
            setTitle(customTitle);
        } else {
            // defaultString falls back to the type's name only when customTitle is null, so an
            // empty custom title still wins.
            setTitle(StringUtils.defaultString(customTitle, formType.getName()));
        }

        // A URL takes priority over the form. If both a URL and a valid type id arrive, the web
        // page opens and the form is never built.
        if (url != null) {
            StatisticConstants.Requests.openWeb(args.contentType(), args.contentId());
            setFragment(WebViewFragment.newInstance(url));
            return;
        }

        if (formType == null) {
            Log.w(TAG, "NO FORM TYPE " + requestTypeId);
            finish();
            return;
        }

        StatisticConstants.Requests.openForm(args.contentType(), args.contentId());
        setFragment(RequestsFormFragment.newInstance(args.build()));
    }

    private void setFragment(Fragment fragment) {
        getSupportFragmentManager().beginTransaction().add(R.id.container, fragment).commit();
    }

    @Nullable
    public static Entity.EntityRequest getAccommodationRequest() {
        ArrayList<Entity.EntityRequest> list = Entity.getEntity().getEntityRequests();
        // Returns the first request whose type id equals 8, or null when none matches or the list
        // is empty.
        for (Entity.EntityRequest entityRequest : list) {
            if (entityRequest.getRequestTypeId() == ACCOMMODATION_ID) return entityRequest;
        }
        return null;
    }

    public static boolean hasBooking() {
        return getAccommodationRequest() != null;
    }

    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);

        navBar.setTitle(title);
    }
}
