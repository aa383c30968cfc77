/*
 * Builds AR markers for nearby original stops, drawing each stop's target image as vertical colour
 * bands, one for each route serving it. Markers are built on the first getMarkers call, and the
 * same list is returned on later calls. The stop radar icon comes from the shared bitmaps that the
 * parent constructor loads.
 */
package pt.beware.wdaa.ar;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.renleren.common.utils.CodeUtils;
import com.zenbetra.augmented_reality.ui.Marker;
import com.zenbetra.augmented_reality.ui.TargetMarker;

import java.util.ArrayList;
import java.util.List;

import pt.beware.RouteCore.Route;
import pt.beware.RouteCore.RouteCoreHelper;

public class ArDataSource2 extends ArDataSource {
    private static final String TAG = CodeUtils.getTag(ArDataSource2.class);

    private final List<RouteCoreHelper.OriginalStop> points;
    /**
     * Null until the first getMarkers call; kept separate from the parent's list of the same name.
     */
    private List<Marker> cachedMarkers;

    public ArDataSource2(Resources res, List<RouteCoreHelper.OriginalStop> points) {
        super(res);
        this.points = points;
    }


    @Override public List<Marker> getMarkers() {
        if (cachedMarkers==null) {
            cachedMarkers = new ArrayList<>();

            for (RouteCoreHelper.OriginalStop c : points) {
                Bitmap image = createBitmap(c.getRoutes(), 100, 100);
                Marker marker = new TargetMarker(c.getName(), c.getLatitude(), c.getLongitude(), 0, image);
                marker.radarIcon = stopBitmap;
                cachedMarkers.add(marker);
            }
        }

        return cachedMarkers;
    }

    /**
     * Each route fills from its own start to the right edge, so later routes paint over earlier
     * ones and leave equal bands: with 3 routes and w = 100, the starts are 0, 33 and 66. An empty
     * route list leaves the new bitmap fully transparent.
     */
    private Bitmap createBitmap(ArrayList<Route> routes, int w, int h) {
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bitmap);
        Paint p = new Paint();
        p.setAntiAlias(true);
        p.setStyle(Paint.Style.FILL);

        int total = routes.size();

        for (int i = 0; i < routes.size(); i++) {
            Route route = routes.get(i);
            p.setColor(route.getColor());

            float percentage = (float) (1.0*i/total);
            Rect rect = new Rect((int)(w*percentage), 0, w, h);
            canvas.drawRect(rect, p);
        }
        return bitmap;
    }
}
