/*
 * Wraps one RouteCore content object (a route, point, event, nearby point, destination or view
 * content) behind a single interface that a detail screen reads. That interface covers name,
 * description, icon, images, subtitles, map options, a list adapter, link, audio, favourite state
 * and statistics. The abstract base forwards name, description and requestability to the wrapped
 * object and returns null or false defaults for the rest. Each nested subclass overrides what its
 * wrapped type can supply. Values that may need loading come back as bolts Tasks for callers to
 * chain on, and the Type tag fixed at construction drives the branching inside PointContent.
 */
package pt.beware.wdaa.content;

import android.content.Context;
import android.location.Location;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Pair;
import android.view.ViewGroup;
import android.widget.ListAdapter;

import bolts.Continuation;
import bolts.Task;

import com.renleren.common.utils.CFArrayAdapter2;
import com.renleren.common.utils.CFListUtils;
import com.renleren.common.utils.UnitUtils;
import com.renleren.common.utils.ViewUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import junit.framework.Assert;

import org.apache.commons.collections4.ListUtils;
import org.apache.commons.lang3.NotImplementedException;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.ToStringBuilder;

import pt.beware.RouteCore.AdditionalInfo;
import pt.beware.RouteCore.Event;
import pt.beware.RouteCore.Multimedia;
import pt.beware.RouteCore.NearByPoint;
import pt.beware.RouteCore.Point;
import pt.beware.RouteCore.RCLocation;
import pt.beware.RouteCore.Route;
import pt.beware.RouteCore.RouteCore;
import pt.beware.RouteCore.RoutePoint;
import pt.beware.RouteCore.UI.BaseRouteCoreGoogleMapBridge;
import pt.beware.common.Localization;
import pt.beware.wdaa.BaseApp;
import pt.beware.wdaa.R;
import pt.beware.wdaa.collections.AdditionalInfoAdapter;
import pt.beware.wdaa.common.LocationManager;
import pt.beware.wdaa.common.Registry;
import pt.beware.wdaa.common.keys.StatisticConstants;
import pt.beware.wdaa.favorites.FavoritesManager;
import pt.beware.wdaa.places.BasePoiAdapter;
import pt.beware.wdaa.places.CollectionPlacesAdapter;
import pt.beware.wdaa.places.CollectionPlacesWithTextAdapter;
import pt.beware.wdaa.places.ContentView;
import pt.beware.wdaa.places.SequentialCollectionPlacesAdapter;
import pt.beware.wdaa.screens.ViewContent;
import pt.beware.wdaa.services.Configuration;
import pt.beware.wdaa.services.LocationsB2C;
import pt.beware.wdaa.util.TimeUtils;

/**
 * T is the wrapped content type; original and type are final and checked non-null, so a wrapper
 * describes one object of one Type for its whole life.
 */
public abstract class Content<T extends RouteCore.Content> {
    @NonNull protected final T original;
    @NonNull protected final Type type;

    public Content(@NonNull final T original, @NonNull final Type type) {
        if (original  == null) throw new NullPointerException("original");
        if (type  == null) throw new NullPointerException("type");
        this.original = original;
        this.type = type;
    }

    @Override public String toString() {
        return "Content(original=" + this.getOriginal() + ", type=" + this.getType() + ")";
    }

    @NonNull
    public T getOriginal() {
        return this.original;
    }

    @NonNull
    public Type getType() {
        return this.type;
    }

    @Nullable public abstract String getIcon();

    public String getName() {return original.getName();}

    public String getDescription() {return original.getDescription();}

    /**
     * Works only when the wrapped object is a ContentMultimedia; for any other type it throws
     * NotImplementedException, so subclasses wrapping other types override it, as
     * ViewContentContent and CityContent do. If the multimedia task fails or is cancelled,
     * onSuccess passes that on without calling the continuation.
     */
    public Task<List<String>> getImageUrls() {
        if (!(original instanceof RouteCore.ContentMultimedia))
            throw new NotImplementedException("Implement getImageUrls().");

        // The local shadows the field with the narrowed type needed to reach getMultimediaTask.
        final RouteCore.ContentMultimedia original = (RouteCore.ContentMultimedia) this.original;
        return original.getMultimediaTask().onSuccess(new Continuation<Multimedia, List<String>>() {
            @Override public List<String> then(final Task<Multimedia> task) throws Exception {
                return task.getResult().getGalleryUrls();
            }
        });
    }

    /**
     * These defaults return null or false so a caller can skip the matching section; subclasses
     * override only what their wrapped type supports.
     */
    @Nullable public List<AdditionalInfo> getAdditionalInfos() { return null;}

    @Nullable public RCLocation getLocation() { return null;}

    @Nullable public List<RoutePoint> getRoutePoints() { return null;}

