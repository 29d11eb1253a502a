package net.dortenex.myfamily.broadcasts;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;

import net.dortenex.myfamily.helpers.location.LocationCallback;
import net.dortenex.myfamily.helpers.location.LocationClientProvider;
import net.dortenex.myfamily.helpers.location.provider.request.LocationRequestBuilder;
import net.dortenex.myfamily.model.Model;
import net.dortenex.myfamily.model.db.SQLite;
import net.dortenex.myfamily.model.log.Logger;
import net.dortenex.myfamily.model.tasks.SyncTask;

/**
 * When the user unlocks the device, takes one location fix, stores it and syncs.
 */
public class UserPresentReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, Intent intent) {
        try {
            Logger.msg("UserPresentReceiver","User Active");
            LocationClientProvider.with(context)
                    .provider(new LocationRequestBuilder())
                    .oneFix()
                    .start(new LocationCallback() {
                        @Override
                        public void onLocationChanged(Location location) {
                            sendPosition(context,location);
                        }
            });
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    private void sendPosition(Context context,Location location)
    {
        try
        {

            net.dortenex.myfamily.model.entity.user.Position pitstop = new net.dortenex.myfamily.model.entity.user.Position();
            // With location sharing off the position is still recorded, but with zero coordinates
            // and a placeholder provider; only the fix time is real.
            if (Model.getInstance().master.is_location()) {
                pitstop.Lat = location.getLatitude();
                pitstop.Lng = location.getLongitude();
                pitstop.Accuracy = location.getAccuracy();
                pitstop.Provider = location.getProvider();
                pitstop.Date = location.getTime();
                try {
                    // Satellite count is optional; missing or unreadable extras leave Satellites
                    // unchanged.
                    if (location.getExtras()!=null) {
                        pitstop.Satellites = location.getExtras().getInt("satellites");
                    }
                }catch (Exception ex){
                    Logger.msg("UserPresentReceiver",ex.toString());
                }
            } else {
                pitstop.Lat = 0;
                pitstop.Lng = 0;
                pitstop.Accuracy = 0;
                pitstop.Provider = "Немогу взять локацию";
                pitstop.Date = location.getTime();
            }

            // The position is stored in memory and in SQLite before syncing, so the sync sends the
            // new value.
            Model.getInstance().master.setPosition(pitstop);
            SQLite.getInstance(context).MasterUpdate(Model.getInstance().master);

            // No callback is needed; the sync runs in the background.
            SyncTask syncTask = new SyncTask(context, null);
            syncTask.execute();
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }
}
