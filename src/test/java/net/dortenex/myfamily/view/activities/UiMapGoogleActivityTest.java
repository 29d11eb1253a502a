package net.dortenex.myfamily.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;

import net.dortenex.myfamily.Navigator;
import net.dortenex.myfamily.R;
import net.dortenex.myfamily.model.Model;
import net.dortenex.myfamily.model.db.SQLite;
import net.dortenex.myfamily.model.entity.user.AbstractUser;
import net.dortenex.myfamily.model.network.Api;
import net.dortenex.myfamily.model.tasks.EditUserTask;
import net.dortenex.myfamily.model.tasks.SyncTask;
import net.dortenex.myfamily.view.modal.InviteFragment;
import net.dortenex.myfamily.view.other.markers.GoogleUserMarker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The Google map screen and the screens its buttons open: SOS, invite, chat, settings, help, and
 * from a kid-mode member's panel the call and the camera photos.
 */
@RunWith(RobolectricTestRunner.class)
public class UiMapGoogleActivityTest extends UiTestBase {

    /**
     * A phone with too little memory to inflate the map layout.
     */
    public static class LowMemoryMap extends MapGoogleActivity {
        @Override
        public void setContentView(int layoutResID) {
            throw new OutOfMemoryError();
        }
    }

    private MapGoogleActivity openMap() {
        Navigator.openMap(app, familyId, false);
        return follow(MapGoogleActivity.class);
    }

    @Test
    public void buttonsAndMenuOpenTheFamilyScreens() throws Exception {
        twoDevicesInOneFamily("map-a", "map-b");
        MapGoogleActivity map = openMap();
        assertEquals("Home", map.getSupportActionBar().getTitle().toString());
        assertEquals(2, ((LinearLayout) map.findViewById(R.id.users_div_list)).getChildCount());

        map.findViewById(R.id.btn_family_alarm).performClick();
        assertEquals(familyId, started(AlarmActivity.class).getLongExtra("familyId", 0));
        map.findViewById(R.id.btn_invite_user).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(map.getSupportFragmentManager().findFragmentByTag("ModalInvite") instanceof InviteFragment);

        shadowOf(map).clickMenuItem(R.id.action_chat);
        assertEquals(familyId, started(ChatActivity.class).getLongExtra("familyId", 0));
        shadowOf(map).clickMenuItem(R.id.action_settings);
        started(SettingsActivity.class);
        shadowOf(map).clickMenuItem(R.id.action_help);
        started(HelpActivity.class);
    }

    @Test
    public void updateShowsAMembersMoveWithoutTheTimer() throws Exception {
        twoDevicesInOneFamily("update-a", "update-b");
        switchDevice("update-a");
        String aUid = Model.getInstance().master.getUid();
        switchDevice("update-b");
        MapGoogleActivity map = openMap();
        map.syncTimer.cancel();

        // A sends a fix from its own phone
        Map<String, Object> position = new HashMap<>();
        position.put("Lat", 55.75);
        position.put("Lng", 37.61);
        Map<String, Object> move = new HashMap<>();
        move.put("UID", aUid);
        move.put("Position", position);
        assertTrue(Model.getInstance().apiClient.create(Api.class).sync(move).execute().isSuccessful());

        shadowOf(map).clickMenuItem(R.id.action_update);
        drain();
        GoogleUserMarker marker = null;
        for (Object item : map.mapOverlays)
            if (item instanceof GoogleUserMarker && ((GoogleUserMarker) item).getUser().getPublicId() == aId)
                marker = (GoogleUserMarker) item;
        assertEquals(55.75, marker.getMarker().getPosition().latitude, 1e-9);
        assertEquals(37.61, marker.getMarker().getPosition().longitude, 1e-9);
    }

    @Test
    public void kidModeMemberPanelOpensTheCallAndTheCameraPhotos() throws Exception {
        twoDevicesInOneFamily("kid-a", "kid-b");
        switchDevice("kid-a");
        Model.getInstance().master.setIs_child(true);
        Model.getInstance().UpdateMasterData(app);
        new EditUserTask().execute();
        drain();
        switchDevice("kid-b");
        new SyncTask(app, null).execute();
        drain();
        // two photos the kid's camera took
        for (String name : new String[]{"one.png", "two.png"}) {
            File photo = new File(app.getFilesDir(), name);
            try (FileOutputStream out = new FileOutputStream(photo)) {
                Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            SQLite.getInstance(app).InsertPhotoFromCamera(aId, "file://" + photo.getPath());
        }
        Model.getInstance().LoadUsers(app);
        // premium only by test code
        Model.getInstance().master.setIs_premium(true);
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);

        MapGoogleActivity map = openMap();
        ArrayList<AbstractUser> users = Model.getInstance().GetFamilyUsers(family());
        int kid = -1;
        for (int i = 0; i < users.size(); i++)
            if (users.get(i).getPublicId() == aId)
                kid = users.size() - 1 - i;
        ((LinearLayout) map.findViewById(R.id.users_div_list)).getChildAt(kid).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(aId, map.activeUser.getPublicId());
        assertTrue(map.activeUser.is_child());

        map.findViewById(R.id.user_btn_camera).performClick();
        PhotoListActivity photos = follow(PhotoListActivity.class);
        assertEquals(2, ((LinearLayout) photos.findViewById(R.id.photo_list_div)).getChildCount());

        map.findViewById(R.id.btn_call_div).performClick();
        VoIPActivity call = follow(VoIPActivity.class);
        drain();
        assertEquals(View.VISIBLE, call.findViewById(R.id.btn_call).getVisibility());
    }

    @Test
    public void mapThatRunsOutOfMemoryClosesWithoutACrash() {
        Intent intent = new Intent(app, LowMemoryMap.class).putExtra("familyId", 1L);
        ActivityController<LowMemoryMap> screen = Robolectric.buildActivity(LowMemoryMap.class, intent).create();
        assertTrue(screen.get().isFinishing());
        screen.destroy();
    }
}
