package ru.yandex.yandexmapkit.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;

import ru.yandex.yandexmapkit.map.Tile;

/**
 * Byte order, geometry and text helpers of the kit. Binary values are little-endian, as the
 * 'Y','N','D','X',1,0 file header read as version 1 shows.
 */
public final class Utils {

    public static int readInt(byte[] data, int offset) {
        return (data[offset] & 0xff) | (data[offset + 1] & 0xff) << 8
                | (data[offset + 2] & 0xff) << 16 | (data[offset + 3] & 0xff) << 24;
    }

    /**
     * Unsigned, so tile lengths up to 65535 read back as written.
     */
    public static int readShort(byte[] data, int offset) {
        return (data[offset] & 0xff) | (data[offset + 1] & 0xff) << 8;
    }

    public static void writeInt(int value, byte[] data, int offset) {
        data[offset] = (byte) value;
        data[offset + 1] = (byte) (value >> 8);
        data[offset + 2] = (byte) (value >> 16);
        data[offset + 3] = (byte) (value >> 24);
    }

    public static void writeShort(int value, byte[] data, int offset) {
        data[offset] = (byte) value;
        data[offset + 1] = (byte) (value >> 8);
    }

    /**
     * Zoom z has 2 << z tiles per axis.
     */
    public static boolean isValidTile(int i, int j, int zoom) {
        return zoom >= 0 && zoom < 24 && i >= 0 && j >= 0 && i < (2 << zoom) && j < (2 << zoom);
    }

    public static Bitmap invertColors(Bitmap bitmap) {
        Bitmap inverted = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Paint paint = new Paint();
        paint.setColorFilter(new ColorMatrixColorFilter(new ColorMatrix(new float[] {
                -1, 0, 0, 0, 255,
                0, -1, 0, 0, 255,
                0, 0, -1, 0, 255,
                0, 0, 0, 1, 0 })));
        new Canvas(inverted).drawBitmap(bitmap, 0, 0, paint);
        return inverted;
    }

    /**
     * True when (px, py) lies in the rectangle at (x, y) of the given width and height.
     */
    public static boolean isInRect(int x, int y, int width, int height, int px, int py) {
        return px >= x && py >= y && px < x + width && py < y + height;
    }

    /**
     * True when the rectangle overlaps a tile bitmap placed at 0,0.
     */
    public static boolean isRectVisible(int x, int y, int width, int height) {
        int size = (int) (Tile.getSizeTile() * Tile.getFactorScaleTile());
        return x < size && y < size && x + width > 0 && y + height > 0;
    }

    public static boolean intersects(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        return x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2 && y2 < y1 + h1;
    }

    /**
     * True when the first rectangle lies wholly inside the second.
     */
    public static boolean isRectInside(long x1, long y1, long w1, long h1, long x2, long y2, long w2, long h2) {
        return x1 >= x2 && y1 >= y2 && x1 + w1 <= x2 + w2 && y1 + h1 <= y2 + h2;
    }

    public static int toInt(float value) {
        return Math.round(value);
    }

    public static int abs(int value) {
        return value < 0 ? -value : value;
    }

    public static float parseFloat(char[] chars, int start, int end) {
        return (float) parseDouble(chars, start, end);
    }

    public static double parseDouble(char[] chars, int start, int end) {
        return Double.parseDouble(new String(chars, start, end - start).trim());
    }

    /**
     * Reads "lat,lon", or "lon,lat" when latFirst is false.
     */
    public static GeoPoint parseGeoPoint(String text, boolean latFirst) {
        String[] parts = text.split(",");
        double first = Double.parseDouble(parts[0].trim());
        double second = Double.parseDouble(parts[1].trim());
        return latFirst ? new GeoPoint(first, second) : new GeoPoint(second, first);
    }

    public static String formatCoordinate(double value) {
        return String.format(Locale.US, "%.6f", value);
    }

    public static byte[] readStream(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /**
     * Reads exactly length bytes; false when the stream ends first.
     */
    public static boolean readFully(InputStream in, byte[] buffer, int offset, int length) throws IOException {
        while (length > 0) {
            int n = in.read(buffer, offset, length);
            if (n == -1) {
                return false;
            }
            offset += n;
            length -= n;
        }
        return true;
    }

    /**
     * One read of up to length bytes; -1 at the end of the stream.
     */
    public static int read(InputStream in, byte[] buffer, int offset, int length) throws IOException {
        return in.read(buffer, offset, length);
    }

    public static boolean isGzipped(byte[] data) {
        return data != null && data.length > 1 && (data[0] & 0xff) == 0x1f && (data[1] & 0xff) == 0x8b;
    }

    public static String urlEncode(String text) {
        try {
            return URLEncoder.encode(text == null ? "" : text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return "";
        }
    }

    public static String getManufacturer() {
        return Build.MANUFACTURER;
    }
}