    @Nullable public BaseRouteCoreGoogleMapBridge.RCMapOptions getMapOptions() { return null;}

    public abstract Task<String> getPointSubtitle();

    /**
     * The default resolves at once to a null list, meaning no extra subtitle rows.
     */
    public Task<List<Pair<String, String>>> additionalSubtitles() {
        return Task.forResult(null);
    }

    public boolean isRequestable() {
        // The instanceof test comes first, so the cast is only reached for Requestable objects;
        // any other type is simply not requestable.
        return original instanceof RouteCore.Requestable && ((RouteCore.Requestable) original).isRequestable();
    }

    public boolean isFavoritable() {return false;}

    public void setFavorite(final boolean b) {}

    public boolean isFavorite() {return false;}

    public abstract void statisticSelect();

    @Nullable public String getUrl() {return null;}

    public boolean canPlayAudio() {return false;}

    @Nullable public String getAudio() {return null;}

    @Nullable public ListAdapter getAdapter(final Context context) { return null;}

    /**
     * PointContent's one-argument constructor picks EVENT, NEARBY or POINT from the runtime class
     * of its point; the other values are set by their own subclasses.
     */
    static enum Type {POINT, EVENT, NEARBY, ROUTE, DESTINATION, VIEW_CONTENT;}

    /**
     * Wraps a ViewContent: images and URL come straight from it, with no icon, no subtitle and no
     * statistic recorded on select.
     */
    public static class ViewContentContent extends Content<ViewContent> {

        public ViewContentContent(final ViewContent viewContent) {
            super(viewContent, Type.VIEW_CONTENT);
        }

        @Nullable @Override public String getIcon() { return null; }

        @Override public Task<List<String>> getImageUrls() {
            return Task.forResult(original.getImages());
        }

        @Override public Task<String> getPointSubtitle() {
            return Task.forResult(null);
        }

        @Override public void statisticSelect() {
        }

        @Nullable @Override public String getUrl() { return original.getUrl(); }
    }

    /**
     * Wraps a LocationsB2C destination; its areas feed both the map balloons and the list rows.
     */
    static class CityContent extends Content<LocationsB2C> {
        CityContent(final LocationsB2C destination) {
            super(destination, Type.DESTINATION);
        }

        @Nullable @Override public String getIcon() {return null;}

        @Override public Task<List<String>> getImageUrls() {
            // The destination's single image URL is wrapped in a one-item list in an already
            // completed task.
            return Task.forResult(CFListUtils.list(new String[]{original.getImageURL()}));
        }


        @Override public Task<String> getPointSubtitle() {
            return Task.forResult(null);
        }

        /**
         * Records the destination select statistic and then the analytics screen name.
         */
        @Override public void statisticSelect() {
            StatisticConstants.Destination.select(original);
            BaseApp.analyticsScreen("DESTINATION_DETAIL");
        }

        @NonNull @Override public BaseRouteCoreGoogleMapBridge.RCMapOptions getMapOptions() {
            return new BaseRouteCoreGoogleMapBridge.RCMapOptions().displayBalloons(original.getAreas());
        }

        /**
         * Builds one ContentView row per area showing its name, description and image; padding
         * from the activity horizontal margin dimension is reapplied each time a row is set up.
         */
        @Nullable @Override public ListAdapter getAdapter(final Context context) {
            return new CFArrayAdapter2<LocationsB2C.Area, ContentView>(context, original.getAreas()) {
                @Override protected ContentView instantiateView(final ViewGroup parent) {
                    return new ContentView(context);
                }

                @Override protected void setupView(final ContentView itemView, final LocationsB2C.Area item) {
                    itemView.setTitle(item.getName());
                    itemView.setDescription(item.getDescription());
                    itemView.setImage(item.getImageURL());
                    ViewUtils.setPadding(context.getResources().getDimensionPixelOffset(R.dimen.activity_horizontal_margin),
                               itemView);
                }
            };
        }

        @Override public String toString() {
            return new ToStringBuilder(this).append(original).toString();
        }
    }

    /**
     * Wraps a Route; its route points are read once, cached, and used for both the subtitle count
     * and the list adapter.
     */
    static class RouteContent extends Content<Route> {
        private List<RoutePoint> cachedRoutePoints;

        RouteContent(final Route route) {
            super(route, Type.ROUTE);
        }

        @Nullable @Override public String getIcon() {
            // The category icon wins; when it is null, empty or whitespace only, the first stop's
            // icon link is used instead.
            String icon = original.getContentCategoryIcon();
            if (StringUtils.isBlank(icon))
                icon = original.getFirstStop().icon_link;
            return icon;
        }

