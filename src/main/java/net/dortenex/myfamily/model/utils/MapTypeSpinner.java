package net.dortenex.myfamily.model.utils;

/**
 * One entry of the map type spinner in the settings: the map type, its title and its logo.
 */
public class MapTypeSpinner implements SpinnerArrayAdapter.Item {

    /**
     * SQLite stores the ordinal, so the order is the stored format: append new types at the end.
     * GoogleNormal (0) is the default of a new master.
     */
    public enum MapType {
        GoogleNormal, GoogleSputnik, GoogleGibrid, OSMNormal, OSMCicle, YandexNormal, YandexSputnik, YandexNarod
    }

    private MapType type;
    private String name;
    private int icon;

    public MapTypeSpinner(MapType type, String name, int icon) {
        this.type = type;
        this.name = name;
        this.icon = icon;
    }

    public MapType getType() {
        return type;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public int getIcon() {
        return icon;
    }
}
