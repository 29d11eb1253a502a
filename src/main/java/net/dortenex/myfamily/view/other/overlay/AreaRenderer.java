/*
 * Paints an AreaItem as a filled shape in the current theme's shadow color, tracing its screen
 * points in order as one path.
 */
package net.dortenex.myfamily.view.other.overlay;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import net.dortenex.myfamily.theme.ThemeManager;

import ru.yandex.yandexmapkit.overlay.IRender;
import ru.yandex.yandexmapkit.overlay.OverlayItem;
import ru.yandex.yandexmapkit.utils.ScreenPoint;

public class AreaRenderer implements IRender {

    /**
     * Конструктор рендера для области
     */
    public  AreaRenderer()  {
    }

    /**
     * Отрисовка области
     *
     */
    @Override
    public void draw(Canvas canvas, OverlayItem item)   {
        Paint paint; // кисть
        Path path;
        // With FILL_AND_STROKE the 100-pixel stroke is centred on the outline, so the painted area
        // reaches 50 pixels beyond the points on every side.
        int width = 100;

        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setColor(ThemeManager.currentTheme.shadowColor);
        paint.setStrokeWidth(width);

        //Background
        AreaItem ti = (AreaItem) item;
        path = new Path();
        // Nothing is drawn while the screen point list is empty, as it is until prepareDraw has
        // filled it.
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
