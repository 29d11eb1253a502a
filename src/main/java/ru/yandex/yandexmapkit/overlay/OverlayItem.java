package ru.yandex.yandexmapkit.overlay;

import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import ru.yandex.yandexmapkit.overlay.balloon.BalloonItem;
import ru.yandex.yandexmapkit.utils.GeoPoint;
import ru.yandex.yandexmapkit.utils.ScreenPoint;

/**
 * A drawable placed at a geographic point; the drawable is centred on the point's screen position.
 */
public class OverlayItem implements Comparable {
    private GeoPoint geoPoint;
    private Drawable drawable;
    private BalloonItem balloonItem;
    private volatile ScreenPoint screenPoint;
    private byte priority;
    private boolean visible = true;
    protected final Rect rectBounds = new Rect();

    public OverlayItem(GeoPoint geoPoint, Drawable drawable) {
        this.geoPoint = geoPoint;
        this.drawable = drawable;
    }

    public GeoPoint getGeoPoint() {
        return geoPoint;
    }

    public Drawable getDrawable() {
        return drawable;
    }

    public void setDrawable(Drawable drawable) {
        this.drawable = drawable;
    }

    public void setBalloonItem(BalloonItem balloonItem) {
        this.balloonItem = balloonItem;
    }

    public ScreenPoint getScreenPoint() {
        return screenPoint;
    }

    public void setScreenPoint(ScreenPoint screenPoint) {
        this.screenPoint = screenPoint;
    }

    public void setPriority(byte priority) {
        this.priority = priority;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public int getOffsetCenterX() {
        return drawable == null ? 0 : drawable.getIntrinsicWidth() / 2;
    }

    public int getOffsetCenterY() {
        return drawable == null ? 0 : drawable.getIntrinsicHeight() / 2;
    }

    /**
     * Where the drawable lies on the screen; empty without a drawable or a screen point.
     */
    public Rect getRectBounds() {
        ScreenPoint point = screenPoint;
        if (point == null || drawable == null) {
            rectBounds.setEmpty();
        } else {
            int left = (int) point.getX() - getOffsetCenterX();
            int top = (int) point.getY() - getOffsetCenterY();
            rectBounds.set(left, top, left + drawable.getIntrinsicWidth(), top + drawable.getIntrinsicHeight());
        }
        return rectBounds;
    }

    /**
     * By priority, lower first.
     */
    @Override
    public int compareTo(Object another) {
        return priority - ((OverlayItem) another).priority;
    }
}
