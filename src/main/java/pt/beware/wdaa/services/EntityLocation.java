/*
 * Keeps a local copy of the points of interest ("entities") that belong to one location, stores
 * them through ORMLite in the entities table and shows them on the map through the MapItem
 * interface. getEntities picks a coordinate pair, either the currently selected device position or
 * the stored city's position, and passes it to fetchV2. fetchV2 and fetch ask the API for a
 * LocationEntitiesData payload and pass it to processNewLocations. processNewLocations upserts
 * every entity, deletes rows whose entityId was not in the payload, stores the translations and
 * downloads the images. The static queries then read the stored rows back, and the text getters
 * resolve their codes through Localization.t at call time.
 */
package pt.beware.wdaa.services;

import android.location.Location;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import bolts.Continuation;
import bolts.Task;

import com.renleren.common.utils.CFLocation;
import com.renleren.common.utils.CodeUtils;
import com.renleren.common.utils.JSONDeserializable;
import com.renleren.common.utils.Log;
import com.renleren.common.utils.TaskUtils;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.misc.BaseDaoEnabled;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import pt.beware.RouteCore.Multimedia;
import pt.beware.RouteCore.UI.BaseRouteCoreGoogleMapBridge;
import pt.beware.common.Localization;
import pt.beware.common.TranslationsJSON;
import pt.beware.wdaa.common.LocationManager;
import pt.beware.wdaa.common.Registry;
import pt.beware.wdaa.old_stuff.MultimediaDownloader;

@DatabaseTable(tableName = "entities")
public class EntityLocation extends BaseDaoEnabled implements JSONDeserializable, BaseRouteCoreGoogleMapBridge.MapItem {
    private static final String TAG = CodeUtils.getTag(EntityLocation.class);
    @DatabaseField(id = true)
    int entityId;
    @DatabaseField
    int entityOriginalId;
    @DatabaseField
    int locationId;
    @DatabaseField
    String nameCode;
    @DatabaseField
    String shortNameCode;
    @DatabaseField
    String descriptionCode;
    @DatabaseField
    int mobileApplicationId;
    @DatabaseField
    String imageRepositoryPath;
    @DatabaseField
    String imageFileName;
    @DatabaseField
    String imageURL;
    @DatabaseField
    String latitude;
    @DatabaseField
    String longitude;
    @DatabaseField
    int hospitalityTypeId;
    @DatabaseField
    boolean isPartner;

    /**
     * Nested object from the JSON payload. When it is present, afterDeserialization copies its
     * values over the flat fields.
     */
    LocationsEntities locationsEntities;
    /**
     * Parsed from the coordinate strings on first use by getLocation and reused afterwards, unless
     * setLocation replaces it.
     */
    private CFLocation location;
    /**
     * Filled in by callers through setLastCalculatedDistance; nothing in this class computes it.
     */
    private float lastCalculatedDistance;
    private Multimedia multimediaObj;

    @Nullable
    public CFLocation getLocation() {
        // Empty coordinate text means there is no position, so the method returns null instead of
        // failing on a parse.
        if (latitude.isEmpty() || longitude.isEmpty()) return null;
        if (location == null) {
            // Commas become dots so that decimal-comma text parses: "38,72" becomes "38.72" and
            // then 38.72. The result is kept in the field, so later changes to latitude or
            // longitude are not seen by this getter.
            location = new CFLocation(
                    Double.valueOf(latitude.replace(",", ".")),
                    Double.valueOf(longitude.replace(",", ".")));
        }
        return location;
    }

    public void setLocation(CFLocation location) {
        this.location = location;
    }

    public float getLastCalculatedDistance() {
        return lastCalculatedDistance;
    }

    public void setLastCalculatedDistance(float lastCalculatedDistance) {
        this.lastCalculatedDistance = lastCalculatedDistance;
    }

    public int getEntityOriginalId() {
        return entityOriginalId;
    }

    public int getEntityId() {
        return entityId;
    }

    public int getLocationId() {
        return locationId;
    }

    /**
     * Returns the localized text for the stored code, not the code itself. getDescriptionCode
     * works the same way.
     */
    public String getShortNameCode() {
        return Localization.t(shortNameCode);
    }

    public String getDescriptionCode() {
        return Localization.t(descriptionCode);
    }

    public int getMobileApplicationId() {
        return mobileApplicationId;
    }

    public String getImageRepositoryPath() {
        return imageRepositoryPath;
    }

    public String getImageFileName() {
        return imageFileName;
    }

    public String getImageURL() {
        return imageURL;
    }

