/*
 * Static entry points for the app's server calls. Most methods build a semicolon-separated
 * parameter string, or a full URL, and hand it to the singleton from MySightApi2.Get(), which
 * returns a bolts Task of the parsed type. The get methods send a query, while the load methods
 * pass a .json name instead. Several builders branch on Registry.isB2B() to drop consumer-only
 * parameters such as location, coordinates or source app. getContents also unwraps a wrapper
 * object whose deserialization hook normalizes every ViewContent.
 */
package pt.beware.wdaa.services;

import android.location.Location;
import android.net.Uri;
import android.support.annotation.Nullable;

import bolts.Continuation;
import bolts.Task;

import com.renleren.common.utils.CodeUtils;
import com.renleren.common.utils.JSONDeserializable;
import com.renleren.common.utils.Log;

import java.util.ArrayList;

import pt.beware.RouteCore.Event;
import pt.beware.RouteCore.Sync.MySightApi2;
import pt.beware.common.BewareApi;
import pt.beware.wdaa.BuildConfig;
import pt.beware.wdaa.common.Registry;
import pt.beware.wdaa.concierge.Pojos.Time;
import pt.beware.wdaa.screens.ViewContent;

public final class API {

    private static final String TAG = CodeUtils.getTag(API.class);

    private API() { }

    public static Task<Entity.EntityData> getEntity() {
        Log.d(TAG, "Overriding app id");
        Integer appId = Registry.getMobileAppId();
        // A stored value of -1 is mapped to null before it is passed to get4 as the app id.
        if (appId == -1) appId = null;

        int sourceAppId = MySightApi2.Get().getAppId();

        // Outside B2B the query also names the source application, so a source app id of 7 gives
        // "entities=true;sourceApplicationId=7"; in B2B the query is just "entities=true".
        String s = Registry.isB2B() ? "" : ";sourceApplicationId=" + sourceAppId;
        return MySightApi2.Get().get4("entities=true" + s, appId, Entity.EntityData.class);
    }

    public static Task<Entity.EntityData> getEntity(int appId) {
        // Same query with neither the B2B branch nor the source id, for an app id the caller
        // chooses.
        return MySightApi2.Get().get4("entities=true", appId, Entity.EntityData.class);
    }

    public static Task<Entity.EntityData> getEntitySilent(){
        return MySightApi2.Get().get("entities=true", Entity.EntityData.class);
    }

    public static Task<Entity.EntityData> loadEntity() {
        return MySightApi2.Get().load("entities.json", Entity.EntityData.class);
    }

    public static Task<pt.beware.RouteCore.NearByPoint.NearPointsData> getNearbyPoints() {
        return MySightApi2.Get().get("points=true", pt.beware.RouteCore.NearByPoint.NearPointsData.class);
    }

    public static Task<pt.beware.RouteCore.NearByPoint.NearPointsData> getNearbyPointsV2(String refLat, String refLon, String refRadius) {
        // In B2B the reference coordinates and radius are ignored and the plain points query is
        // sent; otherwise they are appended exactly as given.
        return Registry.isB2B() ? getNearbyPoints() : MySightApi2.Get().get("points=true;reflatitude=" + refLat + ";reflongitude=" + refLon + ";refradius=" + refRadius, pt.beware.RouteCore.NearByPoint.NearPointsData.class);
    }

    public static Task<Event.EventsData> getEvents(int locationID, @Nullable ArrayList<Integer> contentLevels, int tripProfile) {
        // Events for b2b
        if (Registry.isB2B()) {
            // B2B events take no location, content level or trip profile filters.
            return MySightApi2.Get().get("events=true", Event.EventsData.class);
        }

        //Events for b2c
        String parameters = "events=true" + (
                Registry.isB2B() ? "" : String.format(";locationid=%s;contentlevels=%s;tripprofiles=%s",
                        locationID, MySightApi2.getQueryParamFromList(contentLevels), tripProfile));

        String mobileAppId = Registry.getMobileAppIdStr();
        // The hospitality app id is added only when Registry has one, so an id of "5" appends
        // ";hospitalitymobileappid=5".
        if (mobileAppId != null) parameters += ";hospitalitymobileappid=" + mobileAppId;
        return MySightApi2.Get().get(parameters, Event.EventsData.class);
    }

    public static Task<LocationsB2C.LocationData> getLocations() {
        return MySightApi2.Get().get("entitylocations=true", LocationsB2C.LocationData.class);
    }

    public static Task<EntityLocation.LocationEntitiesData> getLocationsEntities(int locationid) {
        return MySightApi2.Get().get("locationentities=true;locationid=" + locationid, EntityLocation.LocationEntitiesData.class);
    }

