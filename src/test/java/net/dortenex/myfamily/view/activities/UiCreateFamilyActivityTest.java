package net.dortenex.myfamily.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.EditText;
import android.widget.LinearLayout;

import net.dortenex.myfamily.R;
import net.dortenex.myfamily.model.Model;
import net.dortenex.myfamily.model.entity.family.Family;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Creating a family from the home screen's add button: name and icon go to the server, the new
 * family's map opens with the onboarding helper. Leaving the screen and an offline tap keep the
 * screen working.
 */
@RunWith(RobolectricTestRunner.class)
public class UiCreateFamilyActivityTest extends UiTestBase {

    @Test
    public void createsTheNamedFamilyAndOpensItsMap() throws Exception {
        switchDevice("create");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.btn_new_family).performClick();
        ActivityController<CreateFamilyActivity> screen =
                Robolectric.buildActivity(CreateFamilyActivity.class, started(CreateFamilyActivity.class)).setup();
        // the user leaves the screen and comes back
        screen.pause().stop().restart().start().resume();
        CreateFamilyActivity create = screen.get();

        ((EditText) create.findViewById(R.id.txt_family_name)).setText("garden");
        LinearLayout icons = (LinearLayout) create.findViewById(R.id.linearimagesdiv);
        assertEquals(35, icons.getChildCount());
        icons.getChildAt(4).performClick();
        // offline the tap shows the error; online again the same tap creates the family
        ConnectivityManager network = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = network.getActiveNetworkInfo();
        shadowOf(network).setActiveNetworkInfo(null);
        create.findViewById(R.id.btn_create).performClick();
        shadowOf(network).setActiveNetworkInfo(online);
        create.findViewById(R.id.btn_create).performClick();
        drain();

        Intent map = started(MapGoogleActivity.class);
        assertTrue(map.getBooleanExtra("helper", false));
        Family family = Model.getInstance().GetFamilyById(map.getLongExtra("familyId", 0));
        assertEquals("Garden", family.getName());
        assertEquals(4, family.getIcon());
    }
}
