package net.dortenex.myfamily.model.tasks;

import net.dortenex.myfamily.model.network.Api;
import net.dortenex.myfamily.model.network.Request;
import net.dortenex.myfamily.model.network.Response.RResult;

import retrofit2.Call;

/**
 * Gets a 6-digit code that lets another device join the family. The callback gets (1, code), or
 * (0, 0) when no code came.
 */
public class CreateNewInviteTask extends ApiTask<Void, RResult> {
    private final long familyId;
    private final ICallbackCreateNewInviteTask callback;

    public CreateNewInviteTask(long familyId, ICallbackCreateNewInviteTask callback) {
        this.familyId = familyId;
        this.callback = callback;
    }

    @Override
    protected Call<RResult> call(Api api, Void... params) {
        return api.createInvite(Request.body("FamilyId", familyId));
    }

    @Override
    protected void onPostExecute(RResult result) {
        if (result != null && result.ErrorCode == 0)
            callback.onCallback(1, result.Code);
        else
            callback.onCallback(0, 0);
    }

    public interface ICallbackCreateNewInviteTask {
        void onCallback(int result, int code);
    }
}
