package net.dortenex.myfamily.model.tasks;

import net.dortenex.myfamily.model.network.Api;
import net.dortenex.myfamily.model.network.Request;
import net.dortenex.myfamily.model.network.Response.RInvite;

import retrofit2.Call;

/**
 * Joins the master to the family whose invite code is given to execute. The listener gets the
 * server's answer, or null when there was none.
 */
public class InviteFamilyTask extends ApiTask<Integer, RInvite> {
    private final iInviteResultListener listener;

    public InviteFamilyTask(iInviteResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected Call<RInvite> call(Api api, Integer... code) {
        return api.acceptInvite(Request.body("Code", code[0]));
    }

    @Override
    protected void onPostExecute(RInvite invite) {
        listener.onInviteResult(invite);
    }

    public interface iInviteResultListener {
        void onInviteResult(RInvite invite);
    }
}
