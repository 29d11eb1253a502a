/*
 * Plain holder pairing a Google Maps Marker with a UserCluster; both fields start null and are
 * read and written only through the accessors.
 */
package net.dortenex.myfamily.view.other.markers;

import com.google.android.gms.maps.model.Marker;

public class ClusterMarker {
    private Marker marker;
    private UserCluster cluster;

    public Marker getMarker() {
        return marker;
    }

    public void setMarker(Marker marker) {
        this.marker = marker;
    }

    public UserCluster getCluster() {
        return cluster;
    }

    public void setCluster(UserCluster cluster) {
        this.cluster = cluster;
    }
}
