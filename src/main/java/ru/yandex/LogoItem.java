/*
 * Overlay item given the highest byte priority; LogoOverlay sets its screen position directly.
 */
package ru.yandex;

import android.graphics.drawable.Drawable;

import ru.yandex.yandexmapkit.overlay.OverlayItem;
import ru.yandex.yandexmapkit.utils.GeoPoint;

public class LogoItem extends OverlayItem {

    public LogoItem(GeoPoint point, Drawable drawable) {
        super(point, drawable);
        setPriority(Byte.MAX_VALUE);
    }
}