    public String getLatitude() {
        return latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public int getHospitalityTypeId() {
        return hospitalityTypeId;
    }

    public boolean isPartner() {
        return isPartner;
    }

    @Override
    public void afterDeserialization() {
        // Payloads in the nested shape carry their values under locationsEntities. Copying them
        // here lets both shapes fill the same persisted fields. entityOriginalId is not part of
        // the nested shape, so it keeps whatever value the payload set directly.
        if (locationsEntities != null) {
            entityId = locationsEntities.entityId;
            locationId = locationsEntities.locationId;
            nameCode = locationsEntities.nameCode;
            shortNameCode = locationsEntities.shortNameCode;
            descriptionCode = locationsEntities.descriptionCode;
            mobileApplicationId = locationsEntities.mobileApplicationId;
            imageRepositoryPath = locationsEntities.imageRepositoryPath;
            imageFileName = locationsEntities.imageFileName;
            imageURL = locationsEntities.imageURL;
            latitude = locationsEntities.latitude;
            longitude = locationsEntities.longitude;
            hospitalityTypeId = locationsEntities.hospitalityTypeId;
            isPartner = locationsEntities.isPartner;
        }
    }

    private static LocationEntitiesData fetchCache;

    public static Task<List<EntityLocation>> getEntities() {
        // A device-selected position wins. Without one, the coordinates of the stored location
        // with Registry's id are used instead.
        Location location = LocationManager.getManager().getCurrentSelectedLocation();
        String lat, lon;
        if (location == null) {
            Log.d(TAG, "Location is null get city loc");
            LocationsB2C city = LocationsB2C.getByID(Registry.getLocationId());
            // Coordinates go to the API as text, so 38.72 is sent as "38.72".
            lat = String.valueOf(city.getLatitude());
            lon = String.valueOf(city.getLongitude());
        } else {
            lat = String.valueOf(location.getLatitude());
            lon = String.valueOf(location.getLongitude());
        }
        // No hospitality type filter is passed on this path.
        return fetchV2(Registry.getLocationId(), lat, lon, null);
    }

    public static Task<List<EntityLocation>> fetchV2(int locationId, String lat, String lon, String hospitalityType) {
        // onSuccess runs processNewLocations only when the request succeeded. A failure from the
        // request or from processing skips ahead to the final continueWith.
        return API.getLocationsEntitiesV2(locationId, lat, lon, hospitalityType)
                .onSuccess(new Continuation<LocationEntitiesData, List<EntityLocation>>() {
                    @Override
                    public List<EntityLocation> then(Task<LocationEntitiesData> task) throws Exception {
                        return processNewLocations(task.getResult());
                    }
                }).continueWith(TaskUtils.getPassThruLogErrorContinuation(TAG, "Error fetching LocationsB2C"));
    }

    /**
     * Same pipeline as fetchV2, but through the endpoint that takes only the location id.
     */
    public static Task<List<EntityLocation>> fetch(int locationId) {
        return API.getLocationsEntities(locationId)
                .onSuccess(new Continuation<LocationEntitiesData, List<EntityLocation>>() {
                    @Override
                    public List<EntityLocation> then(Task<LocationEntitiesData> task) throws Exception {
                        return processNewLocations(task.getResult());
                    }
                }).continueWith(TaskUtils.getPassThruLogErrorContinuation(TAG, "Error fetching LocationsB2C"));
    }

    /**
     * Writes to the database and starts downloads on the continuation's thread. The returned list
     * is the payload's own entity list.
     */
    public static List<EntityLocation> processNewLocations(LocationEntitiesData data) {
        MultimediaDownloader downloader = new MultimediaDownloader();

        ArrayList<Integer> ids = new ArrayList<>();
        RuntimeExceptionDao<EntityLocation, Integer> dao = AppDatabaseHelper.getLocationsB2CEntitiesDao();
        for (EntityLocation entityLocation : data.entities) {
            // Upserts by entityId, so fetching the same entity again replaces its row instead of
            // adding a duplicate.
            dao.createOrUpdate(entityLocation);
            ids.add(entityLocation.getEntityId());
            // Every entity's image URL is queued here, but the downloads start only after the
            // database and translations are updated.
            downloader.addURL(entityLocation.imageURL);
        }

        // Delete all not in the list.
        try {
            DeleteBuilder<EntityLocation, Integer> deleteBuilder = dao.deleteBuilder();
            // Removes rows whose entityId is absent from this payload, so the table mirrors the
            // last response. For example, stored ids 1, 2 and 3 with payload ids 2, 3 and 4 leave
            // rows 2, 3 and 4.
            deleteBuilder.where().notIn("entityId", ids);
            deleteBuilder.delete();
        } catch (SQLException e) {
            // A failed delete is only logged. Translations and images are still processed, and the
            // list is still returned.
            Log.e(TAG, "" + e.getMessage(), e);
        }

        data.translations.store();

        downloader.download();
        return data.entities;
    }

    @NonNull
    public static List<EntityLocation> getAll() {
        try {
            // Query errors are logged and turned into an empty list, so callers never receive
            // null.
            return AppDatabaseHelper.getLocationsB2CEntitiesDao().queryBuilder().query();
        } catch (SQLException e) {
            Log.e(TAG, "" + e.getMessage(), e);
        }
        return Collections.emptyList();
    }

    public static EntityLocation getByOriginaEntitylId(int ID) {
        try {
            Log.d("EntityLocation", "getByOriginaEntitylId: " + ID);
            // Matches on entityOriginalId, the same value getId reports to the map, so a map
            // item's id can be looked up here. Returns null when no row matches or the query
            // fails.
            return AppDatabaseHelper.getLocationsB2CEntitiesDao().queryBuilder().where().eq("entityOriginalId", ID).queryForFirst();
        } catch (SQLException e) {
            Log.e(TAG, "" + e.getMessage(), e);
        }
        return null;
    }

    @NonNull
    public static List<EntityLocation> getWithID(int ID) {
        try {
            // Uses a greater-or-equal test, so rows whose hospitalityTypeId is ID or higher are
            // returned. For example, ID 2 returns types 2, 3 and up.
            return AppDatabaseHelper.getLocationsB2CEntitiesDao().queryBuilder().where().ge("hospitalityTypeId", ID).query();
        } catch (SQLException e) {
            Log.e(TAG, "" + e.getMessage(), e);
        }
        return Collections.emptyList();
    }

    @NonNull
    public static List<EntityLocation> getAllValid() {
        try {
            return getLocationIntegerQueryBuilder().query();
        } catch (SQLException e) {
            Log.e(TAG, "" + e.getMessage(), e);
        }
        return Collections.emptyList();
    }

    public static long count() {
        return AppDatabaseHelper.getLocationsB2CEntitiesDao().countOf();
    }

    public static long validCount() {
        try {
            // Query failures are logged and counted as 0.
            return getLocationIntegerQueryBuilder().countOf();
        } catch (SQLException e) {
            Log.e(TAG, "" + e.getMessage(), e);
        }
        return 0;
    }

    /**
     * Builds a new query builder on every call, so conditions added by one caller do not carry
     * over to another. getAllValid and validCount both use it.
     */
    private static QueryBuilder<EntityLocation, Integer> getLocationIntegerQueryBuilder() {
        return AppDatabaseHelper.getLocationsB2CEntitiesDao().queryBuilder();
    }

    /**
     * Like getLocation, decimal commas become dots before parsing.
     */
    @Override
    public Double getItemLatitude() {
        return Double.parseDouble(latitude.replace(",", "."));
    }

    @Override
    public Double getItemLongitude() {
        return Double.parseDouble(longitude.replace(",", "."));
    }

    @Override
    public int getId() {
        // The map identifies entities by entityOriginalId rather than by the table key entityId.
        return entityOriginalId;
    }

    @Override
    public String getTitle() {
        return Localization.t(nameCode);
    }

    @Override
    public String getName() {
        return Localization.t(nameCode);
    }

    /**
     * True only when both coordinate strings are present and non-empty.
     */
    @Override
    public boolean hasLocation() {
        return latitude != null && longitude != null && !latitude.isEmpty() && !longitude.isEmpty();
    }

    /**
     * Top-level API payload: the entity list plus the translations that processNewLocations
     * stores.
     */
    public static class LocationEntitiesData implements JSONDeserializable {
        List<EntityLocation> entities;
        TranslationsJSON translations;

        @Override
        public void afterDeserialization() {
            // Runs each entity's own copy step, so each entity's nested values reach its flat
            // fields once the wrapper is deserialized.
            for (EntityLocation entityLocation : entities) {
                entityLocation.afterDeserialization();
            }
        }
    }

    /**
     * Shape of the nested per-entity JSON object. It has no entityOriginalId.
     */
    private static class LocationsEntities {
        int entityId;
        int locationId;
        String nameCode;
        String shortNameCode;
        String descriptionCode;
        int mobileApplicationId;
        String imageRepositoryPath;
        String imageFileName;
        String imageURL;
        String latitude;
        String longitude;
        int hospitalityTypeId;
        boolean isPartner;
    }
}
