/*
 * Wraps a UserCluster as a Yandex overlay item placed at the cluster's own lat and lng, while the
 * separately passed point's coordinates go into the lat and lng fields.
 */
package net.dortenex.myfamily.view.other.markers;

import android.graphics.drawable.Drawable;

import ru.yandex.yandexmapkit.overlay.OverlayItem;
import ru.yandex.yandexmapkit.utils.GeoPoint;

public class YandexClusterItem extends OverlayItem {
    private double lat;
    private double lng;
    private UserCluster cluster;

    public YandexClusterItem(UserCluster cluster,GeoPoint geoPoint, Drawable drawable) {
        super(new GeoPoint(cluster.getLat(),cluster.getLng()), drawable);

        this.cluster = cluster;
        lat = geoPoint.getLat();
        lng = geoPoint.getLon();
    }

    public UserCluster getCluster() {
        return cluster;
    }

    /**
     * Returns 0 for any argument, so every item compares equal to every other.
     */
    @Override
    public int compareTo(Object another) {
        return 0;
    }
}
