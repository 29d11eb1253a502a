package net.dortenex.myfamily.view.other.markers;

import net.dortenex.myfamily.model.entity.family.FamilyPlace;

/**
 * Osmdroid overlay item that carries the FamilyPlace it represents, so taps can be resolved.
 */
public class OsmPlaceOverlayItem extends org.osmdroid.views.a.f {
    private FamilyPlace place;
    private double lat;
    private double lon;

    public OsmPlaceOverlayItem(FamilyPlace place, org.osmdroid.a.a_2 geoPoint) {
        super(null, null, geoPoint);
        this.place = place;
        lat = geoPoint.a();
        lon = geoPoint.b();

    }
    public FamilyPlace getPlace(){
        return this.place;
    }
}
