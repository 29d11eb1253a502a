/*
 * Draws a route, given as direction steps, as a polyline on a Yandex map. The constructor flattens
 * every step's positions into one list of geographic points in step order; prepareDraw projects
 * them to screen points before each draw, and RouteRenderer strokes them with the given width.
 */
package net.dortenex.myfamily.view.other.overlay;

import android.content.Context;

import com.akexorcist.googledirection.model.Step;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

import net.dortenex.myfamily.R;
import net.dortenex.myfamily.model.utils.Utils;

import ru.yandex.yandexmapkit.MapController;
import ru.yandex.yandexmapkit.overlay.Overlay;
import ru.yandex.yandexmapkit.overlay.OverlayItem;
import ru.yandex.yandexmapkit.utils.GeoPoint;

public class RouteOverlay extends Overlay {
    MapController mapController;
    Context context;
    RouteRenderer renderer;
    RouteItem item;

    /**
     * Конструктор
     */
    public RouteOverlay(MapController mapController, List<Step> steps, int width) {
        super(mapController);

        this.mapController = mapController;
        this.context = mapController.getContext();
        this.renderer = new RouteRenderer(width);
        setIRender(renderer);

        item = new RouteItem(new GeoPoint(0.0, 0.0), context.getResources().getDrawable(R.drawable.icon));
        // steps must not be null; with no steps the item is never added to the overlay and its
        // point list stays empty.
        if (steps.size() > 0) {
            for (Step step : steps) {
                ArrayList<LatLng> pos = new ArrayList<>();
                // Utils.convertStepToPosition fills pos with the step's positions, which are
                // appended so consecutive steps join into one continuous line.
                Utils.convertStepToPosition(step, pos);
                for(LatLng c : pos) {
                    GeoPoint point = new GeoPoint(c.latitude, c.longitude);
                    item.points.add(point);
                }
            }
            addOverlayItem(item);
        }
    }

    @Override
    public List<OverlayItem> prepareDraw() {
        List<OverlayItem> arr; // список

        arr = new ArrayList<>();

        // Points are reprojected on every call because screen positions change with the map view;
        // clearing first stops them accumulating.
        item.screenPoints.clear();
        for (GeoPoint point : item.points)
            item.screenPoints.add(mapController.getScreenPoint(point));
        arr.add(item);

        return arr;
    }
}