    public static Task<EntityLocation.LocationEntitiesData> getLocationsEntitiesV2(int locationid, String lat, String lon, String hospitalityType){
        return MySightApi2.Get().get("locationentities=true;locationid=" + locationid + ";hospitalityType=" + hospitalityType + ";reflatitude=" + lat + ";reflongitude=" + lon, EntityLocation.LocationEntitiesData.class);
    }

    public static Task<EntityLocation.LocationEntitiesData> loadLocationsEntities() {
        return MySightApi2.Get().load("locationentities.json", EntityLocation.LocationEntitiesData.class);
    }

    public static Task<LocationsB2C.LocationData> loadLocationB2C() {
        return MySightApi2.Get().load("locations.json", LocationsB2C.LocationData.class);
    }

    public static Task<Configuration.ConfigurationData> getConfiguration() {
        return MySightApi2.Get().get("appbaseconfig=true", Configuration.ConfigurationData.class);
    }

    public static Task<Configuration.ConfigurationData> loadConfiguration() {
        return MySightApi2.Get().load("appbaseconfig.json", Configuration.ConfigurationData.class);
    }

    public static Task<Configuration.ConfigurationData> getConfigurationSilent(){
        return MySightApi2.Get().get("appbaseconfig=true", Configuration.ConfigurationData.class);
    }

    public static Task<Time> getTime(String lat, String lon){
        // The base address comes from the system property wdaa.server.url when it is set, else
        // from the built-in default. Latitude and longitude go into the query exactly as given,
        // and get3 takes a complete URL rather than a parameter string.
        return MySightApi2.Get().get3(System.getProperty("wdaa.server.url", "http://api.timezonedb.com") + "/?lat="+lat+"&lng="+lon+"&format=json&key=YOUR_TIMEZONEDB_API_KEY", Time.class);
    }

    public static Task<Void> sendCoordinatesSTG(Location location) {
        // Coordinates are formatted with %s, so they appear in Double.toString form.
        String params = String.format("appusagegeolocation=true;reflat=%s;reflong=%s;deviceid=%s", location.getLatitude(), location.getLongitude(), Registry.getDeviceId());

        int originalAppId = Registry.getOriginalAppId();
        // A group app id is added only when Registry reports a positive original app id; zero or
        // negative values are left out.
        if (originalAppId > 0) params += ";groupAppId=" + originalAppId;

        // This always targets the staging server, whatever the build, and appends the shared
        // instance's app id parameters after the request parameters. The POST body is empty.
        String finalUrl = BewareApi.ServerType.STAGING.getURL() + "?Request=%5B" + params + ";" + MySightApi2.Get().getAppIdParameters();
        return MySightApi2.Get().post3(finalUrl, "", Void.class);
    }

    public static Task<ServerResponse> getPin(CharSequence pin) {
        return MySightApi2.Get().get2("customerid=YOUR_CUSTOMER_ID;applicationid=12;pinvalidation=true;pin="+pin+"]", ServerResponse.class);
    }

    public static Task<EntityLocation.LocationEntitiesData> search(int locationId, String predicate) {
        // The free-text query is the only value passed through Uri.encode, so spaces or semicolons
        // in it cannot split the parameter string; the language is fixed to en.
        return MySightApi2.Get().get("hotelsearch=true;locationid="+locationId+";language=en;query="+Uri.encode(predicate), EntityLocation.LocationEntitiesData.class);
    }

    public static Task<ArrayList<ViewContent>> getContents(String contentsURL, String language) {

        // Replace null language for the working language
        String path = contentsURL.replaceFirst("language=null", "language=" + language);
        // Production builds fetch from the production server and all others from staging, so
        // contentsURL is treated as a path appended to that base.
        String baseUrl = BuildConfig.PROD ? BewareApi.URL_PRODUCTION : BewareApi.URL_STAGING;

        return MySightApi2.Get().get3(baseUrl + path, InternalViewContentsJSON.class)
                .onSuccess(new Continuation<InternalViewContentsJSON, ArrayList<ViewContent>>() {
                    @Override
                    public ArrayList<ViewContent> then(Task<InternalViewContentsJSON> task) throws Exception {
                        // Runs only when the request succeeded, so failed or cancelled tasks pass
                        // through unchanged while successful ones yield just the contents list.
                        return task.getResult().contents;
                    }
                });
    }

    /**
     * Matches the server JSON, whose contents array holds the items; afterDeserialization forwards
     * the cleanup to each ViewContent so blank links arrive as null.
     */
    protected class InternalViewContentsJSON implements JSONDeserializable {
        ArrayList<ViewContent> contents;

        @Override
        public void afterDeserialization() {
            for (ViewContent c : this.contents) {
                c.afterDeserialization();
            }
        }
    }

    /**
     * Carries the application id returned by pin validation.
     */
    public static class ServerResponse {
        int applicationid;

        public int getApplicationId() {
            return applicationid;
        }

        @Override
        public String toString() {
            return "ServerResponse{" +
                    "applicationid=" + applicationid +
                    '}';
        }
    }
}
