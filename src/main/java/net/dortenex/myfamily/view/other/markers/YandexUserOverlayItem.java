/*
 * A Yandex overlay item for a user, drawn with the given marker at the user's own position.
 */
package net.dortenex.myfamily.view.other.markers;

import android.graphics.drawable.Drawable;

import net.dortenex.myfamily.model.entity.user.AbstractUser;

import ru.yandex.yandexmapkit.overlay.OverlayItem;
import ru.yandex.yandexmapkit.utils.GeoPoint;

public class YandexUserOverlayItem extends OverlayItem {

    private AbstractUser user;
    private double lat;
    private double lon;

    public YandexUserOverlayItem(AbstractUser user, GeoPoint geoPoint, Drawable marker){
        // The drawn point comes from user.getPosition(), not from geoPoint, which only feeds lat
        // and lon; user and its position must be non-null.
        super(new GeoPoint(user.getPosition().Lat, user.getPosition().Lng), marker);
        this.user = user;
        lat = geoPoint.getLat();
        lon = geoPoint.getLon();

    }

    public AbstractUser getUser(){
        return this.user;
    }

    @Override
    public int compareTo(Object o) {
        return 0;
    }

}
