package ru.yandex;

import ru.yandex.yandexmapkit.overlay.location.MyLocationOverlay;

public class LocationUpdateTask implements Runnable {

    final MyLocationOverlay overlay;
    
    public LocationUpdateTask (MyLocationOverlay myLocationOverlay) {
        overlay = myLocationOverlay;
    }
    
    @Override
    public void run() {
        // The ar object is created only when the overlay reports none, and message 1 is sent only
        // after that check.
        MyLocationOverlay.a(overlay);
        if (MyLocationOverlay.b(overlay) == null)
            MyLocationOverlay.a(overlay, new ar(MyLocationOverlay.c(overlay), true));
        MyLocationOverlay.d(overlay).sendEmptyMessage(1);
    }
    
}
