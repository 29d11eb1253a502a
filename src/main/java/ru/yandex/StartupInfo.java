package ru.yandex;

import java.util.HashMap;
import java.util.Map;

/**
 * What a startup answer tells: the zoom range of each service layer by name.
 */
public final class StartupInfo {
    public final Map<String, int[]> layers = new HashMap<String, int[]>();

    public boolean hasLayer(String name, int zoom) {
        int[] range = layers.get(name);
        return range != null && zoom >= range[0] && zoom <= range[1];
    }
}
