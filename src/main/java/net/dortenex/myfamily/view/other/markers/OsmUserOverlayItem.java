package net.dortenex.myfamily.view.other.markers;

import net.dortenex.myfamily.model.entity.user.AbstractUser;

/**
 * Osmdroid overlay item that carries the AbstractUser it represents, so it can be looked up on
 * tap.
 */
public class OsmUserOverlayItem extends org.osmdroid.views.a.f {
    private AbstractUser user;
    private double lat;
    private double lon;

    public OsmUserOverlayItem(AbstractUser user, org.osmdroid.a.a_2 geoPoint) {
        super(null, null, geoPoint);
        this.user = user;
        lat = geoPoint.a();
        lon = geoPoint.b();

    }
    public AbstractUser getUser(){
        return  user;
    }
}
