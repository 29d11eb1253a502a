/*
 * Map overlay item carrying a route as geographic points, filled once by its overlay, and as
 * screen points the overlay rebuilds before each draw for the renderer.
 */
package net.dortenex.myfamily.view.other.overlay;

import android.graphics.drawable.Drawable;

import java.util.ArrayList;

import ru.yandex.yandexmapkit.overlay.OverlayItem;
import ru.yandex.yandexmapkit.utils.GeoPoint;
import ru.yandex.yandexmapkit.utils.ScreenPoint;

/**
 * Route item
 */
public class RouteItem extends OverlayItem {
    ArrayList<GeoPoint> points = new ArrayList<>();
    ArrayList<ScreenPoint> screenPoints = new ArrayList<>();


    /**
     * Сonstructor
     */
    public RouteItem(GeoPoint pos, Drawable drawable)    {
        super(pos, drawable);
    }
}
