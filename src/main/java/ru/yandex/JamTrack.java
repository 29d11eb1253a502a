/*
 * Accumulates one traffic polyline as projected integer x/y pairs with their bounding box, plus
 * the style id, average speed and street category it was parsed with; JamsTile fills it point by
 * point through addPoint.
 */
package ru.yandex;

import ru.yandex.yandexmapkit.utils.CoordConversion;
import ru.yandex.yandexmapkit.utils.GeoPoint;
import ru.yandex.yandexmapkit.utils.Point;

public final class JamTrack {
    int size;
    int minX;
    int minY;
    int maxX;
    int maxY;
    int[] coords;
    int styleId;
    float avgSpeed;
    int streetCategory;
    /**
     * JamsTile sets this to null once the track is complete.
     */
    Point scratch;
    LineStyle[] parts;

    public JamTrack(int styleId, float avgSpeed, int streetCategory, int numSegs) {
        coords = new int[numSegs < 2 ? 2 : numSegs];
        size = 0;
        minX = Integer.MAX_VALUE;
        minY = Integer.MAX_VALUE;
        maxX = 0;
        maxY = 0;
        scratch = new Point();
        this.styleId = styleId;
        this.avgSpeed = avgSpeed;
        this.streetCategory = streetCategory;
    }

    public void addPoint(GeoPoint geoPoint) {
        // Each point writes two ints, so the array doubles when fewer than two slots are free;
        // e.g. length 2 with size 2 grows to 4.
        if (size >= coords.length - 1) {
            int[] newCoords = new int[coords.length << 1];
            System.arraycopy(coords, 0, newCoords, 0, coords.length);
            coords = newCoords;
        }

        Point pt = CoordConversion.toXY(geoPoint, scratch);
        int x = (int)pt.x;
        int y = (int)pt.y;
        if (x < minX) {
            minX = x;
        }

        if (y < minY) {
            minY = y;
        }

        if (x > maxX) {
            maxX = x;
        }

        if (y > maxY) {
            maxY = y;
        }

        coords[size++] = x;
        coords[size++] = y;
    }

}
