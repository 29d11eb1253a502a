package net.dortenex.myfamily.model.tasks;

import net.dortenex.myfamily.model.entity.family.Family;
import net.dortenex.myfamily.model.network.Api;
import net.dortenex.myfamily.model.network.Request;
import net.dortenex.myfamily.model.network.Response.RResult;

import retrofit2.Call;

/**
 * Deletes the family on the server; Model.DeleteFamily has already removed it here.
 */
public class DeleteFamilyTask extends ApiTask<Void, RResult> {
    private final long familyId;

    public DeleteFamilyTask(Family family) {
        this.familyId = family.getFamilyID();
    }

    @Override
    protected Call<RResult> call(Api api, Void... params) {
        return api.deleteFamily(Request.body("FamilyId", familyId));
    }
}
