package ru.yandex.yandexmapkit.map;

/**
 * A camera event. msg 3 ends a move, 6 ends a zoom change; x and y are the latitude and longitude
 * of the map centre afterwards.
 */
public class MapEvent {
    private final int msg;
    private final double x;
    private final double y;

    public MapEvent(int msg, double x, double y) {
        this.msg = msg;
        this.x = x;
        this.y = y;
    }

    public int getMsg() {
        return msg;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }
}
