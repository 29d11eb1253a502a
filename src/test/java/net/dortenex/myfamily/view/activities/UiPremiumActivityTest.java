package net.dortenex.myfamily.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.android.vending.billing.BillingServiceStandIn;

import net.dortenex.myfamily.R;
import net.dortenex.myfamily.model.Model;
import net.dortenex.myfamily.view.modal.CancelPayFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/**
 * The premium screen from the drawer: the store's price is shown, "buy" starts the store's
 * purchase, and a purchase the store does not complete leaves the master unpaid with the survey.
 */
@RunWith(RobolectricTestRunner.class)
public class UiPremiumActivityTest extends UiTestBase {

    @Test
    public void showsTheStorePriceAndAnUnfinishedPurchaseStaysUnpaid() throws Exception {
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        BillingServiceStandIn billing = Robolectric.setupService(BillingServiceStandIn.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", BillingServiceStandIn.class.getName()), billing.onBind(bind));
        switchDevice("premium");

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        drawer(main, R.id.nav_premium);
        PremiumActivity premium = follow(PremiumActivity.class);
        TextView price = (TextView) premium.findViewById(R.id.cost2);
        for (int i = 0; i < 50 && !price.getText().toString().contains("19.89"); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(price.getText().toString(), price.getText().toString().contains("19.89"));

        premium.findViewById(R.id.btn_get_premium).performClick();
        ShadowActivity.IntentSenderRequest purchase = shadowOf(premium).getLastIntentSenderRequest();
        assertEquals(777, purchase.requestCode);

        Activity store = Robolectric.buildActivity(BillingServiceStandIn.BuyActivity.class).setup().get();
        premium.onActivityResult(777, shadowOf(store).getResultCode(), shadowOf(store).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(Model.getInstance().master.is_premium());
        assertTrue(premium.getSupportFragmentManager().findFragmentById(R.id.drawer_layout) instanceof CancelPayFragment);
    }
}
