/*
 * A location item whose screen bounds form a square centered on its screen point, half as wide as
 * the radius set through setRadius is long; radius starts at 0, so the bounds shrink to the point
 * until it is set.
 */
package ru.yandex;

import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.graphics.drawable.shapes.Shape;

import ru.yandex.yandexmapkit.overlay.location.MyLocationItem;
import ru.yandex.yandexmapkit.utils.GeoPoint;

public class AccuracyCircleItem extends MyLocationItem {

    
    private float radius = 0;

    /**
     * Static, so every instance shares one oval drawable, and a change to it shows on all of them.
     */
    static Shape circleShape = new OvalShape();
    static ShapeDrawable circleDrawable = new ShapeDrawable(circleShape);
    
    public AccuracyCircleItem() {
        this(new GeoPoint(0.0, 0.0), circleDrawable);
    }

    private AccuracyCircleItem(GeoPoint point, Drawable drawable) {
        super(point, drawable);
        // Starts hidden, with kind 3 and the lowest byte priority.
        setKind(3);
        setVisible(false);
        setPriority((byte)-128);
    }

    // ////////////////////////////////////// Radius

    public float getRadius() {
        return radius;
    }

    public void setRadius(float radius) {
        this.radius = radius;
    }

    @Override
    public Rect getRectBounds() {
        // Example: screen point (100, 50) with radius 20 gives left 80, top 30, right 120, bottom
        // 70; the int casts drop fractions toward zero. The inherited rectBounds object is
        // overwritten and returned, not copied.
        float radius = getRadius();
        float x  = getScreenPoint().getX(); 
        float y  = getScreenPoint().getY();
        rectBounds.left = (int)(x - radius);
        rectBounds.top= (int)(y - radius);
        rectBounds.right = (int)(x + radius);
        rectBounds.bottom = (int)(y + radius);
        return rectBounds;
    }
}
