package net.dortenex.myfamily.model.tasks;

import net.dortenex.myfamily.model.log.Logger;
import net.dortenex.myfamily.model.network.Api;
import net.dortenex.myfamily.model.network.Request;
import net.dortenex.myfamily.model.network.Response.RResult;

import retrofit2.Call;

/**
 * Makes sure the server holds SIP credentials for the master before a call.
 */
public class VoIPRegisterCheckTask extends ApiTask<Void, RResult> {

    @Override
    protected Call<RResult> call(Api api, Void... params) {
        return api.voipRegister(Request.body());
    }

    @Override
    protected void onPostExecute(RResult result) {
        if (result != null)
            Logger.msg("VoIPRegisterCheckTask", "SIP " + result.SipLogin + "@" + result.SipDomain);
    }
}
