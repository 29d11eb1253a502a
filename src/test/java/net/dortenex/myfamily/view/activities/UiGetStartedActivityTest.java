package net.dortenex.myfamily.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import net.dortenex.myfamily.R;
import net.dortenex.myfamily.model.Model;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/**
 * The introduction on the first start: it creates the default family meanwhile, and "done" opens
 * that family's map with the onboarding helper.
 */
@RunWith(RobolectricTestRunner.class)
public class UiGetStartedActivityTest extends UiTestBase {

    @Test
    public void firstStartCreatesTheDefaultFamilyAndDoneOpensItsMap() throws Exception {
        switchDevice("intro");
        Robolectric.buildActivity(SplashActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        GetStartedActivity intro = follow(GetStartedActivity.class);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        drain();

        intro.findViewById(R.id.done).performClick();
        Intent map = started(MapGoogleActivity.class);
        assertTrue(map.getBooleanExtra("helper", false));
        assertEquals(intro.getString(R.string.family_create_default_name_family),
                Model.getInstance().GetFamilyById(map.getLongExtra("familyId", 0)).getName());
    }
}
