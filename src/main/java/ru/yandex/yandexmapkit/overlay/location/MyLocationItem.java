package ru.yandex.yandexmapkit.overlay.location;

import android.graphics.drawable.Drawable;

import ru.yandex.yandexmapkit.overlay.OverlayItem;
import ru.yandex.yandexmapkit.utils.GeoPoint;

/**
 * An item of the my-location overlay: it holds the compass heading, the item's kind and whether
 * the alternate look is on.
 */
public class MyLocationItem extends OverlayItem {
    private float heading;
    private int kind;
    private boolean alternate;

    public MyLocationItem(GeoPoint geoPoint, Drawable drawable) {
        super(geoPoint, drawable);
    }

    public void setHeading(float heading) {
        this.heading = heading;
    }

    public void setKind(int kind) {
        this.kind = kind;
    }

    public boolean isAlternate() {
        return alternate;
    }
}