        /**
         * Resolves at once to the point count followed by a localized label, e.g. a route with 5
         * points gives "5 " plus the label text.
         */
        @Override public Task<String> getPointSubtitle() {
            final int size = getRoutePoints().size();
            final String s = size + " " + Localization.tf("Label_wdaa_contents_numberplaces");
            return Task.forResult(s);
        }

        @Override public void statisticSelect() {
            StatisticConstants.Collections.select(original);
            BaseApp.analyticsScreen("COLLECTIONS_DETAIL_SCREEN");
        }

        /**
         * The cache is filled on the first call only, so later changes to the route's point list
         * are not seen. emptyIfNull turns a null list into an empty one, so the result is never
         * null and a route with no points counts as 0.
         */
        @Override @NonNull public List<RoutePoint> getRoutePoints() {
            if (cachedRoutePoints == null) {
                cachedRoutePoints = ListUtils.emptyIfNull(original.getRoutePoints());
            }
            return cachedRoutePoints;
        }

        @Override @NonNull public BaseRouteCoreGoogleMapBridge.RCMapOptions getMapOptions() {
            return new BaseRouteCoreGoogleMapBridge.RCMapOptions().displayRoute(original);
        }

        /**
         * The row layout follows the route type: sequential and expanded each get their own
         * adapter, and any other type gets the plain collection adapter. updateObjectLocations is
         * called on whichever adapter was built before it is returned.
         */
        @Nullable @Override public ListAdapter getAdapter(final Context context) {
            final BasePoiAdapter<RoutePoint, ?> adapter;
            if (original.getType() == Route.RouteType.sequential) {
                adapter = new SequentialCollectionPlacesAdapter<>(context, getRoutePoints());
            } else if (original.getType() == Route.RouteType.expanded) {
                adapter = new CollectionPlacesWithTextAdapter<>(context, getRoutePoints());
            } else {
                adapter = new CollectionPlacesAdapter<>(context, getRoutePoints());
            }
            adapter.updateObjectLocations();
            return adapter;
        }

        @Override public String toString() {
            return new ToStringBuilder(this).append(original).toString();
        }
    }

    /**
     * Wraps any Point. The one-argument constructor checks Event before NearByPoint, so a point
     * that is both is tagged EVENT.
     */
    public static class PointContent<T extends Point> extends Content<T> {
        PointContent(final T point) {
            this(point, point instanceof Event ? Type.EVENT : point instanceof NearByPoint ? Type.NEARBY : Type.POINT);
        }

        PointContent(final T point, final Type pointEvent) {
            super(point, pointEvent);
        }

        @Override public String getIcon() {
            // The NearByPoint cast relies on NEARBY having been set only for a NearByPoint, as the
            // one-argument constructor does.
            return (this.type == Type.NEARBY) ? ((NearByPoint) original).getSubTypeMultimedia() : original.icon_link;
        }

        /**
         * Events and points without a usable location get a cancelled task, so callers chaining
         * with onSuccess leave the subtitle unset. Otherwise the method waits for the last known
         * device location and formats the straight-line distance in metres from
         * Location.distanceTo through UnitUtils.stringForDistance.
         */
        @Override public Task<String> getPointSubtitle() {
            Task<String> subtitleTask;
            if (type == Type.EVENT) {
                subtitleTask = Task.cancelled();
            } else {
                final RCLocation pointLocation = getLocation();
                if (pointLocation == null) {
                    subtitleTask = Task.cancelled();
                } else {
                    subtitleTask = LocationManager.getManager().getLastLocationTask().onSuccess(new Continuation<Location, String>() {
                        @Override public String then(final Task<Location> task) throws Exception {
                            final Location location = task.getResult();
                            final float distance = location.distanceTo(pointLocation);
                            return UnitUtils.stringForDistance(distance);
                        }
                    });
                }
            }
            return subtitleTask;
        }

        @Override public void statisticSelect() {
            // POINT and EVENT record a select statistic and a screen name, NEARBY records only its
            // screen name, and any other type records nothing.
            switch (getType()) {
                case POINT:
                    StatisticConstants.Places.select((Point) original);
                    BaseApp.analyticsScreen("PLACE_DETAIL_SCREEN");
                    break;
                case EVENT:
                    StatisticConstants.Events.select((Event) original);
                    BaseApp.analyticsScreen("EVENT_DETAIL_SCREEN");
                    break;
                case NEARBY:
                    BaseApp.analyticsScreen("NEARBY_SCREEN");
                    break;
            }
        }

        @Nullable @Override public List<AdditionalInfo> getAdditionalInfos() {
            return original.getAdditionalInfo();
        }

        @Nullable @Override public RCLocation getLocation() {
            final RCLocation location = original.getLocation();
            // A location at exactly 0.0 latitude and 0.0 longitude counts as unset and is reported
            // as null. This removes the distance subtitle and the map options for such points.
            return location.getLatitude() == 0.0 && location.getLongitude() == 0.0 ? null : location;
        }

