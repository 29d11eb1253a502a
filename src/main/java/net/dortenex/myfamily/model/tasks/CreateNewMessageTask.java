package net.dortenex.myfamily.model.tasks;

import android.content.Context;

import net.dortenex.myfamily.model.db.SQLite;
import net.dortenex.myfamily.model.entity.family.FamilyMessage;
import net.dortenex.myfamily.model.network.Api;
import net.dortenex.myfamily.model.network.Request;
import net.dortenex.myfamily.model.network.Response.RFamilyMessage;

import retrofit2.Call;

/**
 * Sends a chat line the master wrote (already stored locally) and stores the server's id with it.
 */
public class CreateNewMessageTask extends ApiTask<Void, RFamilyMessage> {
    private final Context context;
    private final long familyId;
    private final FamilyMessage message;

    public CreateNewMessageTask(Context context, long familyId, FamilyMessage message) {
        this.context = context;
        this.familyId = familyId;
        this.message = message;
    }

    @Override
    protected Call<RFamilyMessage> call(Api api, Void... params) {
        return api.createMessage(Request.body("FamilyId", familyId, "Text", message.getText(),
                "Date", message.getDate(), "To", message.getTo()));
    }

    @Override
    protected void onPostExecute(RFamilyMessage result) {
        if (result == null)
            return;
        message.setServer_id(result.FamilyMessageId);
        SQLite.getInstance(context).MessageUpdate(familyId, message);
    }
}
