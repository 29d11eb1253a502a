/*
 * An osmdroid overlay item standing for a group of positions; the constructor takes its point and
 * lat/lng from the given geo point, and calculateCenter runs only when a caller asks for it.
 */
package net.dortenex.myfamily.view.other.markers;

import java.util.HashMap;
import java.util.List;

import net.dortenex.myfamily.model.entity.user.Position;

public class OsmCluster extends org.osmdroid.views.overlay.OverlayItem  {

    public OsmCluster(List<Position> positions, org.osmdroid.api.IGeoPoint geoPoint) {
        super(null, null, geoPoint);
        this.positions = positions;
        this.lat = geoPoint.getLatitude();
        this.lng = geoPoint.getLongitude();
    }

    public org.osmdroid.util.GeoPoint calculateCenter(){
        // Averages up to eleven positions, zero coordinates included, so (1,2) and (3,4) give
        // (2,3).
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
        return new org.osmdroid.util.GeoPoint(sumLat/count, sumLng/count);
    }

    double sumLat,sumLng;
    public int count;

    public HashMap<Integer, OsmCluster> subClusters = new HashMap<Integer, OsmCluster>();
    public double lat, lng;
    public List<Position> positions;

}
