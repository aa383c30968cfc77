/*
 * Resolves a point's icon link and loads it as a square bitmap of the requested pixel size,
 * returning null when the point has no link.
 */
package pt.beware.wdaa;

import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.renleren.common.utils.UIL;

import pt.beware.RouteCore.NearByPoint;
import pt.beware.RouteCore.Point;

public final class MySightPOI {
    private MySightPOI() {}

    public static String iconForPoint(@NonNull Point point) {
        // Nearby points take their multimedia subtype; every other type uses icon_link. The cast
        // assumes any point reporting the nearby type is a NearByPoint.
        switch (point.getType()) {
            case nearby:
                return ((NearByPoint) point).getSubTypeMultimedia();
        }
        return point.icon_link;
    }


    @Nullable
    public static Bitmap iconForPOI(@NonNull Point point, int sizePx) {
        String img = iconForPoint(point);
        return img == null ? null : UIL.getImage(img, sizePx, sizePx);
    }

}
