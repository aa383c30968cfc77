/*
 * Stores the app's top-level locations, each with coordinates, counts and a list of areas, in the
 * ORMLite locations table and exposes them as RouteCore content. fetch asks the API for every
 * location and hands the payload to processNewLocations. That method writes the rows through
 * BaseSync and saves only the translations for the configured languages. cacheFetch keeps the
 * fetched list in a static field that getCached hands out once. Areas arrive as a JSON list and
 * are persisted as a JSON string column, so getAreas and getAreasJson convert between the two
 * forms.
 */
package pt.beware.wdaa.services;

import android.location.Location;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import bolts.Continuation;
import bolts.Task;

import com.renleren.common.utils.CFListUtils;
import com.renleren.common.utils.CodeUtils;
import com.renleren.common.utils.TaskUtils;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.misc.BaseDaoEnabled;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import pt.beware.RouteCore.RCLocation;
import pt.beware.RouteCore.RouteCore;
import pt.beware.RouteCore.UI.BaseRouteCoreGoogleMapBridge;
import pt.beware.common.BaseSync;
import pt.beware.common.Localization;
import pt.beware.common.TranslationsJSON;

@DatabaseTable(tableName = LocationsB2C.TABLE_NAME)
public class LocationsB2C extends BaseDaoEnabled implements RouteCore.Content {
    public static final String TABLE_NAME = "locations";
    private static final String TAG = CodeUtils.getTag(LocationsB2C.class);

    /**
     * Lazily filled holder for the Location built from latitude and longitude. When it holds a
     * reference to itself, that marks a stored null.
     */
    private final AtomicReference<Object> location = new AtomicReference<>();

    public int getLocationId() {
        return locationId;
    }

    public int getEntityId() {
        return entityId;
    }

    public String getImageURL() {
        return imageURL;
    }

