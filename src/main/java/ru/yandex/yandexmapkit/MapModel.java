package ru.yandex.yandexmapkit;

import android.graphics.Matrix;

import ru.yandex.TilePosition;
import ru.yandex.yandexmapkit.utils.CoordConversion;

/**
 * Camera state: the centre in world units and the zoom. Zoom changes take effect at once, so
 * the model never reports a zoom animation. Readers that need a consistent state lock on it.
 */
public class MapModel {
    public static final float MIN_ZOOM = 1;
    public static final float MAX_ZOOM = 19;

    private int x = (int) (CoordConversion.WORLD_SIZE >> 1);
    private int y = (int) (CoordConversion.WORLD_SIZE >> 1);
    private float zoomCurrent = MIN_ZOOM;
    private boolean dissolving;
    private final Matrix matrixPerspBack = new Matrix();

    public synchronized int getX() {
        return x;
    }

    public synchronized int getY() {
        return y;
    }

    public synchronized void setXY(long x, long y) {
        this.x = (int) Math.max(0, Math.min(CoordConversion.WORLD_SIZE - 1, x));
        this.y = (int) Math.max(0, Math.min(CoordConversion.WORLD_SIZE - 1, y));
    }

    /**
     * The tile level: the zoom rounded down.
     */
    public synchronized int getZoom() {
        return (int) zoomCurrent;
    }

    public synchronized float getZoomCurrent() {
        return zoomCurrent;
    }

    public synchronized void setZoomCurrent(float zoom) {
        zoomCurrent = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
    }

    public float getDeltaZoom() {
        return 0;
    }

    public boolean isZooming() {
        return false;
    }

    public synchronized boolean isDissolving() {
        return dissolving;
    }

    public synchronized void startDissolveMap() {
        dissolving = true;
    }

    public synchronized void stopDissolveMap() {
        dissolving = false;
    }

    public boolean getPerspective() {
        return false;
    }

    public Matrix getMatrixPerspBack() {
        return matrixPerspBack;
    }

    public boolean isBlockRotate() {
        return false;
    }

    public boolean isNeedChangePivot() {
        return false;
    }

    public synchronized TilePosition getPosition() {
        return new TilePosition(x, y, getZoom());
    }
}
