package net.dortenex.myfamily.model.tasks;

import android.content.Context;
import android.net.Uri;

import java.io.FileInputStream;
import java.io.InputStream;

import net.dortenex.myfamily.model.Model;
import net.dortenex.myfamily.model.network.Api;
import net.dortenex.myfamily.model.network.Response.RResult;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okio.Okio;
import retrofit2.Call;

/**
 * Uploads the picked image as the master's avatar (from filePath, or from the uri when the path
 * is unknown) and shows the address the server gives it.
 */
public class UploadPhotoTask extends ApiTask<Void, RResult> {
    private final Context context;
    private final Uri uri;
    private final String filePath;

    public UploadPhotoTask(Context context, Uri uri, String filePath) {
        this.context = context;
        this.uri = uri;
        this.filePath = filePath;
    }

    @Override
    protected Call<RResult> call(Api api, Void... params) {
        byte[] image;
        try (InputStream in = filePath != null ? new FileInputStream(filePath) : context.getContentResolver().openInputStream(uri)) {
            image = Okio.buffer(Okio.source(in)).readByteArray();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        String type = context.getContentResolver().getType(uri);
        return api.uploadPhoto(Model.getInstance().master.getUid(),
                RequestBody.create(MediaType.parse(type != null ? type : "image/jpeg"), image));
    }

    @Override
    protected void onPostExecute(RResult result) {
        if (result == null || result.ErrorCode != 0)
            return;
        Model.getInstance().master.setImageAvatar(result.AvatarImg);
        Model.getInstance().UpdateMasterData(context);
        if (Model.getInstance().listenerUpdateView != null)
            Model.getInstance().listenerUpdateView.onUpdateView();
    }
}
