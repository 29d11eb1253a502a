package ru.yandex.yandexmapkit.map;

/**
 * One map layer the tile server draws; requestName is the layer sent with each tile request.
 */
public class MapLayer {
    public final int layerId;
    public final String requestName;
    public int version = 1;
    public boolean isService;
    public boolean isAllowNightMode;
    public boolean isCustom;

    public MapLayer(int layerId, String requestName) {
        this.layerId = layerId;
        this.requestName = requestName;
    }
}
