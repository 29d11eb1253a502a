package ru.yandex.yandexmapkit.utils;

/**
 * Spherical Mercator between degrees and world units. The world is 2^31 units wide, which is
 * 256 pixels at zoom 0 and one pixel per unit at zoom 23, so zoom z has 2^(z+1) tiles of 128 pixels
 * per axis, as the tile grid and TileLoader expect.
 */
public final class CoordConversion {
    public static final long WORLD_SIZE = 1L << 31;
    private static final double MAX_LAT = 85.05112878;
    private static final double EARTH_RADIUS = 6378137.0;

    public static Point toXY(GeoPoint geoPoint, Point point) {
        if (point == null) {
            point = new Point();
        }
        double lat = Math.max(-MAX_LAT, Math.min(MAX_LAT, geoPoint.getLat()));
        double sin = Math.sin(Math.toRadians(lat));
        double x = (geoPoint.getLon() + 180.0) / 360.0;
        double y = 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
        point.x = Math.max(0, Math.min(WORLD_SIZE - 1, Math.round(x * WORLD_SIZE)));
        point.y = Math.max(0, Math.min(WORLD_SIZE - 1, Math.round(y * WORLD_SIZE)));
        return point;
    }

    public static GeoPoint toLL(Point point) {
        double lon = (double) point.x / WORLD_SIZE * 360.0 - 180.0;
        double n = Math.PI * (1 - 2.0 * point.y / WORLD_SIZE);
        double lat = Math.toDegrees(Math.atan(Math.sinh(n)));
        return new GeoPoint(lat, lon);
    }

    /**
     * Great-circle distance in metres.
     */
    public static double getDistance(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * EARTH_RADIUS * Math.asin(Math.min(1, Math.sqrt(a)));
    }
}
