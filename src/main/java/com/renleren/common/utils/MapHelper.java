package com.renleren.common.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.location.Location;
import android.support.annotation.Nullable;
import android.view.View;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

/**
 * Base of the map bridges. Keeps the map and the bounds of every point the subclass places on it,
 * and moves the camera: onto all points, onto a location, after the user, or after the user and a
 * point together. The subclass feeds user locations to updateMyLocation and calls initialState once
 * its points are placed.
 */
public abstract class MapHelper {
    private static final String TAG = CodeUtils.getTag(MapHelper.class);

    /**
     * Space kept around the points when the camera fits them, in dp.
     */
    private static final int BOUNDS_MARGIN_DP = 40;

    private final View view;

    @Nullable
    protected GoogleMap gMap;
    /**
     * Grows with every point placed; reset by clearMarkers.
     */
    protected LatLngBounds.Builder latLngBoundsBuilder = new LatLngBounds.Builder();
    /**
     * Built from latLngBoundsBuilder when first needed; set to null when a point is added.
     */
    @Nullable
    protected LatLngBounds latLngBounds;
    /**
     * Camera move onto latLngBounds, made when first needed; set to null when a point is added.
     */
    @Nullable
    protected CameraUpdate cameraUpdateWithAllPoints;
    /**
     * Marker drawn at the user's location, when the subclass draws its own; it follows the fixes.
     */
    @Nullable
    protected Marker myLocationMarker;
    /**
     * Zoom level used when focusing on the user or on a single location.
     */
    protected float userZoom = 18;
    protected boolean animateInitialCamera = true;
    /**
     * While true, the first location fix puts the camera on all points and the user together.
     * Cleared by that fix, or by the owner when it does not track the user.
     */
    public boolean waitingToFocusOnAll = true;

    private boolean followingUser;
    @Nullable
    private LatLng followedPoint;
    @Nullable
    private LatLng lastUserLocation;
    @Nullable
    private Runnable initialState;
    private boolean initialStateReached;
    private boolean started = true;

    /**
     * @param view the view the map is shown in; it gives the context and resources.
     */
    public MapHelper(View view, GoogleMap map) {
        this.view = view;
        this.gMap = map;
    }

    public Context getContext() {
        return view.getContext();
    }

    public Resources getResources() {
        return view.getResources();
    }

    public static LatLng LL(Location location) {
        return new LatLng(location.getLatitude(), location.getLongitude());
    }

    /**
     * Removes everything from the map (the user's location marker too) and forgets the bounds.
     */
    protected void clearMarkers() {
        if (gMap != null) gMap.clear();
        myLocationMarker = null;
        latLngBoundsBuilder = new LatLngBounds.Builder();
        latLngBounds = null;
        cameraUpdateWithAllPoints = null;
    }

    /**
     * Called once the points are placed: runs the initial state the owner set, or else shows all
     * points.
     */
    protected void initialState() {
        initialStateReached = true;
        if (initialState != null) {
            initialState.run();
        } else {
            showAllPoints(animateInitialCamera);
        }
    }

    /**
     * What to do with the camera once the points are placed. When they are already placed it runs
     * at once.
     */
    public void setInitialState(Runnable initialState) {
        this.initialState = initialState;
        if (initialStateReached) initialState.run();
    }

    /**
     * Fits the camera to every point placed. Does nothing while there are none.
     */
    public void showAllPoints(boolean animate) {
        CameraUpdate update = getCameraUpdateWithAllPoints();
        if (update == null) {
            Log.d(TAG, "No points to show");
            return;
        }
        moveCamera(update, animate);
    }

