package com.zenbetra.augmented_reality.activity;

import android.content.Context;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.hardware.SensorEvent;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import com.zenbetra.augmented_reality.common.Vector;
import com.zenbetra.augmented_reality.data.ARData;
import com.zenbetra.augmented_reality.ui.Marker;
import com.zenbetra.augmented_reality.ui.Radar;

import java.util.List;

/**
 * The AR view: the camera preview with the markers of ARData drawn over it where their places are,
 * the radar, and a zoom bar that sets the radar radius between nothing and the maximum zoom (km).
 */
public class AugmentedReality extends SensorsActivity {

    private static final String TAG = "AugmentedReality";
    private static final int ZOOM_STEPS = 100;

    /**
     * When true, a marker that would cover a nearer one is moved up above it.
     */
    protected boolean useCollisionDetection = false;

    private float maxZoom = 2f;
    private int zoomProgress = ZOOM_STEPS - 1;
    private final Radar radar = new Radar();
    private AugmentedView augmentedView;

    public void imperial() {
        ARData.setImperial(true);
    }

    public void metric() {
        ARData.setImperial(false);
    }

    /**
     * The radar radius at full zoom, in km.
     */
    public void setMaxZoom(float maxZoom) {
        this.maxZoom = maxZoom;
        updateRadius();
    }

    private void updateRadius() {
        ARData.setRadius(maxZoom * (zoomProgress + 1) / ZOOM_STEPS);
        redraw();
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = inflater.getContext();
        FrameLayout root = new FrameLayout(context);
        root.addView(new CameraSurface(context));

        augmentedView = new AugmentedView(context);
        root.addView(augmentedView);

        SeekBar zoomBar = new SeekBar(context);
        zoomBar.setMax(ZOOM_STEPS - 1);
        zoomBar.setProgress(zoomProgress);
        zoomBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                zoomProgress = progress;
                updateRadius();
            }

            @Override public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        root.addView(zoomBar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        return root;
    }

    @Override public void onDestroyView() {
        super.onDestroyView();
        augmentedView = null;
    }

    @Override public void onSensorChanged(SensorEvent event) {
        super.onSensorChanged(event);
        redraw();
    }

    @Override public void onLocationChanged(Location location) {
        super.onLocationChanged(location);
        redraw();
    }

    private void redraw() {
        AugmentedView view = augmentedView;
        if (view != null) view.postInvalidate();
    }

    /**
     * Called with the marker the user taps; shows its name.
     */
    protected void markerTouched(Marker marker) {
        Toast.makeText(getActivity(), marker.getName(), Toast.LENGTH_SHORT).show();
    }

    /**
     * Places the markers (nearest first) on the canvas and, with collision detection, moves each
     * one that covers a nearer marker up above it.
     */
    protected void updateMarkers(Canvas canvas, List<Marker> markers) {
        for (Marker marker : markers) marker.update(canvas.getWidth(), canvas.getHeight());
        if (!useCollisionDetection) return;
        for (int i = 1; i < markers.size(); i++) {
            Marker marker = markers.get(i);
            // At most i moves, since each one clears one of the i nearer markers.
            for (int moves = 0; moves < i; moves++) {
                Marker covered = null;
                for (int j = 0; j < i && covered == null; j++) {
                    if (marker.overlaps(markers.get(j))) covered = markers.get(j);
                }
                if (covered == null) break;
                Vector position = marker.getScreenPosition();
                position.setY(covered.getScreenPosition().getY() - (marker.getHeight() + covered.getHeight()) / 2);
            }
        }
    }

    /**
     * Draws the markers, farthest first so nearer ones stay on top, then the radar.
     */
    protected void drawMarkers(Canvas canvas, List<Marker> markers) {
        for (int i = markers.size() - 1; i >= 0; i--) markers.get(i).draw(canvas);
        radar.draw(canvas, markers);
    }

    /**
     * The view over the camera preview that draws ARData's markers and the radar.
     */
    private class AugmentedView extends View {

        AugmentedView(Context context) {
            super(context);
        }

        @Override protected void onDraw(Canvas canvas) {
            List<Marker> markers = ARData.getMarkers();
            updateMarkers(canvas, markers);
            drawMarkers(canvas, markers);
        }

        /**
         * A tap goes to the nearest drawn marker under it.
         */
        @Override public boolean onTouchEvent(MotionEvent event) {
            if (event.getAction() != MotionEvent.ACTION_UP) return true;
            for (Marker marker : ARData.getMarkers()) {
                if (marker.isTouched(event.getX(), event.getY())) {
                    markerTouched(marker);
                    break;
                }
            }
            return true;
        }
    }

    /**
     * The preview of the device's back camera. It also gives ARData the camera's field of view
     * across the screen's width.
     */
    private static class CameraSurface extends SurfaceView implements SurfaceHolder.Callback {

        private Camera camera;
        private int cameraId = -1;

        CameraSurface(Context context) {
            super(context);
            getHolder().addCallback(this);
        }

        @Override public void surfaceCreated(SurfaceHolder holder) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            for (int id = 0; id < Camera.getNumberOfCameras() && cameraId < 0; id++) {
                Camera.getCameraInfo(id, info);
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) cameraId = id;
            }
            if (cameraId < 0) {
                Log.w(TAG, "No back camera");
                return;
            }
            try {
                camera = Camera.open(cameraId);
                camera.setPreviewDisplay(holder);
            } catch (Exception ex) {
                Log.e(TAG, "Camera failed to open", ex);
                if (camera != null) camera.release();
                camera = null;
            }
        }

        @Override public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            if (camera == null) return;
            try {
                Camera.CameraInfo info = new Camera.CameraInfo();
                Camera.getCameraInfo(cameraId, info);
                int degrees = 90 * ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE))
                        .getDefaultDisplay().getRotation();
                int orientation = (info.orientation - degrees + 360) % 360;
                camera.setDisplayOrientation(orientation);
                boolean sideways = orientation % 180 != 0;

                // The largest preview that fits the surface, measured in the camera's own axes.
                Camera.Parameters parameters = camera.getParameters();
                int fitWidth = sideways ? height : width;
                int fitHeight = sideways ? width : height;
                Camera.Size best = null;
                for (Camera.Size size : parameters.getSupportedPreviewSizes()) {
                    if (size.width <= fitWidth && size.height <= fitHeight
                            && (best == null || size.width * size.height > best.width * best.height)) {
                        best = size;
                    }
                }
                if (best != null) parameters.setPreviewSize(best.width, best.height);
                camera.setParameters(parameters);
                camera.startPreview();

                ARData.setFieldOfView(sideways ? parameters.getVerticalViewAngle() : parameters.getHorizontalViewAngle());
            } catch (Exception ex) {
                Log.e(TAG, "Camera setup failed", ex);
            }
        }

        @Override public void surfaceDestroyed(SurfaceHolder holder) {
            if (camera == null) return;
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }
}
