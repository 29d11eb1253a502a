package ru.yandex.yandexmapkit.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;

import java.util.ArrayList;
import java.util.zip.CRC32;

import ru.yandex.TileManager;
import ru.yandex.yandexmapkit.utils.Utils;

/**
 * One 128-pixel map tile. Its data is a 38-byte record (int recordMagic, short 1, short 1, 16 zero
 * bytes, short version, int scale factor, int resource type, int image length) followed by a
 * PNG or JPEG image; anything shorter stands for "no map here".
 *
 * state: 0 new, 1 queued for the disk cache, 2 downloading, 3 data in place, 4 no data,
 * 5 outdated data being downloaded again.
 * flags: 0x01 own image in place, 0x04 image scaled from a coarser tile.
 * fetchCounter is 1 while the tile holds data.
 */
public class Tile {
    public static final int RECORD_HEADER = 38;
    public static int recordMagic = 0x4c495459; // "YTIL"
    public static BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();

    public final int i, j, zoom, type;
    public final String requestName;
    public Tile older, newer;

    public volatile int state;
    public int dataFormat, displayFormat;
    public volatile byte flags;
    public volatile byte fetchCounter;
    public int layerCount;

    public volatile boolean visible;
    public boolean locked, dirty, custom, forceLoad, hasAltFormat, acceptOutdated, processed, autoRender, notCached;
    // tiles are made for the grid on screen
    public boolean displayed = true;
    // data is stored before the image is decoded
    public boolean storeWithoutBitmap = true;

    // download bookkeeping of TileDownloader
    public boolean retry, notModified;
    public int retryCount;

    // legacy cache file position, TileLoader
    public String filePath;
    public int indexOffset, dataOffset, dataLength;

    private final long id;
    private final boolean nightMode;
    private volatile byte[] data;
    private volatile Bitmap bitmap;
    private boolean changed;
    private final ArrayList<TileRenderEntry> layers = new ArrayList<TileRenderEntry>();

    public Tile(Context context, TileManager manager, long id, int x, int y, int z, int type,
                String requestName, boolean service, boolean nightMode) {
        this.id = id;
        this.i = x;
        this.j = y;
        this.zoom = z;
        this.type = type;
        this.requestName = requestName;
        this.nightMode = nightMode;
    }

    public static int getSizeTile() {
        return 128;
    }

    public static float getFactorScaleTile() {
        return 1f;
    }

    public static float getFactorSizeTile() {
        return 1f;
    }

    public static boolean isHiRes() {
        return false;
    }

    public static boolean isHighDensity() {
        return false;
    }

    public static long makeId(int x, int y, int z, int type) {
        return ((long) (type & 0xff) << 56) | ((long) z << 48) | ((long) x << 24) | y;
    }

    /**
     * Decodes the data into the tile's image and lets the render listeners draw on it. Data that
     * is no image gives the no-map placeholder.
     */
    public static boolean render(Tile tile) {
        byte[] data = tile.data;
        if (data == null) {
            return false;
        }
        Bitmap image = null;
        if (data.length >= RECORD_HEADER && Utils.readInt(data, 0) == recordMagic) {
            int length = Math.min(Utils.readInt(data, 34), data.length - RECORD_HEADER);
            image = BitmapFactory.decodeByteArray(data, RECORD_HEADER, length, bitmapOptions);
        }
        if (image == null) {
            image = TiledSurface.noMapBitmap;
        } else {
            if (tile.nightMode) {
                image = Utils.invertColors(image);
            }
            synchronized (tile.layers) {
                if (!tile.layers.isEmpty()) {
                    image = image.copy(Bitmap.Config.ARGB_8888, true);
                    Canvas canvas = new Canvas(image);
                    for (TileRenderEntry entry : tile.layers) {
                        entry.getRenderListener().renderTile(tile, canvas);
                    }
                }
            }
        }
        tile.setBitmap(image);
        tile.flags = (byte) ((tile.flags | 0x01) & ~0x04);
        return true;
    }

    public long getId() {
        return id;
    }

    public String getCacheKey() {
        return type + "_" + zoom + "_" + i + "_" + j;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        changed = true;
    }

    /**
     * Drops the image; the data stays, so the tile can be decoded again.
     */
    public void releaseImage() {
        bitmap = null;
        flags &= ~0x01;
    }

    public byte[] getData() {
        return data;
    }

    /**
     * New data takes the place of the own image, which is decoded again from it.
     */
    public void setData(byte[] data) {
        this.data = data;
        fetchCounter = (byte) (data != null && data.length > 0 ? 1 : 0);
        flags &= ~0x01;
    }

    public int getTileVersion() {
        byte[] d = data;
        return d != null && d.length >= RECORD_HEADER ? Utils.readShort(d, 24) : 0;
    }

    public void setVersion(int version) {
        byte[] d = data;
        if (d != null && d.length >= RECORD_HEADER) {
            Utils.writeShort(version, d, 24);
        }
    }

    /**
     * 0 for normal tiles, 100 for double-resolution ones.
     */
    public int getTileScaleFactor() {
        byte[] d = data;
        return d != null && d.length >= RECORD_HEADER ? Utils.readInt(d, 26) : 0;
    }

    public int getChecksum() {
        CRC32 crc = new CRC32();
        byte[] d = data;
        if (d != null) {
            crc.update(d);
        }
        return (int) crc.getValue();
    }

    public void finishReload() {
        dirty = true;
    }

    public boolean needsRender() {
        return dirty && fetchCounter != 0;
    }

    /**
     * True once after each new image, so the surface repaints.
     */
    public boolean commit() {
        boolean result = changed;
        changed = false;
        return result;
    }

    public void clearLayers() {
        synchronized (layers) {
            layers.clear();
            layerCount = 0;
        }
    }

    public void addLayer(TileRenderListener listener) {
        synchronized (layers) {
            if (findRenderEntry(listener) == null) {
                layers.add(listener.createEntry(this));
                layerCount = layers.size();
            }
        }
    }

    public boolean removeLayer(TileRenderListener listener) {
        synchronized (layers) {
            TileRenderEntry entry = findRenderEntry(listener);
            if (entry != null) {
                layers.remove(entry);
                layerCount = layers.size();
            }
            return entry != null;
        }
    }

    public TileRenderEntry findRenderEntry(TileRenderListener listener) {
        synchronized (layers) {
            for (TileRenderEntry entry : layers) {
                if (entry.getRenderListener() == listener) {
                    return entry;
                }
            }
            return null;
        }
    }

    /**
     * The listener is going away: its drawing leaves the tile with the next render.
     */
    public void notifyRenderListener(TileRenderListener listener) {
        if (removeLayer(listener)) {
            dirty = true;
        }
    }

    public Object getLayerData() {
        return layerCount > 0 ? layers : null;
    }
}
