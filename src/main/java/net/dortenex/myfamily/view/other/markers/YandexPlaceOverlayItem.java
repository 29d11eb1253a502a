/*
 * Attaches a family place to a Yandex overlay item drawn with the given marker at the given point,
 * so selecting the item leads back to the place; lat and lon keep that point.
 */
package net.dortenex.myfamily.view.other.markers;

import android.graphics.drawable.Drawable;

import net.dortenex.myfamily.model.entity.family.FamilyPlace;

import ru.yandex.yandexmapkit.overlay.OverlayItem;
import ru.yandex.yandexmapkit.utils.GeoPoint;

public class YandexPlaceOverlayItem extends OverlayItem {

    private FamilyPlace place;
    private double lat;
    private double lon;

    public YandexPlaceOverlayItem(FamilyPlace place, GeoPoint geoPoint, Drawable marker){
        super(geoPoint, marker);
        this.place = place;
        lat = geoPoint.getLat();
        lon = geoPoint.getLon();

    }

    public FamilyPlace getPlace(){
        return this.place;
    }

}
