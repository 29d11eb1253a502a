package net.dortenex.myfamily.view.modal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import net.dortenex.myfamily.Navigator;
import net.dortenex.myfamily.R;
import net.dortenex.myfamily.model.Model;
import net.dortenex.myfamily.model.entity.family.FamilyPlace;
import net.dortenex.myfamily.model.tasks.CreateFamilyTask;
import net.dortenex.myfamily.view.activities.MapGoogleActivity;
import net.dortenex.myfamily.view.activities.UiTestBase;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The modal the map opens on a place: the members it lists for alerts, and the modal after the
 * map screen is rebuilt.
 */
@RunWith(RobolectricTestRunner.class)
public class UiEditPlaceFragmentTest extends UiTestBase {
    private ActivityController<MapGoogleActivity> map;
    private long soloId;

    @After
    public void leaveMap() {
        if (map != null)
            map.pause();
    }

    private MapGoogleActivity openMap(long family) {
        Navigator.openMap(app, family, false);
        return follow(MapGoogleActivity.class);
    }

    /** Opens the modal on the place from the map. */
    private static View edit(MapGoogleActivity map, FamilyPlace place) {
        map.openEditPlace(place);
        shadowOf(Looper.getMainLooper()).idle();
        return map.getSupportFragmentManager().findFragmentByTag("editPlace").getView();
    }

    @Test
    public void noOtherMemberListedLeavesTheAlertsAsTheyAre() throws Exception {
        twoDevicesInOneFamily("edit-a", "edit-b");
        new CreateFamilyTask(app, "Solo", 3, id -> soloId = id).execute();
        drain();
        FamilyPlace school = Model.getInstance().AddNewPlace(app, family(), "School", 200, 3, 55.75, 37.61);
        FamilyPlace park = Model.getInstance().AddNewPlace(app, Model.getInstance().GetFamilyById(soloId), "Park", 300, 4, 55.71, 37.55);
        MapGoogleActivity home = openMap(familyId);
        edit(home, school);

        // a family of one: Save writes no alert for the member listed in the modal before
        edit(openMap(soloId), park).findViewById(R.id.save_place).performClick();
        assertTrue(park.getNotifyInUsers().isEmpty());

        // a member whose user record this phone has not got yet: no one to pick
        Model.getInstance().master.getUsers().clear();
        assertEquals(View.GONE, edit(home, school).findViewById(R.id.divUsers).getVisibility());
    }

    @Test
    public void modalKeepsItsPlaceWhenTheMapIsRebuilt() throws Exception {
        switchDevice("turn");
        new CreateFamilyTask(app, "Home", 2, id -> familyId = id).execute();
        drain();
        FamilyPlace school = Model.getInstance().AddNewPlace(app, family(), "School", 200, 3, 55.75, 37.61);
        Navigator.openMap(app, familyId, false);
        map = Robolectric.buildActivity(MapGoogleActivity.class, started(MapGoogleActivity.class)).setup();
        map.get().openEditPlace(school);
        shadowOf(Looper.getMainLooper()).idle();

        map.recreate();
        View modal = map.get().getSupportFragmentManager().findFragmentByTag("editPlace").getView();
        assertEquals("School", ((TextView) modal.findViewById(R.id.modal_place_title)).getText().toString());
    }
}
