package ru.yandex;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayInputStream;
import java.io.Reader;
import java.io.StringReader;

import static org.junit.Assert.assertEquals;

/**
 * The map kit's text readers on the inputs they meet: styles in the single-byte Cyrillic
 * encoding, jams documents.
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
}
