package net.dortenex.myfamily.model.tasks;

import net.dortenex.myfamily.model.Model;
import net.dortenex.myfamily.model.entity.Master;
import net.dortenex.myfamily.model.network.Api;
import net.dortenex.myfamily.model.network.Request;
import net.dortenex.myfamily.model.network.Response.RResult;

import retrofit2.Call;

/**
 * Sends the master's profile and kid-mode settings after the caller saved them locally.
 */
public class EditUserTask extends ApiTask<Void, RResult> {

    @Override
    protected Call<RResult> call(Api api, Void... params) {
        Master master = Model.getInstance().master;
        return api.editUser(Request.profile("PasswordChild", master.getPassword_child(),
                "EmailRestoreChild", master.getEmail_restore_child()));
    }
}
