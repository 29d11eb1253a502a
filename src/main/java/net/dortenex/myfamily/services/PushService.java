package net.dortenex.myfamily.services;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import net.dortenex.myfamily.Navigator;
import net.dortenex.myfamily.model.Model;
import net.dortenex.myfamily.model.entity.Master;
import net.dortenex.myfamily.model.log.Logger;
import net.dortenex.myfamily.model.tasks.SyncTask;

import java.util.Map;

/**
 * Receives the server's data messages (fields type, FamilyId, UserId, Message, MessageId) and the
 * push token. Started by App.
 */
public class PushService extends FirebaseMessagingService {

    /**
     * The token is kept on the master and synced, so the server can address this device.
     */
    @Override
    public void onNewToken(String token) {
        Master master = Model.getInstance().master;
        if (master == null || token.equals(master.getPush_token()))
            return;
        master.setPush_token(token);
        Model.getInstance().UpdateMasterData(this);
        new SyncTask(this, null).execute();
    }

    /**
     * Arrives on a worker thread; the model is changed on the main thread only.
     */
    @Override
    public void onMessageReceived(RemoteMessage message) {
        final Map<String, String> data = message.getData();
        final Context context = getApplicationContext();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    String type = data.get("type");
                    long familyId = Long.parseLong(data.get("FamilyId"));
                    long userId = Long.parseLong(data.get("UserId"));
                    Logger.msg("PushService", "push " + type + " family " + familyId);
                    if ("message".equals(type)) {
                        Model.getInstance().NewPushMessage(context, familyId, data.get("Message"),
                                Long.parseLong(data.get("MessageId")), userId);
                    } else if ("member".equals(type)) {
                        Navigator.notifyUserJoined(context, familyId);
                    } else if ("alarm".equals(type)) {
                        Navigator.sendAlarmNotification(context, userId, familyId);
                    } else if ("call".equals(type)) {
                        // the call screen registers this phone, and its SipClient answers
                        Navigator.openVoIP(context, Model.getInstance().GetUserById(userId));
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
    }
}
