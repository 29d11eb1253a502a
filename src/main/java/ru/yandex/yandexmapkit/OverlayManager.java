package ru.yandex.yandexmapkit;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import ru.yandex.yandexmapkit.overlay.IRender;
import ru.yandex.yandexmapkit.overlay.Overlay;
import ru.yandex.yandexmapkit.overlay.OverlayItem;
import ru.yandex.yandexmapkit.overlay.balloon.BalloonItem;
import ru.yandex.yandexmapkit.overlay.location.MyLocationOverlay;

/**
 * The overlays of one map, in draw order: by priority, and within a priority the overlays with
 * their own renderer (areas, routes) below those whose drawables are drawn (markers), each in the
 * order added. The shown balloon comes last.
 */
public class OverlayManager {
    private static final Comparator<Overlay> DRAW_ORDER = new Comparator<Overlay>() {
        @Override
        public int compare(Overlay a, Overlay b) {
            if (a.getPriority() != b.getPriority()) {
                return a.getPriority() - b.getPriority();
            }
            return (a.getIRender() == null ? 1 : 0) - (b.getIRender() == null ? 1 : 0);
        }
    };

    private final MapController mapController;
    private final CopyOnWriteArrayList<Overlay> overlays = new CopyOnWriteArrayList<Overlay>();
    private final MyLocationOverlay myLocation;

    public OverlayManager(MapController mapController) {
        this.mapController = mapController;
        myLocation = new MyLocationOverlay(mapController);
    }

    public void addOverlay(Overlay overlay) {
        overlays.addIfAbsent(overlay);
        mapController.notifyRepaint();
    }

    public void removeOverlay(Overlay overlay) {
        overlays.remove(overlay);
        mapController.notifyRepaint();
    }

    /**
     * A copy, so callers may remove overlays while walking it.
     */
    public List<Overlay> getOverlays() {
        return new ArrayList<Overlay>(overlays);
    }

    public MyLocationOverlay getMyLocation() {
        return myLocation;
    }

    public void destroyed() {
        overlays.clear();
    }

    private List<Overlay> drawOrder() {
        List<Overlay> list = getOverlays();
        Collections.sort(list, DRAW_ORDER);
        return list;
    }

    /**
     * Every item to draw with its renderer, in draw order. Runs on the map thread.
     */
    public Map<OverlayItem, IRender> prepareDraw() {
        Map<OverlayItem, IRender> items = new LinkedHashMap<OverlayItem, IRender>();
        for (Overlay overlay : drawOrder()) {
            if (!overlay.isVisible()) {
                continue;
            }
            IRender render = overlay.getIRender() != null ? overlay.getIRender() : Overlay.DRAWABLE_RENDER;
            for (OverlayItem item : overlay.prepareDraw()) {
                items.put(item, render);
            }
        }
        BalloonItem balloon = mapController.getBalloon();
        if (balloon != null) {
            balloon.setScreenPoint(mapController.getScreenPoint(balloon.getGeoPoint()));
            items.put(balloon, BalloonItem.RENDER);
        }
        return items;
    }

    /**
     * Offers the tap to the overlays from the top down until one takes it.
     */
    boolean onSingleTapUp(float x, float y) {
        List<Overlay> list = drawOrder();
        for (int i = list.size() - 1; i >= 0; i--) {
            if (list.get(i).isVisible() && list.get(i).onSingleTapUp(x, y)) {
                return true;
            }
        }
        return false;
    }

    boolean onLongPress(float x, float y) {
        List<Overlay> list = drawOrder();
        for (int i = list.size() - 1; i >= 0; i--) {
            if (list.get(i).isVisible() && list.get(i).onLongPress(x, y)) {
                return true;
            }
        }
        return false;
    }
}
