/*
 * Draws a filled circle of a given radius around a position on a Yandex map. The constructor
 * approximates it with geographic points once; prepareDraw projects them to screen points in the
 * same item before each draw, and AreaRenderer paints those.
 */
package net.dortenex.myfamily.view.other.overlay;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import net.dortenex.myfamily.R;

import ru.yandex.yandexmapkit.MapController;
import ru.yandex.yandexmapkit.overlay.Overlay;
import ru.yandex.yandexmapkit.overlay.OverlayItem;
import ru.yandex.yandexmapkit.utils.GeoPoint;

public class CircleOverlay extends Overlay {
    MapController mapController;
    Context context;
    AreaRenderer renderer;
    AreaItem item;

    /**
     * Конструктор
     */
    public CircleOverlay(MapController mapController, double lat, double lon, int radius) {
        super(mapController);

        this.mapController = mapController;
        this.context = mapController.getContext();
        this.renderer = new AreaRenderer();
        setIRender(renderer);

        item = new AreaItem(new GeoPoint(0.0, 0.0), context.getResources().getDrawable(R.drawable.icon));
        // one point of the circle for every degree of bearing
        for (float i = 0; i < 360; i++) {
            // osmdroid's destinationPoint takes the distance in metres and the bearing in degrees,
            // so radius is in metres and the points run clockwise from north.
            org.osmdroid.util.GeoPoint dest = new org.osmdroid.util.GeoPoint(lat, lon).destinationPoint(radius, i);
            item.points.add(new GeoPoint(dest.getLatitude(), dest.getLongitude()));
        }
        addOverlayItem(item);
    }

    @Override
    public List<OverlayItem> prepareDraw() {
        List<OverlayItem> arr; // список

        arr = new ArrayList<>();

        // Clearing first keeps one screen point per geographic point; projection depends on the
        // current pan and zoom, so it is redone on every call.
        item.screenPoints.clear();
        for (GeoPoint point : item.points)
            item.screenPoints.add(mapController.getScreenPoint(point));
        arr.add(item);

        return arr;
    }
}
