/*
 * Central static factory for the Intents that move between the app's screens. Content details
 * (places, events, collections, the city, view contents) all go through PlaceIntentBuilder aimed
 * at ContentDetailActivity. Screens built from a configured AppView or AppScreen open in
 * GenericActivity. The home activity is picked from the B2B flag in Registry. The three sync
 * intents restart SplashScreen as the root of a new task, and differ only in their extras.
 */
package pt.beware.wdaa;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;

import com.renleren.common.CFActivity;
import com.renleren.common.utils.CodeUtils;
import com.renleren.common.utils.Log;
import com.renleren.common.utils.UrlUtils;

import pt.beware.RouteCore.Event;
import pt.beware.RouteCore.Point;
import pt.beware.RouteCore.Route;
import pt.beware.wdaa.ar.ArActivity;
import pt.beware.wdaa.b2b.view.B2BHomeActivity;
import pt.beware.wdaa.b2b.view.ChooseGroupMemberActivity;
import pt.beware.wdaa.chooseEntity.EntitiesListActivity;
import pt.beware.wdaa.common.Registry;
import pt.beware.wdaa.content.ContentDetailActivity;
import pt.beware.wdaa.content.EntityDetailActivity;
import pt.beware.wdaa.content.PlaceIntentBuilder;
import pt.beware.wdaa.entity.EntityIntent;
import pt.beware.wdaa.favorites.FavoritesActivity;
import pt.beware.wdaa.home.HomeActivity;
import pt.beware.wdaa.places.PlacesActivity;
import pt.beware.wdaa.screens.AppScreen;
import pt.beware.wdaa.screens.AppView;
import pt.beware.wdaa.screens.GenericActivity;
import pt.beware.wdaa.screens.ScreenType;
import pt.beware.wdaa.screens.ViewContent;
import pt.beware.wdaa.screens.ViewType;
import pt.beware.wdaa.services.Configuration;
import pt.beware.wdaa.util.Utils;

public final class Router {

    private static final String TAG = CodeUtils.getTag(Router.class);

    /**
     * Returns the builder unbuilt, so the caller adds the content to show before calling build().
     */
    public static PlaceIntentBuilder getPlaceDetailIntentBuilder(Context ctx) {
        Log.d(TAG, Log.tagParentAndSelf());
        return new PlaceIntentBuilder(ctx, ContentDetailActivity.class);
    }

    public static Intent getEventDetailIntent(Context ctx, int id) {
        Log.d(TAG, Log.tagParentAndSelf());
        return new PlaceIntentBuilder(ctx, ContentDetailActivity.class).eventId(id).build();
    }

    public static Intent getEventDetailIntent(Context ctx, Event event) {
        Log.d(TAG, Log.tagParentAndSelf());
        // Uses only the event's id, and a null event throws here.
        return getEventDetailIntent(ctx, event.getId());
    }

    public static Intent getCollectionDetailIntent(Context ctx, int id) {
        Log.d(TAG, Log.tagParentAndSelf());
        return new PlaceIntentBuilder(ctx, ContentDetailActivity.class).collection(id).build();
    }

    public static Intent getCollectionDetailIntent(Context ctx, Route collection) {
        Log.d(TAG, Log.tagParentAndSelf());
        return getCollectionDetailIntent(ctx, collection.getId());
    }

    /**
     * Every entity intent gets its target class from this one method.
     */
    public static Class<? extends CFActivity> getEntityClass() {
        Log.d(TAG, Log.tagParentAndSelf());
        return EntityDetailActivity.class;
    }

    public static Intent getEntityIntent(Context ctx) {
        Log.d(TAG, Log.tagParentAndSelf());
        return new Intent(ctx, getEntityClass());
    }

    public static Intent getEntityIntent(Context ctx, int id) {
        Log.d(TAG, Log.tagParentAndSelf());
        return EntityIntent.getIntent(ctx, id, getEntityClass());
    }

    public static Intent getFavoritesIntent(Context ctx) {
        Log.d(TAG, Log.tagParentAndSelf());
        return new Intent(ctx, FavoritesActivity.class);
    }

    public static Intent getSingleScreenIntent(Context ctx, AppScreen screen) {
        Log.d(TAG, Log.tagParentAndSelf());
        // The screen is attached to the intent by Utils.setAppScreenCustom, so GenericActivity can
        // host any single screen.
        return Utils.setAppScreenCustom(new Intent(ctx, GenericActivity.class), screen);
    }

