/*
 * Ties a family place to an osmdroid overlay item at the given point, with no title or snippet, so
 * a tapped item yields its place; lat and lon keep the point's coordinates.
 */
package net.dortenex.myfamily.view.other.markers;

import net.dortenex.myfamily.model.entity.family.FamilyPlace;

public class OsmPlaceOverlayItem extends org.osmdroid.views.overlay.OverlayItem {
    private FamilyPlace place;
    private double lat;
    private double lon;

    public OsmPlaceOverlayItem(FamilyPlace place, org.osmdroid.api.IGeoPoint geoPoint) {
        super(null, null, geoPoint);
        this.place = place;
        lat = geoPoint.getLatitude();
        lon = geoPoint.getLongitude();

    }
    public FamilyPlace getPlace(){
        return this.place;
    }
}
