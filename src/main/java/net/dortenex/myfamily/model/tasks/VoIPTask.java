package net.dortenex.myfamily.model.tasks;

import android.content.Context;
import android.content.Intent;

import net.dortenex.myfamily.model.entity.user.AbstractUser;
import net.dortenex.myfamily.model.network.Api;
import net.dortenex.myfamily.model.network.Request;
import net.dortenex.myfamily.model.network.Response.RResult;

import retrofit2.Call;

/**
 * Asks the server to get the member ready for the master's call, then broadcasts
 * "myfamily_voip_complete" with "pid" and "error" (null when the call can go ahead).
 */
public class VoIPTask extends ApiTask<Void, RResult> {
    private final Context context;
    private final long publicId;

    public VoIPTask(Context context, AbstractUser remote) {
        this.context = context;
        this.publicId = remote.getPublicId();
    }

    @Override
    protected Call<RResult> call(Api api, Void... params) {
        return api.voipCall(Request.body("UserId", publicId));
    }

    @Override
    protected void onPostExecute(RResult result) {
        Intent intent = new Intent("myfamily_voip_complete");
        intent.putExtra("error", result == null ? "no answer" : result.ErrorCode == 0 ? null : "error " + result.ErrorCode);
        intent.putExtra("pid", publicId);
        context.sendBroadcast(intent);
    }
}
