package net.dortenex.myfamily.model.tasks;

import android.content.Context;

import net.dortenex.myfamily.model.Model;
import net.dortenex.myfamily.model.network.Api;
import net.dortenex.myfamily.model.network.Request;
import net.dortenex.myfamily.model.network.Response.RUser;

import retrofit2.Call;

/**
 * Registers this device's user with the server (the server knows a device by its UID). Its
 * public id replaces the one made up at the first start, and the device counts as synced.
 */
public class CreateUserTask extends ApiTask<Void, RUser> {
    private final Context context;

    public CreateUserTask(Context context) {
        this.context = context;
    }

    @Override
    protected Call<RUser> call(Api api, Void... params) {
        return api.createUser(Request.profile());
    }

    @Override
    protected void onPostExecute(RUser user) {
        if (user == null)
            return;
        Model.getInstance().master.setPublicId(user.PublicID);
        Model.getInstance().master.setIs_first_sync(true);
        Model.getInstance().UpdateMasterData(context);
    }
}
