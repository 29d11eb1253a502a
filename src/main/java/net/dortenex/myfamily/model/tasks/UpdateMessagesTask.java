package net.dortenex.myfamily.model.tasks;

import android.content.Context;

import java.util.ArrayList;

import net.dortenex.myfamily.model.Model;
import net.dortenex.myfamily.model.db.SQLite;
import net.dortenex.myfamily.model.entity.family.Family;
import net.dortenex.myfamily.model.network.Api;
import net.dortenex.myfamily.model.network.Request;
import net.dortenex.myfamily.model.network.Response.RFamilyMessage;

import retrofit2.Call;

/**
 * Fetches the family's chat lines from the highest stored server id on and adds the new ones.
 */
public class UpdateMessagesTask extends ApiTask<Void, ArrayList<RFamilyMessage>> {
    private final Context context;
    private final Family family;
    private long lastId;

    public UpdateMessagesTask(Context context, Family family) {
        this.context = context;
        this.family = family;
    }

    @Override
    protected void onPreExecute() {
        lastId = SQLite.getInstance(context).GetMessageLastId(family.getFamilyID());
    }

    @Override
    protected Call<ArrayList<RFamilyMessage>> call(Api api, Void... params) {
        return api.messages(Request.body("FamilyId", family.getFamilyID(), "LastId", lastId));
    }

    @Override
    protected void onPostExecute(ArrayList<RFamilyMessage> messages) {
        if (messages == null)
            return;
        family.UpdateMessages(context, messages);
        if (Model.getInstance().listenerUpdateView != null)
            Model.getInstance().listenerUpdateView.onUpdateView();
    }
}
