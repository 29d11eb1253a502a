package ru.yandex.yandexmapkit;

/**
 * The view a MapController draws into.
 */
public interface MapViewInterface {
    MapController getMapController();

    void notifyRepaint();
}
