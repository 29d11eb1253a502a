package net.dortenex.myfamily.model.tasks;

import android.content.Context;

import net.dortenex.myfamily.model.entity.family.FamilyMessage;
import net.dortenex.myfamily.model.network.Api;
import net.dortenex.myfamily.model.network.Request;
import net.dortenex.myfamily.model.network.Response.RResult;

import retrofit2.Call;

/**
 * Deletes a chat line on the server by its server id; Model.DeleteMessage removes it here.
 */
public class DeleteMessageTask extends ApiTask<Void, RResult> {
    private final long serverId;

    public DeleteMessageTask(Context context, FamilyMessage message) {
        this.serverId = message.getServer_id();
    }

    @Override
    protected Call<RResult> call(Api api, Void... params) {
        return api.deleteMessage(Request.body("FamilyMessageId", serverId));
    }
}
