package net.dortenex.myfamily.model.tasks;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.dortenex.myfamily.model.Model;
import net.dortenex.myfamily.model.entity.family.Family;
import net.dortenex.myfamily.model.entity.family.FamilyPlace;
import net.dortenex.myfamily.model.network.Api;
import net.dortenex.myfamily.model.network.Request;
import net.dortenex.myfamily.model.network.Response.RSync;

import retrofit2.Call;

/**
 * Sends the master's profile, battery, position and places, and takes back the families and
 * their users. The callback runs on the main thread after the sync, also when it failed.
 */
public class SyncTask extends ApiTask<Void, RSync> {
    private final Context context;
    private final ICallbackSyncTask callback;

    public SyncTask(Context context, ICallbackSyncTask callback) {
        this.context = context;
        this.callback = callback;
    }

    @Override
    protected Call<RSync> call(Api api, Void... params) {
        Model.getInstance().CheckBatteryLevel(context);
        List<Map<String, Object>> places = new ArrayList<>();
        for (Family family : Model.getInstance().master.getFamilies()) {
            for (FamilyPlace place : family.getPlaces()) {
                Map<String, Object> p = new HashMap<>();
                p.put("FamilyId", family.getFamilyID());
                p.put("PlaceId", place.getPlaceId());
                p.put("Name", place.getName());
                p.put("Lat", place.getLat());
                p.put("Lng", place.getLng());
                p.put("Distance", place.getDistance());
                p.put("Icon", place.getIconResource());
                places.add(p);
            }
        }
        return api.sync(Request.profile("Places", places));
    }

    /**
     * Users first, so the families find their members (see Model.UpdateFamiliesData).
     */
    @Override
    protected void onPostExecute(RSync sync) {
        if (sync != null) {
            Model.getInstance().UpdateUsersData(context, sync.Users);
            Model.getInstance().UpdateFamiliesData(context, sync.Families);
            Model.getInstance().CheckPlaces(context);
            if (Model.getInstance().listenerUpdateView != null)
                Model.getInstance().listenerUpdateView.onUpdateView();
        }
        if (callback != null)
            callback.callback();
    }

    public interface ICallbackSyncTask {
        void callback();
    }
}