        @Nullable @Override public BaseRouteCoreGoogleMapBridge.RCMapOptions getMapOptions() {
            // Map options exist only for a usable location, and original is then passed to
            // displayPoint as a MapItem.
            return getLocation() == null ? null
                    : new BaseRouteCoreGoogleMapBridge.RCMapOptions()
                    .displayPoint((BaseRouteCoreGoogleMapBridge.MapItem) original);
        }

        @Override public Task<List<Pair<String, String>>> additionalSubtitles() {
            // For an event, at most one date row is built. A range is shown when an end date
            // exists and differs from the start, otherwise the start date alone. With no start
            // date the result is a null list; e.g. equal start and end give a single formatted
            // date.
            if (getType() == Type.EVENT) {
                final Event event = (Event) original;
                String subtitle = null;
                final Calendar startCal = event.getStartDate();
                final Calendar endCal = event.getEndDate();
                if (startCal != null) {
                    if (endCal != null && !startCal.equals(endCal)) {
                        subtitle = TimeUtils.getFormattedDateToDate(startCal, endCal);
                    } else {
                        subtitle = TimeUtils.getFormattedDate(startCal);
                    }
                }

                final List<Pair<String, String>> array;
                if (subtitle == null) {
                    array = null;
                } else {
                    // The first slot holds an icon path for rating rows; the date row has no icon,
                    // so it stays null.
                    array = CFListUtils.list(new Pair<String, String>(null, subtitle));
                }
                return Task.forResult(array);
            } else {
                // For non-event points, no ratings are loaded when Registry.isB2B() is true.
                // Otherwise they are fetched on the background executor and converted into
                // icon/value pairs.
                if (Registry.isB2B()) {
                    return Task.forResult(null);
                } else {
                    return original.getRatingsTask(Task.BACKGROUND_EXECUTOR).onSuccess(
                            new Continuation<ArrayList<Point.RatingPoints>, List<Pair<String, String>>>() {
                                @Override public List<Pair<String, String>> then(final Task<ArrayList<Point.RatingPoints>> task) throws Exception {
                                    return convertRatingsToPairs(task.getResult());
                                }
                            });
                }
            }
        }

        /**
         * Only plain POINT content can be favourited; events and nearby points cannot.
         */
        @Override public boolean isFavoritable() {
            return getType() == Type.POINT;
        }

        /**
         * The assertion comes first, so calling this on content that is not favoritable throws
         * junit's AssertionFailedError before FavoritesManager is touched.
         */
        @Override public void setFavorite(final boolean b) {
            Assert.assertTrue(isFavoritable());
            FavoritesManager.setFavorite(original, b);
        }

        @Override public boolean isFavorite() {
            Assert.assertTrue(isFavoritable());
            return FavoritesManager.isFavorite(original);
        }

        /**
         * Maps each rating to a pair of its configured rating type's icon path and the rating as
         * text. Ratings whose type id has no configured type are dropped, so the list can be
         * shorter than the input; an empty input gives an empty list.
         */
        @NonNull public ArrayList<Pair<String, String>> convertRatingsToPairs(final ArrayList<Point.RatingPoints> result) {
            final Configuration cfg = Configuration.getConfiguration();
            final ArrayList<Pair<String, String>> list = new ArrayList<>();
            for (final Point.RatingPoints ratingPoints : result) {
                final Configuration.RatingTypes ratingType = cfg.getRatingType(ratingPoints.getRatingTypeId());
                if (ratingType != null) {
                    list.add(new Pair<>(ratingType.getIconImagePath(), String.valueOf(ratingPoints.getRating())));
                }
            }
            return list;
        }

        @Nullable @Override public String getUrl() {
            return original.getLink();
        }

        /**
         * True when the wrapped point's multimedia has a first URL under the "audios" key.
         */
        @Override public boolean canPlayAudio() {return getAudio() != null;}

        @Override public String getAudio() {
            return original.getMultimedia().getFirstUrl("audios");
        }

        /**
         * Lists the point's additional info entries through AdditionalInfoAdapter.
         */
        @NonNull @Override public ListAdapter getAdapter(final Context context) {
            return new AdditionalInfoAdapter(context, getAdditionalInfos());
        }

        @Override public String toString() {
            return new ToStringBuilder(this).append(original).toString();
        }
    }

    /**
     * A point shown inside a route, with its Type derived exactly as for PointContent. It is never
     * favoritable, so setFavorite and isFavorite fail their assertion.
     */
    public static class RoutePointContent<T extends Point> extends PointContent<T> {
        RoutePointContent(final T original) {
            super(original);
        }

        @Override public boolean isFavoritable() {return false;}
    }
}
