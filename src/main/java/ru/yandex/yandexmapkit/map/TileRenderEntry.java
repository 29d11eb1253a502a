/*
 * Pairs a tile render listener with an integer version that starts at -1 and can be reset, set
 * directly, or copied into another entry.
 */
package ru.yandex.yandexmapkit.map;

public class TileRenderEntry {
    private TileRenderListener renderListener;
    private int version;

    public TileRenderEntry(TileRenderListener tileRenderListener) {
        this.renderListener = tileRenderListener;
        // Starts at -1, the value cleanup writes back, so a reset entry matches a new one.
        this.version = -1;
    }

    public void cleanup() {
        this.version = -1;
    }

    @Override
    protected Object clone() {
        // The copy shares the listener reference, and fillClone then copies the version, so both
        // entries end equal.
        TileRenderEntry tileRenderEntry = new TileRenderEntry(this.renderListener);
        fillClone(tileRenderEntry);
        return tileRenderEntry;
    }

    public void fillClone(TileRenderEntry tileRenderEntry) {
        tileRenderEntry.version = this.version;
    }

    public TileRenderListener getRenderListener() {
        return this.renderListener;
    }

    public int getVersion() {
        return this.version;
    }

    public void setRenderListener(TileRenderListener tileRenderListener) {
        this.renderListener = tileRenderListener;
    }

    public void setVersion(int version) {
        this.version = version;
    }
}
