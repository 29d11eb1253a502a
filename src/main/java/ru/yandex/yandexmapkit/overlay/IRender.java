package ru.yandex.yandexmapkit.overlay;

import android.graphics.Canvas;

/**
 * Draws one overlay item at its screen point.
 */
public interface IRender {
    void draw(Canvas canvas, OverlayItem item);
}
