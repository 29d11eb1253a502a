package net.dortenex.myfamily.view.other.markers;

import org.osmdroid.api.IGeoPoint;
import org.osmdroid.views.overlay.OverlayItem;

/**
 * Holds a user cluster on an overlay item; the point's latitude and longitude are stored as lat and
 * lng.
 */
public class OsmClusterOverlay extends OverlayItem {

    private double lat;
    private double lng;
    private UserCluster cluster;


    public OsmClusterOverlay(UserCluster cluster, IGeoPoint position) {
        super(null, null, position);

        this.cluster = cluster;
        lat = position.getLatitude();
        lng = position.getLongitude();
    }

    public UserCluster getCluster() {
        return cluster;
    }
}
