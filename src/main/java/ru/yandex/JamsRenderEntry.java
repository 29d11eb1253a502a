package ru.yandex;

import ru.yandex.yandexmapkit.map.TileRenderEntry;
import ru.yandex.yandexmapkit.map.TileRenderListener;

/**
 * Tile render entry with an extra integer state that cleanup resets to -1 and cloning copies along
 * with the base fields.
 */
public class JamsRenderEntry extends TileRenderEntry {
    public int state;

    public JamsRenderEntry(TileRenderListener listener) {
        super(listener);
    }

    @Override
    public void cleanup() {
        super.cleanup();
        state = -1;
    }

    @Override
    protected Object clone() {
        JamsRenderEntry cloned = new JamsRenderEntry(getRenderListener());
        fillClone(cloned);
        return cloned;
    }

    @Override
    public void fillClone(TileRenderEntry copy) {
        // The cast requires copy to be a JamsRenderEntry, as clone supplies.
        super.fillClone(copy);
        ((JamsRenderEntry)copy).state = state;
    }

}
