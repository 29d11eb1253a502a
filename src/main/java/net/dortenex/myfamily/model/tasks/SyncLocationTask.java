package net.dortenex.myfamily.model.tasks;

import android.content.Context;

import java.util.List;

import net.dortenex.myfamily.model.Model;
import net.dortenex.myfamily.model.entity.family.Family;
import net.dortenex.myfamily.model.entity.Master;
import net.dortenex.myfamily.model.network.Api;
import net.dortenex.myfamily.model.network.Request;
import net.dortenex.myfamily.model.network.Response.RUser;

import retrofit2.Call;

/**
 * Sends the master's position, battery and SOS state to one family and takes back its members'
 * data (positions among them).
 */
public class SyncLocationTask extends ApiTask<Void, List<RUser>> {
    private final Context context;
    private final Family family;

    public SyncLocationTask(Context context, Family family) {
        this.context = context;
        this.family = family;
    }

    @Override
    protected Call<List<RUser>> call(Api api, Void... params) {
        Model.getInstance().CheckBatteryLevel(context);
        Master master = Model.getInstance().master;
        return api.location(Request.body("FamilyId", family.getFamilyID(),
                "Position", Request.position(),
                "Battary", master.getBattary(),
                "IsAlarm", master.is_alarm() ? 1 : 0));
    }

    @Override
    protected void onPostExecute(List<RUser> users) {
        if (users == null)
            return;
        Model.getInstance().UpdateUsersData(context, users);
        Model.getInstance().CheckPlaces(context);
        if (Model.getInstance().listenerUpdateView != null)
            Model.getInstance().listenerUpdateView.onUpdateView();
    }
}
