package net.dortenex.myfamily.model.network;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.dortenex.myfamily.model.network.Response.RFamily;
import net.dortenex.myfamily.model.network.Response.RFamilyMessage;
import net.dortenex.myfamily.model.network.Response.RInvite;
import net.dortenex.myfamily.model.network.Response.RResult;
import net.dortenex.myfamily.model.network.Response.RSync;
import net.dortenex.myfamily.model.network.Response.RUser;
import net.dortenex.myfamily.model.network.Response.RUserPosition;

import okhttp3.RequestBody;
import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * The app's server, one call per task. Every body is a JSON object that names the calling device
 * by UID (see Request); other users are named by their public id (UserId).
 */
public interface Api {

    @POST("user/create")
    Call<RUser> createUser(@Body Map<String, Object> body);

    @POST("sync")
    Call<RSync> sync(@Body Map<String, Object> body);

    @POST("location")
    Call<List<RUser>> location(@Body Map<String, Object> body);

    @POST("user/get")
    Call<RUser> getUser(@Body Map<String, Object> body);

    @POST("user/edit")
    Call<RResult> editUser(@Body Map<String, Object> body);

    /**
     * The body is the image itself.
     */
    @POST("user/photo")
    Call<RResult> uploadPhoto(@Query("UID") String uid, @Body RequestBody image);

    @POST("version")
    Call<RResult> version(@Body Map<String, Object> body);

    @POST("family/create")
    Call<RFamily> createFamily(@Body Map<String, Object> body);

    @POST("family/delete")
    Call<RResult> deleteFamily(@Body Map<String, Object> body);

    @POST("family/exit")
    Call<RResult> exitMember(@Body Map<String, Object> body);

    @POST("invite/create")
    Call<RResult> createInvite(@Body Map<String, Object> body);

    @POST("invite/accept")
    Call<RInvite> acceptInvite(@Body Map<String, Object> body);

    @POST("user/deny")
    Call<RResult> denyUser(@Body Map<String, Object> body);

    @POST("message/create")
    Call<RFamilyMessage> createMessage(@Body Map<String, Object> body);

    @POST("message/delete")
    Call<RResult> deleteMessage(@Body Map<String, Object> body);

    @POST("message/list")
    Call<ArrayList<RFamilyMessage>> messages(@Body Map<String, Object> body);

    @POST("history")
    Call<List<RUserPosition>> history(@Body Map<String, Object> body);

    @POST("subs/check")
    Call<RResult> checkSubs(@Body Map<String, Object> body);

    @POST("user/restore")
    Call<RResult> restoreEmail(@Body Map<String, Object> body);

    @POST("voip/register")
    Call<RResult> voipRegister(@Body Map<String, Object> body);

    @POST("voip/call")
    Call<RResult> voipCall(@Body Map<String, Object> body);
}
