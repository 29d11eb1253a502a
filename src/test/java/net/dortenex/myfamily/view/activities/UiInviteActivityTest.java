package net.dortenex.myfamily.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import net.dortenex.myfamily.Navigator;
import net.dortenex.myfamily.R;
import net.dortenex.myfamily.model.Model;
import net.dortenex.myfamily.model.tasks.CreateFamilyTask;
import net.dortenex.myfamily.model.tasks.CreateNewInviteTask;
import net.dortenex.myfamily.view.modal.KidModeHelperFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowView;

/**
 * Joining a family with the code another device got: the screen opens from the drawer, joins,
 * syncs and opens the family's map. The new family's invite helper sends a code once it has one.
 */
@RunWith(RobolectricTestRunner.class)
public class UiInviteActivityTest extends UiTestBase {

    @Test
    public void codeFromAnotherDeviceJoinsItsFamilyAndOpensTheMap() throws Exception {
        switchDevice("inv-a");
        new CreateFamilyTask(app, "Home", 2, id -> familyId = id).execute();
        drain();
        new CreateNewInviteTask(familyId, (result, code) -> inviteCode = code).execute();
        drain();

        switchDevice("inv-b");
        Navigator.openInvite(app);
        InviteActivity invite = follow(InviteActivity.class);
        assertTrue(invite.getSupportFragmentManager().findFragmentById(R.id.drawer_layout) instanceof KidModeHelperFragment);

        ((EditText) invite.findViewById(R.id.invite_code)).setText(String.valueOf(inviteCode));
        invite.findViewById(R.id.btn_invite_in_family).performClick();
        drain();

        assertEquals(familyId, started(MapGoogleActivity.class).getLongExtra("familyId", 0));
        assertEquals("Home", Model.getInstance().GetFamilyById(familyId).getName());
    }

    @Test
    public void helperSendsTheInviteOnlyOnceItHasACode() throws Exception {
        switchDevice("helper");
        Model.getInstance().master.setCount_started(app, 1);   // the first start, as the splash counts it
        new CreateFamilyTask(app, "Home", 2, id -> familyId = id).execute();
        drain();
        ConnectivityManager network = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = network.getActiveNetworkInfo();
        shadowOf(network).setActiveNetworkInfo(null);
        Navigator.openMap(app, familyId, true);
        ActivityController<MapGoogleActivity> map =
                Robolectric.buildActivity(MapGoogleActivity.class, started(MapGoogleActivity.class)).setup();
        shadowOf(Looper.getMainLooper()).idle();
        map.get().findViewById(R.id.btn_invite_link).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View sms = map.get().findViewById(R.id.btn_sms);
        assertFalse(sms.isEnabled());

        // online again: the code comes when the user returns to the screen
        shadowOf(network).setActiveNetworkInfo(online);
        map.pause().resume();
        drain();
        ShadowView.clickOn(sms);   // a tap, which a disabled button ignores
        String code = ((TextView) map.get().findViewById(R.id.new_code)).getText().toString();
        assertTrue(shadowOf(app).getNextStartedActivity().getStringExtra("sms_body").contains(code));
        assertEquals(6, code.length());
        map.pause();
    }
}
