package net.dortenex.myfamily.view.activities;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;

import net.dortenex.myfamily.R;
import net.dortenex.myfamily.model.Model;
import net.dortenex.myfamily.model.entity.family.Family;
import net.dortenex.myfamily.model.entity.user.Position;
import net.dortenex.myfamily.model.entity.user.User;
import net.dortenex.myfamily.model.utils.MapTypeSpinner;
import net.dortenex.myfamily.view.other.slidinguppanel.SlidingUpPanelLayout;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;

import ru.yandex.yandexmapkit.MapController;
import ru.yandex.yandexmapkit.MapView;
import ru.yandex.yandexmapkit.utils.CoordConversion;
import ru.yandex.yandexmapkit.utils.GeoPoint;
import ru.yandex.yandexmapkit.utils.Point;
import ru.yandex.yandexmapkit.utils.ScreenPoint;
import tiles.TileServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The family on the Yandex map: tiles from the stand-in tile server, the members and places
 * over them, and a tap on a member opening the member panel.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapYandexActivityTest {
    private static final GeoPoint MEMBER = new GeoPoint(55.7520, 37.6175);
    private static final GeoPoint PLACE = new GeoPoint(55.7495, 37.6175);
    private static final int ZOOM = 15;
    private static TileServer tiles;
    private ActivityController<MapYandexActivity> screen;

    @BeforeClass
    public static void startServers() throws Exception {
        tiles = new TileServer(0);
        tiles.start();
        System.setProperty("yandexmapkit.host", tiles.getUrl());
    }

    @AfterClass
    public static void stopServers() {
        tiles.stop();
        System.clearProperty("yandexmapkit.host");
    }

    /** Leaves the screen, so its sync timer stops before the next test. */
    @After
    public void leaveScreen() {
        if (screen != null)
            screen.pause();
    }

    @Test
    public void showsTheFamilyOnServerTilesAndOpensTheMemberPanelOnTap() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Model model = Model.getInstance();
        model.master.setMap_type(MapTypeSpinner.MapType.YandexNormal);
        model.master.setCurrent_positionX(MEMBER.getLat());
        model.master.setCurrent_positionY(MEMBER.getLon());
        model.master.setCurrent_zoom(ZOOM);
        User anna = new User(77, "Anna");
        anna.setPosition(new Position(MEMBER.getLat(), MEMBER.getLon(), 10));
        model.master.getUsers().add(anna);
        Family family = model.CreateNewFamily(app, 5, "Home", 0);
        model.AddMember(app, family, 77);
        model.AddNewPlace(app, family, "School", 10, 2, PLACE.getLat(), PLACE.getLon()); // radius 10 m, icon 2, as PlaceCreateFragment passes them

        Intent intent = new Intent(app, MapYandexActivity.class).putExtra("familyId", family.getFamilyID());
        screen = Robolectric.buildActivity(MapYandexActivity.class, intent).setup();
        MapYandexActivity activity = screen.get();
        MapView mapView = activity.findViewById(R.id.yandex_map);
        MapController controller = mapView.getMapController();
        Bitmap map = Bitmap.createBitmap(mapView.getWidth(), mapView.getHeight(), Bitmap.Config.ARGB_8888);
        String wrong = "not drawn";
        for (long end = System.currentTimeMillis() + 15000; wrong != null && System.currentTimeMillis() < end; Thread.sleep(100)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            mapView.draw(new Canvas(map));
            wrong = tilesMismatch(map, controller.getMapCenter());
        }
        assertNull(wrong);
        assertTrue("member marker", drawnOverTiles(map, controller, MEMBER, 0));
        assertTrue("place marker", drawnOverTiles(map, controller, PLACE, 0));
        assertTrue("place circle above its marker", drawnOverTiles(map, controller, PLACE, -40));

        SlidingUpPanelLayout panel = activity.findViewById(R.id.sliding_layout);
        assertEquals(SlidingUpPanelLayout.PanelState.COLLAPSED, panel.getPanelState());
        ScreenPoint member = controller.getScreenPoint(MEMBER);
        long now = SystemClock.uptimeMillis();
        mapView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, member.getX(), member.getY(), 0));
        mapView.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, member.getX(), member.getY(), 0));
        // the panel slides open over the next frames
        Bitmap screen = Bitmap.createBitmap(activity.getWindow().getDecorView().getWidth(),
                activity.getWindow().getDecorView().getHeight(), Bitmap.Config.ARGB_8888);
        for (int frame = 0; frame < 40 && panel.getPanelState() != SlidingUpPanelLayout.PanelState.ANCHORED; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            activity.getWindow().getDecorView().draw(new Canvas(screen));
        }

        assertEquals(SlidingUpPanelLayout.PanelState.ANCHORED, panel.getPanelState());
        assertEquals("Anna", ((TextView) activity.findViewById(R.id.user_name)).getText().toString());
    }

    /**
     * Colour the server gives the tile under map pixel x, y with the map centred on centre; 0
     * within two pixels of a tile's edge.
     */
    private static int serverColorAt(Bitmap map, GeoPoint centre, int x, int y) {
        Point c = CoordConversion.toXY(centre, null);
        long px = (c.x >> (23 - ZOOM)) + x - map.getWidth() / 2;
        long py = (c.y >> (23 - ZOOM)) + y - map.getHeight() / 2;
        if ((px & 127) < 2 || (px & 127) > 125 || (py & 127) < 2 || (py & 127) > 125) {
            return 0;
        }
        return TileServer.colorOf((int) (px >> 7), (int) (py >> 7), ZOOM);
    }

    /** The map's top rows, above the markers, show the server's tiles. */
    private static String tilesMismatch(Bitmap map, GeoPoint centre) {
        for (int x = 1; x < map.getWidth(); x += 5) {
            for (int y = 1; y < 40; y += 5) {
                int expected = serverColorAt(map, centre, x, y);
                if (expected != 0 && map.getPixel(x, y) != expected) {
                    return "pixel " + x + "," + y + " is " + Integer.toHexString(map.getPixel(x, y))
                            + ", the tile there is " + Integer.toHexString(expected);
                }
            }
        }
        return null;
    }

    /** Something other than the tile is drawn at the point, or the given pixels below (above) it. */
    private static boolean drawnOverTiles(Bitmap map, MapController controller, GeoPoint point, int below) {
        ScreenPoint p = controller.getScreenPoint(point);
        int differing = 0;
        for (int dx = -6; dx <= 6; dx += 3) {
            for (int dy = -6; dy <= 6; dy += 3) {
                int x = (int) p.getX() + dx, y = (int) p.getY() + below + dy;
                int expected = serverColorAt(map, controller.getMapCenter(), x, y);
                if (expected != 0 && map.getPixel(x, y) != expected) {
                    differing++;
                }
            }
        }
        return differing > 0;
    }
}
