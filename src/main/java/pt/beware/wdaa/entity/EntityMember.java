/*
 * Serializable member record filled by Gson, with lazily computed display values. The localized
 * name and the parsed location are held in transient caches, so they are rebuilt after
 * deserialization. setDistanceTo replaces the cached location with one built against a reference
 * location, and getDistance reads it, giving NaN when there are no coordinates.
 */
package pt.beware.wdaa.entity;

import android.location.Location;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.renleren.common.utils.CFLocation;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

import junit.framework.Assert;

import org.apache.commons.lang3.StringUtils;

import pt.beware.common.Localization;

public class EntityMember implements Serializable {
    /**
     * Gson maps the JSON keys "id" and "entityname" onto these fields.
     */
    @SerializedName("id") private int appId;
    @SerializedName("entityname") private String entityName;

    private String multimedia;
    private String listImage;

    private String lat;
    private String lon;

    public Integer locationId;
    @Nullable Integer country;
    Integer city;
    Integer continent;

    /**
     * Transient caches filled on first use; they are not serialized.
     */
    private transient CFLocation location;
    private transient String nameCache;

    public int getAppId() {
        return appId;
    }

    @NonNull
    public String getEntityName() {
        // Localizes entityName once and then reuses the cached result.
        if (nameCache == null) {
            Assert.assertNotNull(entityName);
            nameCache = Localization.tOtherLangs(entityName);
        }
        return nameCache;
    }

    @Nullable
    public String getMultimedia() {
        // listImage wins over multimedia, and blank values count as absent: listImage "  " with
        // multimedia "a.jpg" gives "a.jpg".
        String multimedia = StringUtils.stripToNull(listImage);
        if (multimedia == null) multimedia = StringUtils.stripToNull(this.multimedia);
        return multimedia;
    }

    @Nullable
    public CFLocation getLocation() {
        if (lat.isEmpty() || lon.isEmpty()) return null;
        // Accepts comma decimals: "38,7" parses as 38.7. The result is cached in location.
        if (location == null) location = new CFLocation(Double.parseDouble(lat.replace(",", ".")), Double.parseDouble(lon.replace(",", ".")));
        return location;
    }

    @Nullable
    public CFLocation setDistanceTo(Location from) {
        CFLocation location = getLocation();
        if (location == null) return null;
        // Replaces the cached location, so later getLocation and getDistance calls return this
        // instance.
        this.location = new CFLocation(location, from);
        return this.location;
    }

    /**
     * @return the distance, or NaN if this member has no location
     */
    public float getDistance() {
        CFLocation location = getLocation();
        return location == null ? Float.NaN : location.distance;
    }

    public Integer getLocationId() {
        return locationId;
    }

    @Nullable public Integer getCountry() {
        return country;
    }
}
