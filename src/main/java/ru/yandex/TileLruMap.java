package ru.yandex;

import java.util.HashMap;

import ru.yandex.yandexmapkit.map.Tile;

/**
 * Id index of TileCache; TileCache keeps the recency order itself.
 */
public final class TileLruMap {
    private final HashMap<Long, Tile> map;

    public TileLruMap(int capacity) {
        map = new HashMap<Long, Tile>(Math.max(16, capacity * 4 / 3 + 1));
    }

    public Tile find(long id) {
        return map.get(id);
    }

    public boolean contains(long id) {
        return map.containsKey(id);
    }

    public void put(long id, Tile tile) {
        map.put(id, tile);
    }

    public void remove(long id) {
        map.remove(id);
    }

    public void clear() {
        map.clear();
    }
}
