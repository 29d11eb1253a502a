package ru.yandex.yandexmapkit.utils;

/**
 * A point in world units: pixels at zoom 23, 0 .. 2^31 on each axis (see CoordConversion).
 */
public class Point {
    public long x;
    public long y;

    public Point() {
    }

    public Point(long x, long y) {
        this.x = x;
        this.y = y;
    }
}
