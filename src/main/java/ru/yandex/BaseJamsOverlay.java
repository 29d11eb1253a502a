/*
 * Overlay subclass that only passes its map controller to the base constructor.
 */
package ru.yandex;

import ru.yandex.yandexmapkit.MapController;
import ru.yandex.yandexmapkit.overlay.Overlay;

public class BaseJamsOverlay extends Overlay {
    public BaseJamsOverlay(MapController controlller) {
        super(controlller);
    }
}
