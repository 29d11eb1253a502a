package net.dortenex.myfamily.view.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import net.dortenex.myfamily.R;
import net.dortenex.myfamily.model.ModelTestBase;
import net.dortenex.myfamily.model.tasks.CreateFamilyTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/**
 * The home screen: reached from the launcher when the master has several families, it lists them,
 * opens the tapped one's map and starts the creation of a new one.
 */
@RunWith(RobolectricTestRunner.class)
public class UiMainActivityTest extends ModelTestBase {

    @Test
    public void listsTheFamiliesOpensOneAndCreatesOne() throws Exception {
        switchDevice("main");
        long[] ids = new long[2];
        new CreateFamilyTask(app, "Home", 2, id -> ids[0] = id).execute();
        new CreateFamilyTask(app, "Work", 5, id -> ids[1] = id).execute();
        drain();

        // the first start of the launcher shows the introduction, the second one with two
        // families the home screen
        Robolectric.buildActivity(SplashActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(GetStartedActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        Robolectric.buildActivity(SplashActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        RecyclerView list = (RecyclerView) main.findViewById(R.id.family_list);
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        assertEquals(2, list.getChildCount());
        assertEquals("Work", ((TextView) list.getChildAt(1).findViewById(android.R.id.text1)).getText().toString());

        list.getChildAt(1).performClick();
        next = shadowOf(app).getNextStartedActivity();
        assertEquals(MapGoogleActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(ids[1], next.getLongExtra("familyId", 0));

        main.findViewById(R.id.btn_new_family).performClick();
        assertEquals(CreateFamilyActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
