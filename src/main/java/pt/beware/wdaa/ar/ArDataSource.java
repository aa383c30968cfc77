/*
 * Turns route points into AR target markers, each with a photo or a generated icon plus a radar
 * icon chosen by point type. The radar bitmaps are decoded from resources once and shared through
 * static fields, and the constructors load them before any markers are built. getMarkers walks the
 * points given at construction and appends each new marker to the instance's list.
 */
package pt.beware.wdaa.ar;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.annotation.NonNull;

import com.renleren.common.utils.CodeUtils;
import com.renleren.common.utils.ImageUtils;
import com.renleren.common.utils.Log;
import com.renleren.common.utils.UIL;
import com.zenbetra.augmented_reality.data.DataSource;
import com.zenbetra.augmented_reality.ui.Marker;
import com.zenbetra.augmented_reality.ui.TargetMarker;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import pt.beware.RouteCore.Point;
import pt.beware.RouteCore.RoutePoint;
import pt.beware.wdaa.MySightPOI;
import pt.beware.wdaa.R;

public class ArDataSource extends DataSource
{
    private static final String TAG = CodeUtils.getTag(ArDataSource.class);

    private List<Marker> cachedMarkers = new ArrayList<Marker>();
    private Collection<Point> points;

    /**
     * Leaves points null, so this form suits subclasses that supply their own getMarkers.
     */
    public ArDataSource(@NonNull Resources res) {
        getBitmaps(res);
    }

    public ArDataSource(@NonNull Resources res, Collection<Point> points) {
        this(res);
        this.points = points;
    }

    /**
     * Shared by every instance and by subclasses; filled on the first construction and reused
     * after that.
     */
    protected static Bitmap stopBitmap = null, poiBitmap = null, pubBitmap = null;

    /**
     * Only stopBitmap guards the decode, so the three radar icons are loaded together once, while
     * TargetMarker.ArMarker is decoded again on each construction.
     */
    private void getBitmaps(Resources res)
    {
        if (stopBitmap == null) {
            stopBitmap = BitmapFactory.decodeResource(res, R.drawable.ar_stop);
            poiBitmap = BitmapFactory.decodeResource(res, R.drawable.ar_poi);
            pubBitmap = BitmapFactory.decodeResource(res, R.drawable.ar_pub);
        }
        TargetMarker.ArMarker = BitmapFactory.decodeResource(res, R.drawable.ar);
    }

    @Override public List<Marker> getMarkers()
    {
        for (Point c : points) {
            Marker ma;
            if (c instanceof RoutePoint || (c.getType() == Point.PointType.POI && c.getFirstGalleryUrl() != null)) {
                // Route and POI points use their first image. Others will create a generic icon.
                Bitmap image = UIL.getImage(c.getFirstGalleryUrl(), ImageUtils.dp2px(50));
                ma = getTargetMarker(c, image);
            } else {
                // Points that aren't route points and aren't POIs with a gallery image get an icon
                // drawn by MySightPOI at the same 50 dp size.
                ma = getTargetMarker(c, MySightPOI.iconForPOI(c, ImageUtils.dp2px(50)));
            }
            assignRadarIcon(ma, c);
            cachedMarkers.add(ma);
        }

        return cachedMarkers;
    }

    private TargetMarker getTargetMarker(Point c, Bitmap image) {
        Log.v(TAG, c.getName()+" "+c.getLat()+","+c.getLng());
        return new TargetMarker(c.getName(), c.getLat(), c.getLng(), 0, image);
    }

    /**
     * Types other than Stop, publicity and POI leave radarIcon as the marker already had it.
     */
    protected void assignRadarIcon(Marker marker, Point c) {
        switch (c.getType()) {
            case Stop:
                marker.radarIcon = stopBitmap;
                break;
            case publicity:
                marker.radarIcon = pubBitmap;
                break;
            case POI:
                marker.radarIcon = poiBitmap;
                break;
        }
    }
}
