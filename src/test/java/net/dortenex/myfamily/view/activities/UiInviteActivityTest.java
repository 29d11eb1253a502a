package net.dortenex.myfamily.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import net.dortenex.myfamily.Navigator;
import net.dortenex.myfamily.R;
import net.dortenex.myfamily.model.Model;
import net.dortenex.myfamily.model.tasks.CreateFamilyTask;
import net.dortenex.myfamily.model.tasks.CreateNewInviteTask;
import net.dortenex.myfamily.view.modal.KidModeHelperFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Joining a family with the code another device got: the screen opens from the drawer, joins,
 * syncs and opens the family's map.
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
}
