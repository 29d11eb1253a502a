/*
 * Map overlay item carrying an outline twice: geographic points filled once by its overlay, and
 * screen points that the overlay rebuilds before each draw for the renderer to read.
 */
package net.dortenex.myfamily.view.other.overlay;

import android.graphics.drawable.Drawable;

import java.util.ArrayList;

import ru.yandex.yandexmapkit.overlay.OverlayItem;
import ru.yandex.yandexmapkit.utils.GeoPoint;
import ru.yandex.yandexmapkit.utils.ScreenPoint;

public class AreaItem extends OverlayItem {
    ArrayList<GeoPoint> points = new ArrayList<>();
    ArrayList<ScreenPoint> screenPoints = new ArrayList<>();

    /**
     * Сonstructor
     */
    public AreaItem(GeoPoint pos, Drawable drawable)    {
        super(pos, drawable);
    }
}
