/*
 * Strokes a RouteItem's screen points as one open line in the current theme's shadow color, using
 * the width fixed at construction.
 */
package net.dortenex.myfamily.view.other.overlay;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import net.dortenex.myfamily.theme.ThemeManager;

import ru.yandex.yandexmapkit.overlay.IRender;
import ru.yandex.yandexmapkit.overlay.OverlayItem;
import ru.yandex.yandexmapkit.utils.ScreenPoint;

/**
 * Route renderer
 */
public class RouteRenderer implements IRender {
    /**
     * Line width in pixels, applied on each draw.
     */
    int strokeWidth;

    /**
     * Route renderer
     */
    public RouteRenderer(int strokeWidth)       {
        this.strokeWidth = strokeWidth;
    }

    /**
     * Draw route
     */
    @Override
    public void draw(Canvas canvas, OverlayItem item)   {
        Paint paint; // кисть
        Path path;

        paint = new Paint();
        // STROKE only, so the line is neither filled as a shape nor closed back to its first
        // point.
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(ThemeManager.currentTheme.shadowColor);
        paint.setStrokeWidth(strokeWidth);

        //Background
        RouteItem ti = (RouteItem) item;
        path = new Path();
        // An empty screen point list, as before prepareDraw fills it, draws nothing.
        if ((ti.screenPoints != null)&&(ti.screenPoints.size()>0)) {
            ScreenPoint pos = ti.screenPoints.get(0);
            path.moveTo(pos.getX(), pos.getY());
            for (int i = 1; i < ti.screenPoints.size(); i++) {
                ScreenPoint pos2 = ti.screenPoints.get(i);
                path.lineTo(pos2.getX(), pos2.getY());
            }
            canvas.drawPath(path, paint);
        }
    }
}