    public static Intent getSingleViewIntent(Context ctx, AppView view) {
        Log.d(TAG, Log.tagParentAndSelf());
        // Wraps a single view in a screen of its own before launching it.
        return getSingleScreenIntent(ctx, AppScreen.makeScreen(view));
    }

    public static Intent getContactsIntent(Context ctx) {
        // The CONTACTS view of the ENTITY screen is read from the current configuration on each
        // call. The facilities and nearby intents below follow the same pattern.
        final AppView view = Configuration.getConfiguration().getViewOfScreen(ViewType.CONTACTS, ScreenType.ENTITY);
        Log.d(TAG, Log.tagParentAndSelf());
        return getSingleViewIntent(ctx, view);
    }

    public static Intent getFacilitiesIntent(Context ctx) {
        final AppView view = Configuration.getConfiguration().getViewOfScreen(ViewType.FACILITIES, ScreenType.ENTITY);
        Log.d(TAG, Log.tagParentAndSelf());
        return getSingleViewIntent(ctx, view);
    }

    public static Intent getNearbyIntent(Context ctx) {
        final AppView view = Configuration.getConfiguration().getViewOfScreen(ViewType.NEARBY, ScreenType.ENTITY);
        Log.d(TAG, Log.tagParentAndSelf());
        return getSingleViewIntent(ctx, view);
    }

    public static Intent getRequestsIntent(Context ctx) {
        // Unlike the views above, the requests screen is made here from a label key and the
        // REQUESTS type, not taken from configuration.
        final AppScreen screen = AppScreen.makeScreen("Label_wdaa_requests_tab", ViewType.REQUESTS);
        Log.d(TAG, Log.tagParentAndSelf());
        return getSingleScreenIntent(ctx, screen);
    }

    public static Intent getArIntent(Context ctx, Point crp) {
        Log.d(TAG, Log.tagParentAndSelf());
        return new PlaceIntentBuilder(ctx, ArActivity.class).point(crp).build();
    }

    public static Intent getEntityArIntent(Context context) {
        Log.d(TAG, Log.tagParentAndSelf());
        return ArActivity.getIntentForEntity(context);
    }

    public static Intent getHomeIntent(Context ctx) {
        return new Intent(ctx, getHomeActivityClass());
    }

    public static Class<? extends CFActivity> getHomeActivityClass() {
        // The B2B flag is read on every call, so the home target follows the current registry
        // state.
        return Registry.isB2B() ? B2BHomeActivity.class : HomeActivity.class;
    }

    public static Intent getCityIntent(Context context) {
        // The city id comes from Registry when the intent is built.
        return new PlaceIntentBuilder(context, ContentDetailActivity.class).cityId(Registry.getLocationId()).build();
    }

    @NonNull
    public static Intent getChoosePartnerIntent(Context context) {
        return new Intent(context, EntitiesListActivity.class);
    }

    @NonNull
    public static Intent getFullSyncIntent(Context context) {
        final Intent i = new Intent(context, SplashScreen.class);
        // NEW_TASK together with CLEAR_TASK clears the current back stack, so SplashScreen starts
        // as the only activity.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // The "delete_data" extra is the only thing that tells this full sync apart from
        // getSyncIntent.
        i.putExtra("delete_data", true);
        return i;
    }

    @NonNull
    public static Intent getSyncIntent(Context context) {
        final Intent i = new Intent(context, SplashScreen.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        return i;
    }

    @NonNull
    public static Intent getSyncDownloadAllIntent(Context context) {
        final Intent i = new Intent(context, SplashScreen.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        // The "download_all" extra marks this sync apart from the plain one.
        i.putExtra("download_all", true);
        return i;
    }

    @NonNull
    public static Intent getGroupMemberListIntent(Context context) {
        final Intent intent = new Intent(context, ChooseGroupMemberActivity.class);
        // Sets the "NO_BACK" extra on the group member chooser.
        intent.putExtra("NO_BACK", true);
        return intent;
    }

    public static Intent getViewContentIntent(final Context context, final ViewContent vc) {
        return getPlaceDetailIntentBuilder(context).viewContent(vc).build();
    }

    public static Intent getPlaceListIntent(final Context context) {
        return new Intent(context, PlacesActivity.class);
    }

    public static Intent getPlaceListForCategoryIntent(final Context context, final String string) {
        final Intent intent = new Intent(context, PlacesActivity.class);
        // The category is passed as a plain string under "selected_category".
        intent.putExtra("selected_category", string);
        return intent;
    }

    public static Intent getCallPhoneIntent(final String tel) {
        // The number is appended after "tel:" exactly as given.
        return UrlUtils.intentForUrl("tel:" + tel);
    }
}
