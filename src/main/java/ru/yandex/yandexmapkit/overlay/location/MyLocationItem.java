package ru.yandex.yandexmapkit.overlay.location;

import android.graphics.drawable.Drawable;

import ru.yandex.yandexmapkit.overlay.OverlayItem;
import ru.yandex.yandexmapkit.utils.GeoPoint;

/**
 * An item of the my-location overlay. b(float) takes the compass heading, b(int) the item's
 * kind, c() tells whether the alternate look is on; these are the names its callers use.
 */
public class MyLocationItem extends OverlayItem {
    private float heading;
    private int kind;
    private boolean alternate;

    public MyLocationItem(GeoPoint geoPoint, Drawable drawable) {
        super(geoPoint, drawable);
    }

    public void b(float heading) {
        this.heading = heading;
    }

    public void b(int kind) {
        this.kind = kind;
    }

    public boolean c() {
        return alternate;
    }
}
