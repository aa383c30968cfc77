/*
 * Builds AR markers from free-form places, each a name, a location and an optional image. Places
 * without an image share a default picture that is decoded the first time it is needed. Every
 * marker gets the same POI radar icon, and getMarkers appends one marker per place to the
 * instance's list.
 */
package pt.beware.wdaa.ar;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;

import com.renleren.common.utils.CodeUtils;
import com.renleren.common.utils.Log;
import com.zenbetra.augmented_reality.data.DataSource;
import com.zenbetra.augmented_reality.ui.Marker;
import com.zenbetra.augmented_reality.ui.TargetMarker;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import lombok.Data;

import pt.beware.wdaa.R;

/**
 * Data source for a AR from arbitrary points.
 */
public class ArDataSource3 extends DataSource
{
    private static final String TAG = CodeUtils.getTag(ArDataSource3.class);
    /**
     * Decoded lazily by getDefaultImage and then kept for this instance.
     */
    private Bitmap cachedDefaultImage;

    @Data
    public static class ArPlace {
        String name;

        Location location;

        Bitmap image;
    }

    private Collection<ArPlace> points;
    private List<Marker> cachedMarkers = new ArrayList<Marker>();
    private Resources res;
    /**
     * Decoded on each construction rather than shared, unlike the static icons in ArDataSource.
     */
    private final Bitmap poiBitmap;

    public ArDataSource3(Resources res, Collection<ArPlace> points) {
        poiBitmap = BitmapFactory.decodeResource(res, pt.beware.wdaa.R.drawable.ar_poi);

        this.res = res;
        this.points = points;
    }

    public Bitmap getDefaultImage() {
        if (cachedDefaultImage==null) {
            cachedDefaultImage = BitmapFactory.decodeResource(res, R.drawable.aug_reality);
        }
        return cachedDefaultImage;
    }

    @Override public List<Marker> getMarkers()
    {
        for (ArPlace place : points) {
            cachedMarkers.add(getTargetMarker(place.name, place.location, place.image));
        }

        return cachedMarkers;
    }

    /**
     * location must be non-null because its coordinates are read for both the log line and the
     * marker; a null image falls back to getDefaultImage.
     */
    private TargetMarker getTargetMarker(String name, Location location, Bitmap image) {
        TargetMarker marker;
        Bitmap bitmap = image != null ? image : getDefaultImage();
        Log.v(TAG, name+" "+ location.getLatitude() +","+ location.getLongitude());
        marker = new TargetMarker(name, location.getLatitude(), location.getLongitude(), 0, bitmap);
        marker.radarIcon = poiBitmap;
        return marker;
    }

}
