package ru.yandex.yandexmapkit.overlay.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import ru.yandex.ar;
import ru.yandex.yandexmapkit.MapController;
import ru.yandex.yandexmapkit.overlay.Overlay;

/**
 * The device's own position on the map. The kit draws none (the app keeps this overlay off);
 * the one-letter members are the names CompassListener and LocationUpdateTask use.
 */
public class MyLocationOverlay extends Overlay {
    private boolean enabled;
    private ar request;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public MyLocationOverlay(MapController mapController) {
        super(mapController);
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        setVisible(enabled);
    }

    public void findMe() {
    }

    public MyLocationItem getMyLocationItem() {
        return null;
    }

    public Context c() {
        return getMapController().getContext();
    }

    public Handler k() {
        return handler;
    }

    public static void a(MyLocationOverlay overlay) {
    }

    public static ar b(MyLocationOverlay overlay) {
        return overlay.request;
    }

    public static Context c(MyLocationOverlay overlay) {
        return overlay.c();
    }

    public static Handler d(MyLocationOverlay overlay) {
        return overlay.handler;
    }

    public static void a(MyLocationOverlay overlay, ar request) {
        overlay.request = request;
    }
}
