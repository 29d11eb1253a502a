package ru.yandex;

import android.content.Context;

import ru.yandex.yandexmapkit.map.Tile;
import ru.yandex.yandexmapkit.map.TiledSurface;

/**
 * Tile of a service layer: it has no image of its own and shows the empty placeholder.
 */
public class EmptyTile extends Tile {

    public EmptyTile(Context context, TileManager manager, long id, int x, int y, int z, int type,
                     String requestName, boolean service) {
        super(context, manager, id, x, y, z, type, requestName, service, false);
    }

    public void render(TileAnimator animator) {
        setBitmap(TiledSurface.emptyBitmap);
        flags |= 0x01;
    }
}
