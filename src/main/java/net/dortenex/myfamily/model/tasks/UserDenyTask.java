package net.dortenex.myfamily.model.tasks;

import net.dortenex.myfamily.model.entity.user.AbstractUser;
import net.dortenex.myfamily.model.network.Api;
import net.dortenex.myfamily.model.network.Request;
import net.dortenex.myfamily.model.network.Response.RResult;

import retrofit2.Call;

/**
 * Tells the server whether the member may see the master's position (the member's is_location,
 * set by the caller).
 */
public class UserDenyTask extends ApiTask<Void, RResult> {
    private final long publicId;
    private final boolean isLocation;

    public UserDenyTask(AbstractUser user) {
        this.publicId = user.getPublicId();
        this.isLocation = user.is_location();
    }

    @Override
    protected Call<RResult> call(Api api, Void... params) {
        return api.denyUser(Request.body("UserId", publicId, "IsLocation", isLocation ? 1 : 0));
    }
}
