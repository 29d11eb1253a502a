package net.dortenex.myfamily.model.tasks;

import net.dortenex.myfamily.model.Model;
import net.dortenex.myfamily.model.network.Api;
import net.dortenex.myfamily.model.network.Request;
import net.dortenex.myfamily.model.network.Response.RResult;

import retrofit2.Call;

/**
 * Has the server verify a purchase the store reported and keeps its verdict as the premium flag.
 * Without an answer the flag stays as the caller set it.
 */
public class CheckSubsTask extends ApiTask<Void, RResult> {
    private final String purchaseData;
    private final String signature;

    public CheckSubsTask(String purchaseData, String signature) {
        this.purchaseData = purchaseData;
        this.signature = signature;
    }

    @Override
    protected Call<RResult> call(Api api, Void... params) {
        return api.checkSubs(Request.body("PurchaseData", purchaseData, "Signature", signature));
    }

    /**
     * Saved without a context: the shared SQLite helper is open while the buying screen is (a
     * screen closes it in onDestroy).
     */
    @Override
    protected void onPostExecute(RResult result) {
        if (result == null)
            return;
        Model.getInstance().master.setIs_premium(result.IsPremium == 1);
        Model.getInstance().UpdateMasterData(null);
    }
}
