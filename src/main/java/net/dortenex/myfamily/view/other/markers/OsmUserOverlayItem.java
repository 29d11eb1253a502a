/*
 * Ties a user to an osmdroid overlay item placed at the given point, without title or snippet;
 * getUser lets a tapped item lead back to its user.
 */
package net.dortenex.myfamily.view.other.markers;

import net.dortenex.myfamily.model.entity.user.AbstractUser;

public class OsmUserOverlayItem extends org.osmdroid.views.overlay.OverlayItem {
    private AbstractUser user;
    private double lat;
    private double lon;

    public OsmUserOverlayItem(AbstractUser user, org.osmdroid.api.IGeoPoint geoPoint) {
        super(null, null, geoPoint);
        this.user = user;
        lat = geoPoint.getLatitude();
        lon = geoPoint.getLongitude();

    }
    public AbstractUser getUser(){
        return  user;
    }
}
