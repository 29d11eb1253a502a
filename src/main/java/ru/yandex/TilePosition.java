package ru.yandex;

import ru.yandex.yandexmapkit.utils.CoordConversion;
import ru.yandex.yandexmapkit.utils.GeoPoint;
import ru.yandex.yandexmapkit.utils.Point;

/**
 * A map position in world units with its zoom.
 */
public final class TilePosition {
    public final int x;
    public final int y;
    public final int zoom;

    public TilePosition(int x, int y, int zoom) {
        this.x = x;
        this.y = y;
        this.zoom = zoom;
    }

    public GeoPoint getGeoPoint() {
        return CoordConversion.toLL(new Point(x, y));
    }
}
