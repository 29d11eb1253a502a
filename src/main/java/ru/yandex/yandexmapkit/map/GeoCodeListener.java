package ru.yandex.yandexmapkit.map;

public interface GeoCodeListener {
    void onFinishGeoCode(GeoCode geoCode);
}
