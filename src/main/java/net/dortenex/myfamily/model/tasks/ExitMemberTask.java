package net.dortenex.myfamily.model.tasks;

import net.dortenex.myfamily.model.entity.family.Family;
import net.dortenex.myfamily.model.network.Api;
import net.dortenex.myfamily.model.network.Request;
import net.dortenex.myfamily.model.network.Response.RResult;

import retrofit2.Call;

/**
 * Takes a member out of a family on the server: the master itself, or another member when the
 * master is the family's author.
 */
public class ExitMemberTask extends ApiTask<Void, RResult> {
    private final long familyId;
    private final long publicId;

    public ExitMemberTask(Family family, long publicId) {
        this.familyId = family.getFamilyID();
        this.publicId = publicId;
    }

    @Override
    protected Call<RResult> call(Api api, Void... params) {
        return api.exitMember(Request.body("FamilyId", familyId, "UserId", publicId));
    }
}
