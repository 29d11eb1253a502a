package net.dortenex.myfamily.model.tasks;

import android.content.Context;

import net.dortenex.myfamily.model.Model;
import net.dortenex.myfamily.model.network.Api;
import net.dortenex.myfamily.model.network.Request;
import net.dortenex.myfamily.model.network.Response.RResult;

import retrofit2.Call;

/**
 * Sends the installed version code and keeps the current one the server names, which
 * Navigator.checkForUpdate compares with the installed one.
 */
public class GetCurrentVersionTask extends ApiTask<Void, RResult> {
    private final Context context;

    public GetCurrentVersionTask(Context context) {
        this.context = context;
    }

    @Override
    protected Call<RResult> call(Api api, Void... params) {
        int versionCode = 0;
        try {
            versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return api.version(Request.body("VersionCode", versionCode));
    }

    @Override
    protected void onPostExecute(RResult result) {
        if (result != null)
            Model.getInstance().master.setCurrentVersion(result.CurrentVersion);
    }
}
