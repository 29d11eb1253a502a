package net.dortenex.myfamily.broadcasts;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import net.dortenex.myfamily.Navigator;
import net.dortenex.myfamily.model.Model;
import net.dortenex.myfamily.model.network.Response.RInvite;
import net.dortenex.myfamily.model.tasks.InviteFamilyTask;
import net.dortenex.myfamily.model.tasks.SyncTask;

public class InstallReferrerReceiver extends BroadcastReceiver implements InviteFamilyTask.iInviteResultListener {
    /**
     * Kept so onInviteResult, which runs later, can open the map.
     */
    Context context;
    @Override
    public void onReceive(Context context, Intent intent)
    {
        try {
            this.context = context;
            String referrer = intent.getStringExtra("referrer");

            // Installs without a referrer, or with an empty one, are ignored.
            if ((referrer == null) || referrer.equals("")) return;

            Log.d("InstallReferrerReceiver", "Установка по рефералке " + referrer);

            // Only a six-character referrer is treated as an invite code; a non-numeric one makes
            // parseInt throw, which is caught below.
            if (referrer.length() != 6)
            {
                return;
            }

            // Offline installs drop the code; it is not retried.
            if (!Model.getInstance().IsOnline(context))
            {
                return;
            }

            int	code = Integer.parseInt(referrer);
            new InviteFamilyTask(this).execute(code);
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    @Override
    public void onInviteResult(final RInvite result) {
        try
            {
                // Error codes 1 and 2 and a null result are ignored.
                if ((result!=null)&&(result.ErrorCode != 1)&&(result.ErrorCode != 2))
                {
                    // Joining needs success and a nonzero family id; after sync completes the map
                    // opens for that family.
                    if ((result.ErrorCode == 0) && (result.FamilyId != 0))
                    {
                        //вход в семью
                        SyncTask sync = new SyncTask(context, new SyncTask.ICallbackSyncTask() {
                            @Override
                            public void callback() {
                                if (context!=null) {
                                    Navigator.openMap(context, result.FamilyId, false);
                                }
                            }
                        });
                        sync.execute();
                    }
                }
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
            }
    }
}
