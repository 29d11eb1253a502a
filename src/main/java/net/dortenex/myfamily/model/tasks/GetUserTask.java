package net.dortenex.myfamily.model.tasks;

import android.content.Context;

import java.util.Collections;

import net.dortenex.myfamily.model.Model;
import net.dortenex.myfamily.model.network.Api;
import net.dortenex.myfamily.model.network.Request;
import net.dortenex.myfamily.model.network.Response.RUser;

import retrofit2.Call;

/**
 * Fetches one user the model does not know yet. The user is added before the task ends, because
 * the caller waits for it with get().
 */
public class GetUserTask extends ApiTask<Void, RUser> {
    private final Context context;
    private final long publicId;

    public GetUserTask(Context context, long publicId) {
        this.context = context;
        this.publicId = publicId;
    }

    @Override
    protected Call<RUser> call(Api api, Void... params) {
        return api.getUser(Request.body("UserId", publicId));
    }

    @Override
    protected RUser doInBackground(Void... params) {
        RUser user = super.doInBackground(params);
        if (user != null)
            Model.getInstance().UpdateUsersData(context, Collections.singletonList(user));
        return user;
    }
}
