/*
 * Holds a point read from JSON whose name codes, coordinates and media list arrive under their own
 * fields rather than the inherited ones. afterDeserialization copies them into the inherited point
 * fields, so getters such as getName, getLocation and getMultimedia work once it has run.
 * NearPointsData wraps a batch of these points with its translations and runs that step on each
 * point. Rows live in their own table and are read back through getAll and getById.
 */
package pt.beware.RouteCore;

import com.renleren.common.utils.CodeUtils;
import com.renleren.common.utils.JSONDeserializable;
import com.renleren.common.utils.Log;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.ToStringBuilder;

import pt.beware.common.TranslationsJSON;

/**
 * POIs close to this POI.
 */
@DatabaseTable(tableName = NearByPoint.TABLE_NAME)
public class NearByPoint extends Point implements JSONDeserializable {
    public static final String TABLE_NAME = "NearByPoints";
    private static final String TAG = CodeUtils.getTag(NearByPoint.class);
    private double latitude;
    private double longitude;
    String nameCode;
    String descriptionCode;
    String summaryCode;
    /**
     * Must be non-null by the time afterDeserialization runs, because transformMultimedias
     * iterates it directly.
     */
    @SerializedName("multimedias") List<ShittyMultimedias> shittyMultimediasList;
    @DatabaseField String subTypeMultimedia;
    @DatabaseField String subType;

    public static class NearPointsData implements JSONDeserializable {
        public List<NearByPoint> points;
        public TranslationsJSON translations;

        @Override public void afterDeserialization() {
            // Each point must be processed before use, since its inherited name codes and
            // coordinates stay unset until then; points must be non-null.
            for (NearByPoint point : points) point.afterDeserialization();
        }
    }

    static class ShittyMultimedias {
        String Multimedia;
        boolean IsDefault;
    }

    /**
     * Gson fills only this class's own fields, so this copies name, summary, description and
     * coordinates into the fields the inherited getters read.
     */
    @Override public void afterDeserialization() {
        code_name = nameCode;
        code_summary = summaryCode;
        code_description = descriptionCode;

        transformMultimedias();

        lat = latitude;
        lng = longitude;

    }

    public void transformMultimedias() {
        ArrayList<String> galleryUrls = new ArrayList<>();
        for (ShittyMultimedias shittyMultimedia : shittyMultimediasList) {
            // An entry marked default is inserted at the front so it becomes the first gallery
            // item: entries A, B (default), C give [B, A, C]; with two defaults, the later one
            // ends up first.
            if (shittyMultimedia.IsDefault) galleryUrls.add(0, shittyMultimedia.Multimedia);
            else galleryUrls.add(shittyMultimedia.Multimedia);
        }

        Log.d(TAG, "Transform multimedias galleryUrls: " + galleryUrls);
        Log.d(TAG, "Transform multimedias gallery: " + Multimedia.convertUrlListToFilenameList(galleryUrls));

        // getMultimedia may first build the object from the stored JSON string, and the converted
        // names then replace whatever it held under "gallery".
        getMultimedia().put("gallery", Multimedia.convertUrlListToFilenameList(galleryUrls));
    }

    public String getSubTypeMultimedia() {
        return subTypeMultimedia;
    }

    public String getSubType() {
        return subType;
    }

    public static List<NearByPoint> getAll() {
        return DatabaseHelper.getNearbyPointsDao().queryForAll();
    }

    public static NearByPoint getById(int id) {
        return DatabaseHelper.getNearbyPointsDao().queryForId(id);
    }

    @Override public String toString() {
        return new ToStringBuilder(this)
                .append("name", getName())
                .append("descr", StringUtils.substring(getDescription(), 0, 100))
                .toString();
    }
}
