package ru.yandex.yandexmapkit.overlay.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import ru.yandex.MyLocationRequest;
import ru.yandex.yandexmapkit.MapController;
import ru.yandex.yandexmapkit.overlay.Overlay;

/**
 * The device's own position on the map. The kit draws none (the app keeps this overlay off);
 * CompassListener and LocationUpdateTask reach it through the accessors below.
 */
public class MyLocationOverlay extends Overlay {
    private boolean enabled;
    private MyLocationRequest request;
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

    public Context getContext() {
        return getMapController().getContext();
    }

    public Handler getHandler() {
        return handler;
    }

    public static void a(MyLocationOverlay overlay) {
    }

    public MyLocationRequest getRequest() {
        return request;
    }

    public void setRequest(MyLocationRequest request) {
        this.request = request;
    }
}
