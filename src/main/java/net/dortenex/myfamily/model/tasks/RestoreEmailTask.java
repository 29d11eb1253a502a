package net.dortenex.myfamily.model.tasks;

import net.dortenex.myfamily.model.network.Api;
import net.dortenex.myfamily.model.network.Request;
import net.dortenex.myfamily.model.network.Response.RResult;

import retrofit2.Call;

/**
 * Asks the server to mail the kid-mode password to the restore address sent with EditUserTask.
 */
public class RestoreEmailTask extends ApiTask<Void, RResult> {

    @Override
    protected Call<RResult> call(Api api, Void... params) {
        return api.restoreEmail(Request.body());
    }
}
