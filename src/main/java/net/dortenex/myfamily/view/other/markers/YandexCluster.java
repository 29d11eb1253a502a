/*
 * A Yandex map overlay item for a group of positions, drawn with the given marker at the given
 * point; lat and lng copy that point, while calculateCenter recomputes a center only on request.
 */
package net.dortenex.myfamily.view.other.markers;

import android.graphics.drawable.Drawable;

import java.util.HashMap;
import java.util.List;

import net.dortenex.myfamily.model.entity.user.Position;

import ru.yandex.yandexmapkit.overlay.OverlayItem;
import ru.yandex.yandexmapkit.utils.GeoPoint;

public class YandexCluster extends OverlayItem {

    public YandexCluster(List<Position> positions, GeoPoint geoPoint, Drawable marker) {
        super(geoPoint, marker);
        this.lat = geoPoint.getLat();
        this.lng = geoPoint.getLon();
        this.positions = positions;
    }

    public GeoPoint calculateCenter(){
        // Sums at most eleven positions, zero coordinates included, so positions (2,4), (4,6) and
        // (6,8) center at (4,6).
        int count = 0;
        sumLat = 0;
        sumLng = 0;
        for(Position pos:positions){
            if(count>10)
                break;
            sumLat += pos.Lat;
            sumLng += pos.Lng;
            count++;
        }
        return new GeoPoint(sumLat/count, sumLng/count);
    }

    double sumLat,sumLng;
    public int count;

    public HashMap<Integer, YandexCluster> subClusters = new HashMap<Integer, YandexCluster>();
    public double lat, lng;
    public List<Position> positions;
}
