package net.dortenex.myfamily.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import net.dortenex.myfamily.model.Model;
import net.dortenex.myfamily.model.entity.family.Family;
import net.dortenex.myfamily.model.tasks.SyncLocationTask;

/**
 * Runs while AlarmActivity's SOS is on: sends the master's position with the alarm flag to the
 * family given in the "familyid" extra, and the alarm's end when stopped (the activity clears the
 * flag before it stops the service).
 */
public class AlarmService extends Service {

    private long familyId;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null)
            familyId = intent.getLongExtra("familyid", 0);
        send();
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        send();
        super.onDestroy();
    }

    private void send() {
        try {
            Family family = Model.getInstance().GetFamilyById(familyId);
            if (family != null)
                new SyncLocationTask(this, family).execute();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
