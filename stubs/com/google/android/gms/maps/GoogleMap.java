// Stand-in for Google Maps' GoogleMap (play-services-maps): a plain renderer that draws nothing. It keeps the
// markers, circles, lines and camera it is given, answers questions about them, reports camera moves to the
// camera listeners on the main thread (as the real map does after it renders), and turns a tap on its
// placeholder view into a marker click (within 24 dp of a marker) or a map click.
package com.google.android.gms.maps;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap implements Marker.InfoWindowHost {
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_HYBRID = 4;

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnCameraMoveListener {
        void onCameraMove();
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    private final SupportMapFragment fragment;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private final List<Circle> circles = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2.0f);
    private int mapType = MAP_TYPE_NORMAL;
    private boolean indoorEnabled;
    private boolean buildingsEnabled;
    private boolean myLocationEnabled;
    private int markerCount;
    private boolean cameraEventPending;
    private InfoWindowAdapter infoWindowAdapter;
    private View infoWindow;
    private OnMapClickListener mapClickListener;
    private OnMarkerClickListener markerClickListener;
    private OnCameraMoveListener cameraMoveListener;
    private OnCameraIdleListener cameraIdleListener;

    GoogleMap(SupportMapFragment fragment) {
        this.fragment = fragment;
    }

    public void setMapType(int type) {
        mapType = type;
    }

    public void setIndoorEnabled(boolean enabled) {
        indoorEnabled = enabled;
    }

    public void setBuildingsEnabled(boolean enabled) {
        buildingsEnabled = enabled;
    }

    /** Like the real map, needs a location permission. */
    public void setMyLocationEnabled(boolean enabled) {
        if (enabled && fragment.getContext().checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED
                && fragment.getContext().checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("my location requires ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION");
        }
        myLocationEnabled = enabled;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public void moveCamera(CameraUpdate update) {
        camera = update.position;
        if (cameraEventPending)
            return;
        cameraEventPending = true;
        handler.post(new Runnable() {
            @Override
            public void run() {
                cameraEventPending = false;
                if (cameraMoveListener != null)
                    cameraMoveListener.onCameraMove();
                if (cameraIdleListener != null)
                    cameraIdleListener.onCameraIdle();
            }
        });
    }

    public Projection getProjection() {
        View view = fragment.getView();
        android.util.DisplayMetrics metrics = fragment.getContext().getResources().getDisplayMetrics();
        int width = view != null && view.getWidth() > 0 ? view.getWidth() : metrics.widthPixels;
        int height = view != null && view.getHeight() > 0 ? view.getHeight() : metrics.heightPixels;
        return new Projection(camera, width, height, metrics.density);
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker("m" + (markerCount++), options, this);
        markers.add(marker);
        return marker;
    }

    public Circle addCircle(CircleOptions options) {
        Circle circle = new Circle(options);
        circles.add(circle);
        return circle;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options, polylines);
        polylines.add(polyline);
        return polyline;
    }

    public void clear() {
        markers.clear();
        circles.clear();
        polylines.clear();
        infoWindow = null;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnCameraMoveListener(OnCameraMoveListener listener) {
        cameraMoveListener = listener;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        cameraIdleListener = listener;
    }

    /** The window comes from the adapter (frame first, then contents), as on the real map. */
    @Override
    public void showInfoWindow(Marker marker) {
        if (!markers.contains(marker) || infoWindowAdapter == null)
            return;
        View window = infoWindowAdapter.getInfoWindow(marker);
        infoWindow = window != null ? window : infoWindowAdapter.getInfoContents(marker);
    }

    /** A tap on the placeholder view: the nearest marker within 24 dp gets it, else the map. */
    void onTap(MotionEvent event) {
        Projection projection = getProjection();
        float slop = 24 * fragment.getContext().getResources().getDisplayMetrics().density;
        Marker hit = null;
        double best = slop * slop;
        for (Marker marker : markers) {
            Point p = projection.toScreenLocation(marker.getPosition());
            double d = (p.x - event.getX()) * (p.x - event.getX()) + (p.y - event.getY()) * (p.y - event.getY());
            if (d <= best) {
                best = d;
                hit = marker;
            }
        }
        if (hit != null) {
            if (markerClickListener == null || !markerClickListener.onMarkerClick(hit)) {
                hit.showInfoWindow();
                moveCamera(CameraUpdateFactory.newLatLngZoom(hit.getPosition(), camera.zoom));
            }
        } else if (mapClickListener != null) {
            mapClickListener.onMapClick(projection.fromScreenLocation(new Point((int) event.getX(), (int) event.getY())));
        }
    }
}