    public int getTotalPlaces() {
        return totalPlaces;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    @DatabaseField(id = true)
    private int locationId;
    @DatabaseField
    private int entityId;
    @DatabaseField
    private double latitude;
    @DatabaseField
    private double longitude;
    @DatabaseField
    private String nameCode;
    @DatabaseField
    private String descriptionCode;
    @DatabaseField
    private String imageURL;
    @DatabaseField
    private int totalPlaces;
    @DatabaseField
    private int totalCollections;
    @DatabaseField
    private int totalHotels;
    /**
     * useGetSet makes ORMLite read and write this column through getAreasJson and setAreasJson.
     */
    @DatabaseField(useGetSet = true)
    private String areasJson;
    /**
     * Filled by Gson from the payload's "areas" array. It is not a database column, so rows read
     * back from the database only have areasJson.
     */
    @SerializedName("areas")
    private ArrayList<Area> areasList;
    /**
     * Held in memory only; setLastDistance sets it.
     */
    private float lastDistance;
    /**
     * One-shot hand-off from cacheFetch to getCached.
     */
    private static List<LocationsB2C> cache;

    public Location getLocation() {
        Object value = this.location.get();
        if (value == null) {
            // Double-checked creation: the second read under the lock stops two threads from each
            // building and storing their own instance. Later calls return the same object.
            synchronized (this.location) {
                value = this.location.get();
                if (value == null) {
                    final Location actualValue = new RCLocation(this.latitude, this.longitude);
                    value = actualValue == null ? this.location : actualValue;
                    this.location.set(value);
                }
            }
        }
        // Turns the self-reference marker back into null for callers.
        return value == this.location ? null : (Location)value;
    }


    public float getLastDistance() {
        return lastDistance;
    }

    @Override
    public String getName() {
        return Localization.t(nameCode);
    }

    @Override
    public String getDescription() {
        return Localization.t(descriptionCode);
    }

    public void setLastDistance(@NonNull Location currentLocation) {
        // Location.distanceTo gives the distance in meters between the two points.
        this.lastDistance = getLocation().distanceTo(currentLocation);
    }

    public ArrayList<Area> getAreas() {
        // Prefers the list from the payload. Otherwise it parses areasJson on every call, so each
        // call returns a new list, and Gson returns null when areasJson is also null.
        return areasList != null ? areasList : (ArrayList<Area>) new Gson().fromJson(areasJson, new TypeToken<ArrayList<Area>>() {
        }.getType());
    }


    public String getAreasJson() {
        // Serializes only the first time. Once areasJson is set, later changes to areasList are
        // not written back to it.
        if (areasJson == null && areasList != null) {
            areasJson = new Gson().toJson(areasList);
        }
        return areasJson;
    }

    public void setAreasJson(String areasJson) {
        this.areasJson = areasJson;
    }

    public static long count() {
        return AppDatabaseHelper.getLocationsB2CDao().countOf();
    }

    public static Task<List<LocationsB2C>> fetch() {
        // onSuccess processes only a successful response; errors pass to the final continueWith.
        return API.getLocations()
                .onSuccess(new Continuation<LocationData, List<LocationsB2C>>() {
                    @Override
                    public List<LocationsB2C> then(Task<LocationData> task) throws Exception {
                        return processNewLocations(task.getResult());
                    }
                }).continueWith(TaskUtils.<List<LocationsB2C>>getPassThruLogErrorContinuation(TAG, "Error fetching LocationsB2C"));
    }

    public static Task<List<LocationsB2C>> cacheFetch() {
        // The cache is set only when the fetch succeeds; a failure leaves the previous value in
        // place.
        return fetch().onSuccess(new Continuation<List<LocationsB2C>, List<LocationsB2C>>() {
            @Override
            public List<LocationsB2C> then(Task<List<LocationsB2C>> task) throws Exception {
                cache = task.getResult();
                return cache;
            }
        });
    }

    public static List<LocationsB2C> getCached() {
        // Reading clears the field, so a second call returns null until cacheFetch runs again.
        List<LocationsB2C> cache = LocationsB2C.cache;
        LocationsB2C.cache = null;
        return cache;
    }

    private static List<LocationsB2C> processNewLocations(LocationData result) {
        // BaseSync.deleteAndStore receives the locations DAO and the new list for the table write.
        BaseSync.deleteAndStore(AppDatabaseHelper.getLocationsB2CDao(), result.locations);

        // Only the app's languages are kept before storing.
        result.translations.retainLanguages(new HashSet<>(Arrays.asList(Configuration.getConfiguration().getLanguages())));
        result.translations.store();

        return result.locations;
    }

    @NonNull
    public static List<LocationsB2C> getAll() {
        return AppDatabaseHelper.getLocationsB2CDao().queryForAll();
    }

    @Nullable
    public static LocationsB2C getByID(int locationId) {
        // Non-positive ids are treated as "no location" and return null without running a query.
        if (locationId <= 0) return null;
        List<LocationsB2C> all = AppDatabaseHelper.getLocationsB2CDao().queryForEq("locationId", locationId);
        return CFListUtils.first(all);
    }

    static class LocationData {
        List<LocationsB2C> locations;
        TranslationsJSON translations;
    }

    @NonNull
    public static List<LocationsB2C.Area> getAreas(int locationId) {
        LocationsB2C locationsB2C = getByID(locationId);
        // An unknown id gives an empty list instead of null.
        return locationsB2C != null ? locationsB2C.getAreas() : new ArrayList<Area>();
    }

    /**
     * One area of a location, deserialized by Gson from the areas array and persisted only inside
     * the parent's areasJson.
     */
    public static class Area implements BaseRouteCoreGoogleMapBridge.MapItem {
        int locationId;
        String nameCode;
        String descriptionCode;
        String imageURL;
        Double latitude;
        Double longitude;

        public int getLocationId() {
            return locationId;
        }

        public String getImageURL() {
            return imageURL;
        }

        public Double getLatitude() {
            return latitude;
        }

        public Double getLongitude() {
            return longitude;
        }

        public String getDescription() {
            return Localization.t(descriptionCode);
        }

        @Override
        public Double getItemLatitude() {
            return latitude;
        }

        @Override
        public Double getItemLongitude() {
            return longitude;
        }

        @Override
        public String getTitle() {
            return getName();
        }

        @Override
        public String getName() {
            return Localization.t(nameCode);
        }

        @Override
        public int getId() {
            // Reports the parent location's id, so every area of one location shares the same id.
            return locationId;
        }

        @Override
        public boolean hasLocation() {
            // Treats the exact point (0, 0) the same as missing coordinates, so such an area
            // counts as having no location.
            return latitude != null && longitude != null && (latitude != 0 || longitude != 0);
        }

        @Override
        public String toString() {
            return "Area{" +
                    "descriptionCode='" + Localization.t(descriptionCode) + '\'' +
                    ", locationId=" + locationId +
                    ", nameCode='" + Localization.t(nameCode) + '\'' +
                    ", imageURL='" + imageURL + '\'' +
                    ", latitude='" + latitude + '\'' +
                    ", longitude='" + longitude + '\'' +
                    '}';
        }
        public RCLocation getLocation() {
            // Builds a new RCLocation on every call.
            return new RCLocation(latitude,longitude);
        }
    }
}
