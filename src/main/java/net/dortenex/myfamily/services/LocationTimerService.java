package net.dortenex.myfamily.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.WakefulBroadcastReceiver;

import net.dortenex.myfamily.helpers.GeofenceHelper;
import net.dortenex.myfamily.helpers.location.LocationCallback;
import net.dortenex.myfamily.helpers.location.LocationClientProvider;
import net.dortenex.myfamily.helpers.location.config.accuracy.LocationAccuracy;
import net.dortenex.myfamily.helpers.location.provider.request.LocationRequestBuilder;
import net.dortenex.myfamily.model.Model;
import net.dortenex.myfamily.model.entity.Master;
import net.dortenex.myfamily.model.entity.user.Position;
import net.dortenex.myfamily.model.log.Logger;
import net.dortenex.myfamily.model.tasks.SyncTask;

/**
 * One background location run, started by AlarmHelper's alarm and by GeofencingReceiver: takes one
 * fix, stores the master's position and battery, syncs them, checks places and schedules the next
 * run after the chosen interval.
 */
public class LocationTimerService extends Service {

    private static final String TAG = "LocationTimerService";

    // A run without a fix in this time syncs the position the master already has.
    private static final long FIX_TIMEOUT = 60000;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * The booster run asks for a high-accuracy fix and sets an exit fence around it.
     */
    protected boolean isBooster() {
        return false;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        try {
            Master master = Model.getInstance().master;
            // Interval 0 is "never": no fix, no sync and no next run.
            if (master == null || master.getTime_interval() == 0) {
                finish(intent, startId);
                return START_NOT_STICKY;
            }
            // With sharing off no fix is taken; the sync sends the zero position.
            if (!master.is_location()) {
                sync(null, intent, startId);
                return START_NOT_STICKY;
            }

            final LocationRequestBuilder builder = new LocationRequestBuilder();
            final Handler handler = new Handler();
            final Runnable timeout = new Runnable() {
                @Override
                public void run() {
                    Logger.msg(TAG, "no fix");
                    builder.stop();
                    sync(null, intent, startId);
                }
            };
            handler.postDelayed(timeout, FIX_TIMEOUT);
            LocationClientProvider.with(this)
                    .provider(builder)
                    .config(isBooster() ? LocationAccuracy.AccuracyHigh : LocationAccuracy.AccuracyBalanced)
                    .oneFix()
                    .start(new LocationCallback() {
                        @Override
                        public void onLocationChanged(Location location) {
                            handler.removeCallbacks(timeout);
                            sync(location, intent, startId);
                        }
                    });
        } catch (Exception ex) {
            ex.printStackTrace();
            finish(intent, startId);
        }
        return START_NOT_STICKY;
    }

    private void sync(Location location, final Intent intent, final int startId) {
        try {
            final Master master = Model.getInstance().master;
            if (!master.is_location()) {
                Position pitstop = new Position();
                pitstop.Provider = "Немогу взять локацию";
                master.setPosition(pitstop);
            } else if (location != null) {
                Position pitstop = new Position();
                pitstop.Lat = location.getLatitude();
                pitstop.Lng = location.getLongitude();
                pitstop.Accuracy = location.getAccuracy();
                pitstop.Provider = location.getProvider();
                pitstop.Date = location.getTime();
                if (location.getExtras() != null)
                    pitstop.Satellites = location.getExtras().getInt("satellites");
                master.setPosition(pitstop);
                if (isBooster())
                    GeofenceHelper.getInstance().addFence(this, pitstop.Lat, pitstop.Lng, null);
            }
            Model.getInstance().CheckBatteryLevel(this);
            Model.getInstance().UpdateMasterData(this);

            new SyncTask(this, new SyncTask.ICallbackSyncTask() {
                @Override
                public void callback() {
                    Model.getInstance().CheckPlaces(LocationTimerService.this);
                    finish(intent, startId);
                }
            }).execute();
        } catch (Exception ex) {
            ex.printStackTrace();
            finish(intent, startId);
        }
    }

    /**
     * Schedules the next run, releases the wake lock of a wakeful start and stops this start.
     */
    private void finish(Intent intent, int startId) {
        try {
            scheduleNext(this);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        if (intent != null)
            WakefulBroadcastReceiver.completeWakefulIntent(intent);
        stopSelf(startId);
    }

    /**
     * From M on AlarmHelper sets a one-shot alarm, so each run sets the next one for the service
     * the master chose; below M the alarm repeats by itself.
     */
    private static void scheduleNext(Context context) {
        Master master = Model.getInstance().master;
        if (master == null || master.getTime_interval() <= 0 || Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return;
        PendingIntent next = PendingIntent.getService(context, 0, new Intent(context,
                master.is_booster() ? LocationTimerBoosterService.class : LocationTimerService.class), 0);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,
                System.currentTimeMillis() + master.getTime_interval() * 60000L, next);
    }
}
