/*
 * Schedules the periodic location work through AlarmManager. restartAlarms cancels any existing
 * pending service intents for the two location services, then arms one alarm for whichever service
 * the master settings select. The two running checks look for an existing pending intent for each
 * service, and QualityHelper uses them to judge whether background tracking is set up.
 */
package net.dortenex.myfamily.helpers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import net.dortenex.myfamily.model.Model;
import net.dortenex.myfamily.services.LocationTimerBoosterService;
import net.dortenex.myfamily.services.LocationTimerService;

public class AlarmHelper {

    /**
     * Both lookups use request code 0 with FLAG_NO_CREATE, so each returns the existing pending
     * intent or null without creating one. Cancelling both first leaves only the newly chosen one.
     * Any exception is printed, and the alarm may then be left unset.
     */
    public static void restartAlarms(Context context) {
        try {
            PendingIntent pendingIntent = PendingIntent.getService(context, 0,
                    new Intent(context, LocationTimerService.class), PendingIntent.FLAG_NO_CREATE);
            if (pendingIntent != null)
                pendingIntent.cancel();

            pendingIntent = PendingIntent.getService(context, 0,
                    new Intent(context, LocationTimerBoosterService.class), PendingIntent.FLAG_NO_CREATE);
            if (pendingIntent != null)
                pendingIntent.cancel();

            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // The booster flag decides which service is the target. Flags 0 creates or reuses the
            // pending intent, and that pending intent is what the later running checks detect.
            PendingIntent intent = PendingIntent.getService(context, 0,
                    Model.getInstance().master.is_booster() ? new Intent(context, LocationTimerBoosterService.class) : new Intent(context, LocationTimerService.class), 0);

            // From M on, a one-shot exact alarm fires 5000 ms from now and may run in idle mode.
            // Earlier versions use a repeating alarm, first 5000 ms from now, whose interval is
            // minutes times 60000 ms, so 15 minutes gives 900000 ms.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() +
                        5000, intent);
            else
                alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 5000, Model.getInstance().master.getTime_interval() * 1000 * 60, intent);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns true when a pending intent for LocationTimerService exists, as restartAlarms leaves
     * one. It does not query the service itself.
     */
    public static boolean isLocationServiceRunning(Context context) {
        return PendingIntent.getService(context, 0, new Intent(context, LocationTimerService.class), PendingIntent.FLAG_NO_CREATE) != null;
    }

    /**
     * The same lookup as above, for the booster service.
     */
    public static boolean isBoosterServiceRunning(Context context) {
        return PendingIntent.getService(context, 0, new Intent(context, LocationTimerBoosterService.class), PendingIntent.FLAG_NO_CREATE) != null;
    }
}
