/*
 * Callback that receives the overlay item that was clicked.
 */
package ru.yandex.yandexmapkit.overlay;

public interface OnOverlayItemListener {
    void onClick(OverlayItem overlayItem);
}
