package ru.yandex;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayInputStream;
import java.io.Reader;
import java.io.StringReader;

import ru.yandex.yandexmapkit.MapView;
import ru.yandex.yandexmapkit.map.Tile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The map kit's text readers and its tile cache loader on the inputs they meet: styles in the
 * single-byte Cyrillic encoding, jams documents, tiles at the deepest zoom, a loader switched on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MapKitSlipsTest {

    @Test
    public void cp1251ReaderDecodesUkrainianYi() throws Exception {
        Reader reader = new Cp1251Reader(new ByteArrayInputStream(new byte[] {(byte) 0xAF, (byte) 0xBF}));
        char[] text = new char[2];
        assertEquals(2, reader.read(text, 0, 2));
        assertEquals("\u0407\u0457", new String(text));
    }

    @Test
    public void jamsDocumentWithADoctypeKeepsEachTrackToItsLastPoint() {
        JamsTile jams = new JamsTile(10, 0, 0, 1, 1);
        XmlParser.parse(jams, new StringReader("<!DOCTYPE tjam_tracks>\n<tjam_tracks><tracks>"
                + "<track style_id=\"1\">55.75 37.61 55.76 37.62</track></tracks></tjam_tracks>"));
        assertEquals(1, jams.trackCount);
        assertEquals(4, jams.tracks[0].size); // two points, x and y each
    }

    @Test
    public void loaderReadsTheDeepestZoomAndServesAfterBeingSwitchedOn() throws Exception {
        TileManager manager = new MapView(RuntimeEnvironment.getApplication()).getMapController().getTileStorage();
        TileLoader loader = new TileLoader(RuntimeEnvironment.getApplication(), null);
        loader.setListener(manager);
        assertTrue(served(loader, manager, 23).notCached);
        assertTrue(loader.available);

        loader.setEnabled(true); // detaches the idle worker at once and resets
        Thread.sleep(200);
        assertTrue(served(loader, manager, 10).notCached);
    }

    /** A tile queued for the disk cache, once the loader has handed it back. */
    private static Tile served(TileLoader loader, TileManager manager, int zoom) throws InterruptedException {
        Tile tile = new Tile(null, manager, Tile.makeId(3, 4, zoom, 1), 3, 4, zoom, 1, "map", false, false);
        tile.state = 1;
        loader.queueTile(tile, manager);
        for (long end = System.currentTimeMillis() + 5000; tile.state == 1 && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
        }
        return tile;
    }
}
