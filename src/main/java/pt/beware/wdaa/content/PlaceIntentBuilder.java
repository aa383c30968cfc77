/*
 * Carries a place or collection between screens as intent extras. The builder side records an id
 * and a Type, plus a Parcelable for view content, through one of its setters, each overwriting the
 * last. build or start packs them into an Intent for the given activity class. The static side
 * reads the id, Type and parcel back from an Intent and resolves them into a Content through
 * build(Integer, Type, Parcelable), which looks up the entity for each Type.
 */
package pt.beware.wdaa.content;

import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;
import android.support.annotation.Nullable;

import com.renleren.common.utils.CodeUtils;
import com.renleren.common.utils.Log;

import org.apache.commons.lang3.NotImplementedException;

import pt.beware.RouteCore.Event;
import pt.beware.RouteCore.NearByPoint;
import pt.beware.RouteCore.Point;
import pt.beware.RouteCore.Route;
import pt.beware.RouteCore.RouteCore;
import pt.beware.RouteCore.UI.BaseRouteCoreGoogleMapBridge;
import pt.beware.wdaa.screens.ViewContent;
import pt.beware.wdaa.services.LocationsB2C;

public class PlaceIntentBuilder {
    private static final String TAG = CodeUtils.getTag(PlaceIntentBuilder.class);

    /**
     * Key shared by build and getContentIdFromIntent; the type and parcel keys are written inline.
     */
    private static final String ID_KEY = "content_id";

    private final Context context;
    private final Class activityClass;

    private Parcelable parcelable;
    @Nullable
    private Integer contentId;
    private Type type;

    /**
     * Written as a Serializable extra and read back by getTypeFromIntent; each constant selects
     * one lookup in the static build.
     */
    enum Type {
        POINT,
        EVENT,
        NEARBY,
        ROUTE,
        ROUTE_POINT,
        VIEW_CONTENT,
        DESTINATION,
    }

    /**
     * Returns null when either the id or the type is null. VIEW_CONTENT ignores the id and casts
     * the parcel, which must then be a ViewContent. Every current constant has a case, so the
     * default is reached only by a constant added without one.
     */
    public static Content<?> build(Integer contentId, Type type, @Nullable Parcelable parcelable) {
        Content<?> content = null;
        if (contentId != null && type != null) {
            switch (type) {
                case ROUTE:
                    content = new Content.RouteContent(RouteCore.getRouteById(contentId));
                    break;
                case ROUTE_POINT:
                    content = new Content.RoutePointContent<>(RouteCore.getPointById(contentId));
                    break;
                case NEARBY:
                    content = new Content.PointContent<>(NearByPoint.getById(contentId));
                    break;
                case EVENT:
                    content = new Content.PointContent<>(Event.getById(contentId));
                    break;
                case POINT:
                    content = new Content.PointContent<>(RouteCore.getPointById(contentId));
                    break;
                case DESTINATION:
                    content = new Content.CityContent(LocationsB2C.getByID(contentId));
                    break;
                case VIEW_CONTENT:
                    content = new Content.ViewContentContent((ViewContent) parcelable);
                    break;
                default:
                    throw new NotImplementedException("What is " + type + "?");
            }
        }
        return content;
    }

    public PlaceIntentBuilder(Context context, Class activityClass) {
        this.context = context;
        this.activityClass = activityClass;
    }

    /**
     * Only Point items are supported; any other MapItem throws RuntimeException.
     */
    public PlaceIntentBuilder mapItem(BaseRouteCoreGoogleMapBridge.MapItem item) {
        if (item instanceof Point) {
            return point((Point) item);
        }
        throw new RuntimeException("Type " + item.getClass().getSimpleName() + " not yet implemented!");
    }

    /**
     * Subclasses are checked first so a NearByPoint or Event gets its own Type and lookup instead
     * of POINT.
     */
    public PlaceIntentBuilder point(Point point) {
        contentId = point.getId();
        if (point instanceof NearByPoint) {
            type = Type.NEARBY;
        } else if (point instanceof Event) {
            type = Type.EVENT;
        } else {
            type = Type.POINT;
        }
        return this;
    }

    /**
     * Nearby points and events are rejected because ROUTE_POINT resolves through
     * RouteCore.getPointById.
     */
    public PlaceIntentBuilder routePoint(Point point) {
        contentId = point.getId();
        if (point instanceof NearByPoint || point instanceof Event) {
            throw new RuntimeException("Don't use .routePoint for point type " + point.getClass().getSimpleName());
        }
        type = Type.ROUTE_POINT;
        return this;
    }

    public PlaceIntentBuilder collection(int collectionId) {
        contentId = collectionId;
        type = Type.ROUTE;
        return this;
    }

    public PlaceIntentBuilder collection(Route route) {
        contentId = route.getId();
        type = Type.ROUTE;
        return this;
    }

    public PlaceIntentBuilder pointId(Integer point) {
        contentId = point;
        type = Type.POINT;
        return this;
    }

    public PlaceIntentBuilder eventId(Integer point) {
        contentId = point;
        type = Type.EVENT;
        return this;
    }

    public PlaceIntentBuilder city(LocationsB2C city) {
        contentId = city.getLocationId();
        type = Type.DESTINATION;
        return this;
    }

    public PlaceIntentBuilder cityId(int cityId) {
        contentId = cityId;
        type = Type.DESTINATION;
        return this;
    }

    public PlaceIntentBuilder viewContent(ViewContent viewContent) {
        // Id 0 is stored so the id check in getContentFromIntent passes; the content itself is
        // resolved from the parcel, not the id.
        contentId = 0;
        parcelable = viewContent;
        type = Type.VIEW_CONTENT;
        return this;
    }

    public Intent build() {
        Intent intent = new Intent(context, activityClass);
        intent.putExtra(ID_KEY, contentId);
        intent.putExtra("content_type", type);
        // Only viewContent sets parcelable, so the other types carry no parcel extra.
        if (parcelable != null) intent.putExtra("parcel", parcelable);

        // The is_nearby flag is added for NEARBY only.
        if (type == Type.NEARBY) intent.putExtra("is_nearby", true);

        Log.d(TAG, "Content Id: " + contentId + " Content Type: " + type);
        return intent;
    }

    public void start() {
        context.startActivity(build());
    }

    @Nullable
    public static Integer getContentIdFromIntent(Intent intent) {
        // -1 is the absent marker, so a stored id of -1 also reads back as null.
        int id = intent.getIntExtra(ID_KEY, -1);
        return id == -1 ? null : id;
    }

    public static Content<?> getContentFromIntent(Intent intent) throws MissingDataException {
        Integer contentId = getContentIdFromIntent(intent);
        Type type = getTypeFromIntent(intent);
        Parcelable parcelableExtra = intent.getParcelableExtra("parcel");

        // A missing id or type becomes MissingDataException rather than a null result.
        if (contentId == null || type == null) throw new MissingDataException();
        return build(contentId, type, parcelableExtra);
    }

    @Nullable
    public static Type getTypeFromIntent(Intent intent) {
        return (Type) intent.getSerializableExtra("content_type");
    }

    static class MissingDataException extends Exception {
    }
}
