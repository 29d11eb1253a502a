package ru.yandex.yandexmapkit;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.sun.net.httpserver.HttpServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.yandex.TileCache;
import ru.yandex.yandexmapkit.map.Tile;
import ru.yandex.yandexmapkit.map.TiledSurface;
import ru.yandex.yandexmapkit.utils.CoordConversion;
import ru.yandex.yandexmapkit.utils.GeoPoint;
import ru.yandex.yandexmapkit.utils.Point;
import ru.yandex.yandexmapkit.utils.ScreenPoint;
import tiles.TileServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * The map kit against the stand-in tile server: tiles drawn where the projection puts them,
 * the server's batch reply split into tiles, failed packets, the tile cache's eviction order.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapKitTest {
    private static TileServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new TileServer(0);
        server.start();
        System.setProperty("yandexmapkit.host", server.getUrl());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
        System.clearProperty("yandexmapkit.host");
    }

    private static MapView startedMap(int width, int height) {
        MapView mapView = new MapView(RuntimeEnvironment.getApplication());
        // what the platform calls once the view has a surface
        ((MapTextureView) mapView.getChildAt(0)).onSurfaceTextureAvailable(null, width, height);
        return mapView;
    }

    /**
     * Colour the server gives the tile under view pixel x, y when the view (300 x 200) is centred
     * on centre at zoom; 0 for pixels within two pixels of a tile's edge.
     */
    private static int serverColorAt(GeoPoint centre, int zoom, int x, int y) {
        Point c = CoordConversion.toXY(centre, null);
        long wx = c.x + ((long) (x - 150) << (23 - zoom));
        long wy = c.y + ((long) (y - 100) << (23 - zoom));
        long px = wx >> (23 - zoom), py = wy >> (23 - zoom);
        if ((px & 127) < 2 || (px & 127) > 125 || (py & 127) < 2 || (py & 127) > 125) {
            return 0;
        }
        return TileServer.colorOf((int) (px >> 7), (int) (py >> 7), zoom);
    }

    @Test
    public void drawsServerTilesUnderTheirPlaceOnTheMap() throws Exception {
        MapController controller = startedMap(300, 200).getMapController();
        GeoPoint centre = new GeoPoint(55.75, 37.62);
        controller.setPositionNoAnimationTo(centre, 12);

        Bitmap bitmap = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        String wrong = "not drawn";
        for (long end = System.currentTimeMillis() + 15000; wrong != null && System.currentTimeMillis() < end; Thread.sleep(100)) {
            controller.getTiledSurface().updateTiles();
            controller.drawMap(new Canvas(bitmap));
            wrong = null;
            for (int x = 1; x < 300 && wrong == null; x += 6) {
                for (int y = 1; y < 200 && wrong == null; y += 6) {
                    int expected = serverColorAt(centre, 12, x, y);
                    if (expected != 0 && bitmap.getPixel(x, y) != expected) {
                        wrong = "pixel " + x + "," + y + " is " + Integer.toHexString(bitmap.getPixel(x, y))
                                + ", the tile there is " + Integer.toHexString(expected);
                    }
                }
            }
        }
        assertNull(wrong);
    }

    @Test
    public void splitsTheBatchReplyIntoTileDataAndNoMapAnswers() throws Exception {
        MapController controller = startedMap(256, 256).getMapController();
        controller.setZoomCurrent(2);
        Tile inGrid = requested(controller, 5, 6);
        Tile offGrid = requested(controller, 9, 0); // zoom 2 has 8 tiles per axis
        controller.getTileDownloader().addTile(inGrid);
        controller.getTileDownloader().addTile(offGrid);
        for (long end = System.currentTimeMillis() + 10000; (inGrid.getData() == null || offGrid.getData() == null)
                && System.currentTimeMillis() < end; ) {
            Thread.sleep(50);
        }

        assertEquals(3, inGrid.state);
        assertEquals(1, inGrid.getTileVersion());
        assertTrue(Tile.render(inGrid));
        assertEquals(128, inGrid.getBitmap().getWidth());
        assertEquals(TileServer.colorOf(5, 6, 2), inGrid.getBitmap().getPixel(64, 64));

        assertSame(TiledSurface.placeholderBytes, offGrid.getData());
        assertTrue(Tile.render(offGrid));
        assertSame(TiledSurface.noMapBitmap, offGrid.getBitmap());
    }

    @Test
    public void failedPacketsGiveNoMapOrAreAskedAgainUntilAnswered() throws Exception {
        MapController controller = new MapView(RuntimeEnvironment.getApplication()).getMapController();
        controller.setZoomCurrent(2);
        // answers 500, then 408 once, and leaves later packets to the tile server
        List<Integer> codes = new ArrayList<Integer>(Arrays.asList(500, 408));
        HttpServer failing = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        failing.createContext("/printer", exchange -> {
            exchange.getRequestBody().readAllBytes();
            int code = codes.remove(0);
            if (codes.isEmpty()) {
                System.setProperty("yandexmapkit.host", server.getUrl());
            }
            exchange.sendResponseHeaders(code, -1);
            exchange.close();
        });
        failing.start();
        System.setProperty("yandexmapkit.host", "http://127.0.0.1:" + failing.getAddress().getPort());
        Tile refused = requested(controller, 1, 1);
        Tile timedOut = requested(controller, 2, 1);
        try {
            downloaded(controller, refused);
            downloaded(controller, timedOut);
        } finally {
            failing.stop(0);
            System.setProperty("yandexmapkit.host", server.getUrl());
        }
        assertSame(TiledSurface.placeholderBytes, refused.getData());
        assertTrue(Tile.render(timedOut));
        assertEquals(TileServer.colorOf(2, 1, 2), timedOut.getBitmap().getPixel(64, 64));
    }

    private static void downloaded(MapController controller, Tile tile) throws InterruptedException {
        controller.getTileDownloader().addTile(tile);
        for (long end = System.currentTimeMillis() + 10000; tile.getData() == null && System.currentTimeMillis() < end; ) {
            Thread.sleep(50);
        }
    }

    /** A tile in the grid on screen, handed to the downloader as TileManager does. */
    private static Tile requested(MapController controller, int i, int j) {
        Tile tile = new Tile(controller.getContext(), controller.getTileStorage(), Tile.makeId(i, j, 2, 1), i, j, 2, 1, "map", false, false);
        tile.visible = true;
        tile.state = 2;
        return tile;
    }

    @Test
    public void cacheEvictsTheLeastRecentlyUsedTileAndFreesItsImage() {
        TileCache cache = new TileCache(1, 3);
        Tile[] tiles = new Tile[4];
        for (int i = 0; i < tiles.length; i++) {
            tiles[i] = new Tile(null, null, Tile.makeId(i, 0, 3, 1), i, 0, 3, 1, "map", false, false);
            tiles[i].setBitmap(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
        }
        cache.putTile(tiles[0].getId(), tiles[0]);
        cache.putTile(tiles[1].getId(), tiles[1]);
        cache.putTile(tiles[2].getId(), tiles[2]);
        assertSame(tiles[0], cache.getTile(tiles[0].getId())); // 0 is now the newest, 1 the oldest
        cache.putTile(tiles[3].getId(), tiles[3]);

        assertNull(cache.getTile(tiles[1].getId()));
        assertNull(tiles[1].getBitmap());
        assertSame(tiles[0], cache.getTile(tiles[0].getId()));
        assertNotNull(tiles[0].getBitmap());
        assertSame(tiles[2], cache.getTile(tiles[2].getId()));
        assertSame(tiles[3], cache.getTile(tiles[3].getId()));
    }

    @Test
    public void projectionRoundTripsAndCentresTheCamera() {
        double[][] points = {{0, 0}, {55.75, 37.62}, {-33.86, 151.21}, {40.78788, -74.01431}, {85, 179.9}, {-85, -179.9}};
        for (double[] p : points) {
            GeoPoint back = CoordConversion.toLL(CoordConversion.toXY(new GeoPoint(p[0], p[1]), null));
            assertEquals(p[0], back.getLat(), 1e-6);
            assertEquals(p[1], back.getLon(), 1e-6);
        }
        Point origin = CoordConversion.toXY(new GeoPoint(0, 0), null);
        assertEquals(1L << 30, origin.x);
        assertEquals(1L << 30, origin.y);

        MapController controller = startedMap(300, 200).getMapController();
        controller.setPositionNoAnimationTo(new GeoPoint(55.75, 37.62), 15);
        ScreenPoint centre = controller.getScreenPoint(new GeoPoint(55.75, 37.62));
        assertEquals(150, centre.getX(), 0.5);
        assertEquals(100, centre.getY(), 0.5);
        GeoPoint corner = controller.getGeoPoint(new ScreenPoint(10, 190));
        ScreenPoint again = controller.getScreenPoint(corner);
        assertEquals(10, again.getX(), 0.5);
        assertEquals(190, again.getY(), 0.5);
    }
}
