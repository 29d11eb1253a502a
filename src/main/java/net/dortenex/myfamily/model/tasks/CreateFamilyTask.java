package net.dortenex.myfamily.model.tasks;

import android.content.Context;

import net.dortenex.myfamily.model.Model;
import net.dortenex.myfamily.model.network.Api;
import net.dortenex.myfamily.model.network.Request;
import net.dortenex.myfamily.model.network.Response.RFamily;

import retrofit2.Call;

/**
 * Creates a family on the server with the master as author and member, then locally. The
 * callback gets its id, or 0 when it failed.
 */
public class CreateFamilyTask extends ApiTask<Void, RFamily> {
    private final Context context;
    private final String name;
    private final int icon;
    private final ICallbackCreateFamilyTask callback;

    public CreateFamilyTask(Context context, String name, int icon, ICallbackCreateFamilyTask callback) {
        this.context = context;
        this.name = name;
        this.icon = icon;
        this.callback = callback;
    }

    @Override
    protected Call<RFamily> call(Api api, Void... params) {
        return api.createFamily(Request.body("Name", name, "Icon", icon));
    }

    @Override
    protected void onPostExecute(RFamily family) {
        if (family == null || family.FamilyId <= 0) {
            callback.onResultCreateFamily(0);
            return;
        }
        Model.getInstance().CreateNewFamily(context, family.FamilyId, name, icon);
        callback.onResultCreateFamily(family.FamilyId);
    }

    public interface ICallbackCreateFamilyTask {
        void onResultCreateFamily(long familyId);
    }
}
