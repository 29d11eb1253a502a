package ru.yandex.yandexmapkit.map;

import ru.yandex.yandexmapkit.utils.GeoPoint;
import ru.yandex.yandexmapkit.utils.Point;

/**
 * One reverse-geocoding result.
 */
public class GeoCode {
    private String kind;
    private int zoom;
    private GeoPoint geoPoint;
    private Point xy;
    private String title;
    private String subtitle;

    public void setKind(String kind) {
        this.kind = kind;
    }

    public void setZoom(int zoom) {
        this.zoom = zoom;
    }

    public void setGeoPoint(GeoPoint geoPoint) {
        this.geoPoint = geoPoint;
    }

    public void setXY(Point xy) {
        this.xy = xy;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }
}
