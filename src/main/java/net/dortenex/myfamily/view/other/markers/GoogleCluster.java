/*
 * Holds a group of positions for Google map clustering, with a center computed once in the
 * constructor from at most eleven usable positions; subClusters, count and marker are public slots
 * that this class itself never fills.
 */
package net.dortenex.myfamily.view.other.markers;

import com.google.android.gms.maps.model.LatLng;

import java.util.HashMap;
import java.util.List;

import net.dortenex.myfamily.model.entity.user.Position;

public class GoogleCluster {

	public HashMap<Integer, GoogleCluster> subClusters = new HashMap<Integer, GoogleCluster>();
	double sumLat = 0.0, sumLng = 0.0;
	public double lat = 0.0, lng = 0.0;
	public int count;

	public com.google.android.gms.maps.model.Marker  marker;
	public List<Position> positions;

	public GoogleCluster(List<Position> positions){
		this.positions = positions;

		LatLng cCenter = calculateCenter();
		lat = cCenter.latitude;
		lng = cCenter.longitude;
	}

    // Averages the leading positions, skipping ones without coordinates
    public LatLng calculateCenter(){
        // The local count shadows the field, and the loop stops after eleven kept positions, so
        // (10,20), (0,5), (12,22) gives the center (11,21).
        int count = 0;
        sumLat = 0;
        sumLng = 0;
        for(Position pos:positions){
            if(count>10)
                break;
            if(pos.Lat == 0 || pos.Lng == 0)
                continue;
            sumLat += pos.Lat;
            sumLng += pos.Lng;
            count++;
        }
        return new LatLng(sumLat/count, sumLng/count);
    }

}
