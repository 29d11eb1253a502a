package net.dortenex.myfamily.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.ZoomButtonsController;

import net.dortenex.myfamily.Navigator;
import net.dortenex.myfamily.R;
import net.dortenex.myfamily.model.Model;
import net.dortenex.myfamily.model.tasks.BuildDirectionTask;
import net.dortenex.myfamily.model.utils.MapTypeSpinner;
import net.dortenex.myfamily.view.modal.InviteFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowZoomButtonsController;

import com.google.android.gms.maps.model.LatLng;

/**
 * The OpenStreetMap variant chosen in the settings: the family's map with its members, SOS and
 * invite buttons and the chat in its menu.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = UiMapOSMActivityTest.ZoomButtons.class)
public class UiMapOSMActivityTest extends UiTestBase {

    /**
     * Robolectric's zoom buttons have no controls, so the map view's enabling them is left out.
     */
    @Implements(ZoomButtonsController.class)
    public static class ZoomButtons extends ShadowZoomButtonsController {
        @Implementation
        protected void setZoomInEnabled(boolean enabled) {
        }

        @Implementation
        protected void setZoomOutEnabled(boolean enabled) {
        }
    }

    @Test
    public void osmMapShowsTheFamilyAndOpensItsScreens() throws Exception {
        twoDevicesInOneFamily("osm-a", "osm-b");
        Model.getInstance().master.setMap_type(MapTypeSpinner.MapType.OSMNormal);
        Navigator.openMap(app, familyId, false);
        MapOSMActivity map = follow(MapOSMActivity.class);
        assertEquals("Home", map.getSupportActionBar().getTitle().toString());
        assertEquals(2, ((LinearLayout) map.findViewById(R.id.users_div_list)).getChildCount());

        map.findViewById(R.id.btn_family_alarm).performClick();
        assertEquals(familyId, started(AlarmActivity.class).getLongExtra("familyId", 0));
        map.findViewById(R.id.btn_invite_user).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(map.getSupportFragmentManager().findFragmentByTag("ModalInvite") instanceof InviteFragment);
        shadowOf(map).clickMenuItem(R.id.action_chat);
        assertEquals(familyId, started(ChatActivity.class).getLongExtra("familyId", 0));
    }

    @Test
    public void unknownFamilyClosesTheScreenWithoutACrash() {
        Intent intent = new Intent(app, MapOSMActivity.class).putExtra("familyId", 404L);
        Robolectric.buildActivity(MapOSMActivity.class, intent).create().destroy();
    }

    @Test
    public void aRouteRequestWithoutResultEndsTheRouteWithOneError() throws Exception {
        twoDevicesInOneFamily("osm-route-a", "osm-route-b");
        Model.getInstance().master.setMap_type(MapTypeSpinner.MapType.OSMNormal);
        Navigator.openMap(app, familyId, false);
        MapOSMActivity map = follow(MapOSMActivity.class);
        map.syncTimer.cancel();
        // a route, as the route button asks for it
        new BuildDirectionTask(map, new LatLng(55.7558, 37.6173), new LatLng(55.7658, 37.6373), "walking",
                map.directionListener).execute();
        for (long end = System.currentTimeMillis() + 10000; !map.routeActive && System.currentTimeMillis() < end; Thread.sleep(50))
            shadowOf(Looper.getMainLooper()).idle();
        assertTrue(map.routeActive);

        // the next request finds none: one error, not one more on each redraw
        int shown = ShadowDialog.getShownDialogs().size();
        map.directionListener.onDirectionResult(null);
        map.refreshMapItems();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());
    }
}
