package net.dortenex.myfamily.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.location.LocationServices;

import net.dortenex.myfamily.R;
import net.dortenex.myfamily.helpers.AlarmHelper;
import net.dortenex.myfamily.model.Model;
import net.dortenex.myfamily.model.ModelTestBase;
import net.dortenex.myfamily.model.entity.family.FamilyMessage;
import net.dortenex.myfamily.model.entity.user.Position;
import net.dortenex.myfamily.model.tasks.SyncTask;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowPowerManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The background jobs from the app's own code, two devices against the backend stand-in: the
 * alarm's location run, unlock, the exit fence, SOS and chat pushes.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationJobsTest extends ModelTestBase {

    private Intent pushIntent;
    private ServiceController<PushService> push;

    @After
    public void stopPush() {
        if (push != null)
            push.destroy();
    }

    private LocationManager locationManager() {
        return (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    }

    private AlarmManager alarmManager() {
        return (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
    }

    /** The device reports a GPS fix. */
    private void fix(double lat, double lng) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        shadowOf(locationManager()).simulateLocation(location);
        drain();
    }

    /** Starts the service the next alarm names, as the alarm does (a cancelled intent starts nothing). */
    private ScheduledAlarm runNextAlarm() {
        ScheduledAlarm alarm;
        do {
            alarm = shadowOf(alarmManager()).getNextScheduledAlarm();
        } while (shadowOf(alarm.operation).isCanceled());
        runService(shadowOf(alarm.operation).getSavedIntent());
        return alarm;
    }

    private void runService(Intent intent) {
        if (intent.getComponent().getClassName().equals(LocationTimerBoosterService.class.getName()))
            Robolectric.buildService(LocationTimerBoosterService.class, intent).create().startCommand(0, 1);
        else
            Robolectric.buildService(LocationTimerService.class, intent).create().startCommand(0, 1);
    }

    private Intent nextStartedService(Class<?> type) {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent().getClassName().equals(type.getName()))
                return intent;
        }
        return null;
    }

    /** This device's push service, as the app starts it; it hands its token to the server. */
    private void startPush() {
        if (pushIntent == null)
            pushIntent = nextStartedService(PushService.class);
        assertNotNull("the app starts its push service", pushIntent);
        push = Robolectric.buildService(PushService.class, pushIntent).create();
        drain();
    }

    private void stopPushService() {
        push.destroy();
        push = null;
    }

    /** Waits for the pushes to arrive, until the notifications come up. */
    private List<Notification> awaitNotifications(int count) throws InterruptedException {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (int i = 0; i < 100 && shadowOf(manager).getAllNotifications().size() < count; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return shadowOf(manager).getAllNotifications();
    }

    private static String text(Notification notification, String key) {
        return String.valueOf(notification.extras.getCharSequence(key));
    }

    @Test
    public void alarmRunSyncsTheDevicesFixAndSetsTheNextRun() throws Exception {
        twoDevicesInOneFamily("run-a", "run-b");
        ScheduledAlarm ran = runNextAlarm();
        fix(55.75, 37.61);

        Position position = Model.getInstance().master.getPosition();
        assertEquals(55.75, position.Lat, 1e-9);
        assertEquals(37.61, position.Lng, 1e-9);
        // AlarmHelper set this run 5 s ahead; the next one comes the interval (15 min) after it
        ScheduledAlarm next = shadowOf(alarmManager()).getNextScheduledAlarm();
        assertEquals(LocationTimerService.class.getName(), shadowOf(next.operation).getSavedIntent().getComponent().getClassName());
        assertEquals(15 * 60000 - 5000, next.triggerAtTime - ran.triggerAtTime, 2000);

        switchDevice("run-a");
        new SyncTask(app, null).execute();
        drain();
        Position synced = Model.getInstance().GetUserById(bId).getPosition();
        assertEquals(55.75, synced.Lat, 1e-9);
        assertEquals(37.61, synced.Lng, 1e-9);
    }

    @Test
    public void intervalNeverTakesNoFixAndSetsNoNextRun() throws Exception {
        switchDevice("never");
        Model.getInstance().master.setTime_interval(0);
        ScheduledAlarm ran = runNextAlarm();
        alarmManager().cancel(ran.operation);
        drain();

        assertTrue(shadowOf(locationManager()).getLocationUpdateListeners().isEmpty());
        assertNull(shadowOf(alarmManager()).getNextScheduledAlarm());
    }

    @Test
    public void unlockTakesOneFixForTheMaster() throws Exception {
        switchDevice("unlock");
        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        drain();
        fix(48.85, 2.35);

        assertEquals(48.85, Model.getInstance().master.getPosition().Lat, 1e-9);
        assertTrue(shadowOf(locationManager()).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void leavingTheBoosterFenceStartsTheLocationService() throws Exception {
        switchDevice("fence");
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Model.getInstance().master.setIs_booster(true);
        AlarmHelper.restartAlarms(app);
        shadowOf(app).clearStartedServices();
        runNextAlarm();
        fix(55.75, 37.61);
        assertEquals(Arrays.asList("1"), LocationServices.GeofencingApi.getGeofenceIds());

        // about 1.1 km north: out of the 200 m fence
        LocationServices.GeofencingApi.reportLocation(55.76, 37.61);
        drain();
        Intent started = nextStartedService(LocationTimerService.class);
        assertNotNull(started);

        // the run it starts completes the wakeful start
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        runService(started);
        fix(55.76, 37.61);
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void sosFromOneDeviceRaisesTheAlarmOnTheOther() throws Exception {
        twoDevicesInOneFamily("sos-a", "sos-b");
        startPush();
        stopPushService();

        // on device a the SOS screen turns the alarm on and starts the alarm service
        switchDevice("sos-a");
        Model.getInstance().master.setIs_alarm(true);
        Robolectric.buildService(AlarmService.class, new Intent(app, AlarmService.class)
                .putExtra("familyid", family().getFamilyID())).create().startCommand(0, 1);
        drain();

        switchDevice("sos-b");
        startPush();
        List<Notification> notifications = awaitNotifications(1);
        assertEquals(1, notifications.size());
        assertEquals(app.getString(R.string.alarm_title), text(notifications.get(0), Notification.EXTRA_TITLE));
        assertTrue(text(notifications.get(0), Notification.EXTRA_TEXT).endsWith(app.getString(R.string.alarm_message)));
    }

    @Test
    public void chatPushAddsTheMessageAndItsNotification() throws Exception {
        twoDevicesInOneFamily("chat-a", "chat-b");
        startPush();
        stopPushService();

        switchDevice("chat-a");
        Model.getInstance().AddNewMessage(app, family(), "Dinner at seven", aId, 0);
        drain();

        // device b, its app in the background
        switchDevice("chat-b");
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(new ArrayList<ActivityManager.RunningAppProcessInfo>());
        startPush();
        List<Notification> notifications = awaitNotifications(1);

        assertEquals(1, notifications.size());
        assertEquals("Dinner at seven", text(notifications.get(0), Notification.EXTRA_TEXT));
        List<String> texts = new ArrayList<>();
        for (FamilyMessage message : family().getMessages())
            texts.add(message.getText());
        assertTrue(texts.contains("Dinner at seven"));
    }
}
