package net.dortenex.myfamily.broadcasts;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

import net.dortenex.myfamily.model.log.Logger;
import net.dortenex.myfamily.services.LocationTimerService;

public class GeofencingReceiver extends WakefulBroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        try
        {
            GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);

            // On an error event nothing is started.
            if (geofencingEvent.hasError())
            {
                Logger.msg("GeofencingReceiver", "Location Services error: " + geofencingEvent.getErrorCode());
                return;
            }

            // One transition type applies to every triggering geofence in this event.
            int transition = geofencingEvent.getGeofenceTransition();

            for (Geofence geofence : geofencingEvent.getTriggeringGeofences())
            {
                Logger.msg("GeofencingReceiver", "geofence:" + geofence.getRequestId());
                // Only exits matter; an exit from several fences at once starts the service once
                // per fence.
                if (Geofence.GEOFENCE_TRANSITION_EXIT == transition)
                {
                    Logger.msg("GeofencingReceiver", "Вышли из ГЕОЗОНЫ");
                    Intent serviceIntent = new Intent(context, LocationTimerService.class);
                    // Passes the original geofence extras through to the service.
                    serviceIntent.putExtras(intent);
                    // Holds a wake lock until the service completes the wakeful intent, so the
                    // device stays awake while it handles the exit.
                    startWakefulService(context,serviceIntent);
                }
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }


}
