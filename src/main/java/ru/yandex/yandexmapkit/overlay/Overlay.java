package ru.yandex.yandexmapkit.overlay;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import ru.yandex.yandexmapkit.MapController;

/**
 * A layer of items over the map. Items are drawn by the overlay's IRender; without one, each
 * item's drawable is drawn centred on its point. Items may be added and removed from any thread.
 */
public class Overlay {
    public static final IRender DRAWABLE_RENDER = new IRender() {
        @Override
        public void draw(Canvas canvas, OverlayItem item) {
            Drawable drawable = item.getDrawable();
            if (drawable != null && item.getScreenPoint() != null) {
                drawable.setBounds(item.getRectBounds());
                drawable.draw(canvas);
            }
        }
    };

    private final MapController mapController;
    private final CopyOnWriteArrayList<OverlayItem> items = new CopyOnWriteArrayList<OverlayItem>();
    protected final List prepareDrawList = new ArrayList();
    private IRender render;
    private byte priority;
    private volatile boolean visible = true;

    public Overlay(MapController mapController) {
        this.mapController = mapController;
    }

    public MapController getMapController() {
        return mapController;
    }

    public void addOverlayItem(OverlayItem item) {
        items.add(item);
        mapController.notifyRepaint();
    }

    public void clearOverlayItems() {
        items.clear();
        mapController.notifyRepaint();
    }

    public void setIRender(IRender render) {
        this.render = render;
    }

    /**
     * The overlay's own renderer, null when its drawables are drawn.
     */
    public IRender getIRender() {
        return render;
    }

    public void setPriority(byte priority) {
        this.priority = priority;
    }

    public byte getPriority() {
        return priority;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
        mapController.notifyRepaint();
    }

    /**
     * Places the visible items on the screen and returns them for drawing. Runs on the map thread.
     */
    public List<OverlayItem> prepareDraw() {
        prepareDrawList.clear();
        for (OverlayItem item : items) {
            if (item.isVisible()) {
                item.setScreenPoint(mapController.getScreenPoint(item.getGeoPoint()));
                prepareDrawList.add(item);
            }
        }
        return prepareDrawList;
    }

    public List getPrepareDrawList() {
        return prepareDrawList;
    }

    /**
     * The topmost visible item whose drawable covers the screen point, or null.
     */
    public OverlayItem findItem(float x, float y) {
        for (int i = items.size() - 1; i >= 0; i--) {
            OverlayItem item;
            try {
                item = items.get(i);
            } catch (IndexOutOfBoundsException e) {
                continue;
            }
            if (item.isVisible() && item.getDrawable() != null) {
                item.setScreenPoint(mapController.getScreenPoint(item.getGeoPoint()));
                if (item.getRectBounds().contains((int) x, (int) y)) {
                    return item;
                }
            }
        }
        return null;
    }

    /**
     * True when the tap hit one of the overlay's items; later overlays then get no tap.
     */
    public boolean onSingleTapUp(float x, float y) {
        return findItem(x, y) != null;
    }

    public boolean onLongPress(float x, float y) {
        return false;
    }
}
