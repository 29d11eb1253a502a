package ru.yandex.yandexmapkit.map;

public interface OnMapListener {
    void onMapActionEvent(MapEvent mapEvent);
}