    public void zoomOnLocation(LatLng latLng, boolean animate) {
        moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, userZoom), animate);
    }

    /**
     * While following, each location fix centres the camera on the user. Either way it stops
     * following the user and a point.
     */
    public void setFollowingUser(boolean followingUser) {
        this.followingUser = followingUser;
        followedPoint = null;
        if (followingUser && lastUserLocation != null) zoomOnLocation(lastUserLocation, true);
    }

    public void setFollowingUserAndPoint(@Nullable LatLng point) {
        setFollowingUserAndPoint(point, true);
    }

    /**
     * Keeps the user and the point in view: now and at each location fix. A null point stops it.
     */
    public void setFollowingUserAndPoint(@Nullable LatLng point, boolean animate) {
        followedPoint = point;
        if (point != null) {
            followingUser = false;
            showUserAndPoint(point, animate);
        }
    }

    /**
     * A new location of the user: moves the user's marker and, while started, the camera as the
     * current mode asks.
     */
    protected void updateMyLocation(Location location) {
        LatLng latLng = LL(location);
        lastUserLocation = latLng;
        if (myLocationMarker != null) myLocationMarker.setPosition(latLng);

        if (!started) return;

        if (waitingToFocusOnAll) {
            waitingToFocusOnAll = false;
            showAllPointsAndUser(animateInitialCamera);
        } else if (followingUser) {
            zoomOnLocation(latLng, true);
        } else if (followedPoint != null) {
            showUserAndPoint(followedPoint, true);
        }
    }

    public void onStart() {
        started = true;
    }

    /**
     * Until the next start, location fixes are kept but do not move the camera.
     */
    public void onStop() {
        started = false;
    }

    /**
     * Catches the camera up with the user's last location when following.
     */
    public void onResume() {
        if (lastUserLocation == null) return;
        if (followingUser) {
            zoomOnLocation(lastUserLocation, false);
        } else if (followedPoint != null) {
            showUserAndPoint(followedPoint, false);
        }
    }

    private void showUserAndPoint(LatLng point, boolean animate) {
        if (lastUserLocation == null) {
            zoomOnLocation(point, animate);
        } else {
            LatLngBounds bounds = new LatLngBounds.Builder().include(point).include(lastUserLocation).build();
            moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, ImageUtils.dp2px(BOUNDS_MARGIN_DP)), animate);
        }
    }

    private void showAllPointsAndUser(boolean animate) {
        LatLngBounds bounds = getLatLngBounds();
        if (bounds == null) {
            zoomOnLocation(lastUserLocation, animate);
        } else {
            moveCamera(CameraUpdateFactory.newLatLngBounds(bounds.including(lastUserLocation),
                    ImageUtils.dp2px(BOUNDS_MARGIN_DP)), animate);
        }
    }

    @Nullable
    private CameraUpdate getCameraUpdateWithAllPoints() {
        if (cameraUpdateWithAllPoints == null) {
            LatLngBounds bounds = getLatLngBounds();
            if (bounds != null) {
                cameraUpdateWithAllPoints = CameraUpdateFactory.newLatLngBounds(bounds, ImageUtils.dp2px(BOUNDS_MARGIN_DP));
            }
        }
        return cameraUpdateWithAllPoints;
    }

    /**
     * Null while no point has been placed.
     */
    @Nullable
    private LatLngBounds getLatLngBounds() {
        if (latLngBounds == null) {
            try {
                latLngBounds = latLngBoundsBuilder.build();
            } catch (IllegalStateException e) {
                // The builder has no point yet.
                return null;
            }
        }
        return latLngBounds;
    }

    private void moveCamera(CameraUpdate update, boolean animate) {
        if (gMap == null) return;
        if (animate) {
            gMap.animateCamera(update);
        } else {
            gMap.moveCamera(update);
        }
    }

    /**
     * Where the map position sits in a marker image.
     */
    public enum AnchorPlacement {
        /**
         * The middle of the image, for round icons.
         */
        CENTER(0.5f, 0.5f),
        /**
         * The middle of the bottom edge, for pins and balloons that point down.
         */
        CENTER_BOTTOM(0.5f, 1f);

        final float u;
        final float v;

        AnchorPlacement(float u, float v) {
            this.u = u;
            this.v = v;
        }
    }

    /**
     * A marker image and the point of it that sits on the marker's position.
     */
    public static class AnchoredBitmap {
        private final Bitmap bitmap;
        private final AnchorPlacement placement;

        public AnchoredBitmap(Bitmap bitmap, AnchorPlacement placement) {
            this.bitmap = bitmap;
            this.placement = placement;
        }

        /**
         * Sets the image and its anchor on the options, and returns them.
         */
        public MarkerOptions set(MarkerOptions options) {
            return options.icon(BitmapDescriptorFactory.fromBitmap(bitmap)).anchor(placement.u, placement.v);
        }
    }
}
