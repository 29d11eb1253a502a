package ru.yandex;

import ru.yandex.yandexmapkit.overlay.location.MyLocationOverlay;

public class LocationUpdateTask implements Runnable {

    final MyLocationOverlay overlay;
    
    public LocationUpdateTask (MyLocationOverlay myLocationOverlay) {
        overlay = myLocationOverlay;
    }
    
    @Override
    public void run() {
        // The request is created only when the overlay reports none, and message 1 is sent only
        // after that check.
        MyLocationOverlay.a(overlay);
        if (overlay.getRequest() == null)
            overlay.setRequest(new MyLocationRequest(overlay.getContext(), true));
        overlay.getHandler().sendEmptyMessage(1);
    }
    
}
