/*
 * Tile drawer contract: per-tile entries, priority, visibility, update checks, and drawing onto a
 * Canvas.
 */
package ru.yandex.yandexmapkit.map;

import android.graphics.Canvas;

public interface TileRenderListener {
    TileRenderEntry createEntry(Tile tile);

    byte getPriority();

    boolean isVisible();

    boolean needsUpdate(Tile tile);

    boolean renderTile(Tile tile, Canvas canvas);
}
