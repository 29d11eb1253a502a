package net.dortenex.myfamily.model.tasks;

import android.os.AsyncTask;

import net.dortenex.myfamily.model.Model;
import net.dortenex.myfamily.model.log.Logger;
import net.dortenex.myfamily.model.network.Api;

import retrofit2.Call;

/**
 * A task of one server call, made off the main thread. onPostExecute runs on the main thread and
 * gets the reply, or null when the call failed (no network, an error answer, no master yet).
 */
abstract class ApiTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    protected abstract Call<Result> call(Api api, Params... params);

    @Override
    protected Result doInBackground(Params... params) {
        String tag = getClass().getSimpleName();
        try {
            Call<Result> call = call(Model.getInstance().apiClient.create(Api.class), params);
            retrofit2.Response<Result> response = call.execute();
            if (response.isSuccessful())
                return response.body();
            Logger.msg(tag, call.request().url() + " answered " + response.code());
        } catch (Exception e) {
            Logger.msg(tag, e.toString());
        }
        return null;
    }
}
