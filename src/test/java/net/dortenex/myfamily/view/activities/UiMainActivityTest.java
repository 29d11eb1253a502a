package net.dortenex.myfamily.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import net.dortenex.myfamily.Navigator;
import net.dortenex.myfamily.R;
import net.dortenex.myfamily.model.tasks.CreateFamilyTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/**
 * The home screen: reached from the launcher when the master has several families, it lists them,
 * opens the tapped one's map and starts the creation of a new one; the SOS notification opens it
 * on the alarm's family.
 */
@RunWith(RobolectricTestRunner.class)
public class UiMainActivityTest extends UiTestBase {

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
        started(GetStartedActivity.class);
        Robolectric.buildActivity(SplashActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        MainActivity main = follow(MainActivity.class);

        RecyclerView list = (RecyclerView) main.findViewById(R.id.family_list);
        layout(list);
        assertEquals(2, list.getChildCount());
        assertEquals("Work", ((TextView) list.getChildAt(1).findViewById(android.R.id.text1)).getText().toString());

        list.getChildAt(1).performClick();
        assertEquals(ids[1], started(MapGoogleActivity.class).getLongExtra("familyId", 0));

        main.findViewById(R.id.btn_new_family).performClick();
        started(CreateFamilyActivity.class);
    }

    @Test
    public void alarmNotificationTapOpensTheFamilyMap() throws Exception {
        twoDevicesInOneFamily("sos-a", "sos-b");

        Navigator.sendAlarmNotification(app, aId, familyId);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = null;
        for (int i = 0; i < 50 && notification == null; i++) {
            Thread.sleep(100);
            notification = shadowOf(manager).getNotification(999);
        }
        assertNotNull(notification);

        app.startActivity(shadowOf(notification.contentIntent).getSavedIntent());
        follow(MainActivity.class);
        assertEquals(familyId, started(MapGoogleActivity.class).getLongExtra("familyId", 0));
    }
}
