// Stand-in for the store's in-app billing service (bound with "com.android.vending.billing.InAppBillingService.BIND"):
// it answers unpaid. Every product asked for exists: a sku ending in digits and a currency ("p_year_1989usd")
// costs those digits in hundredths of that currency, any other 1.99 USD. A purchase never completes: the buy
// intent opens BuyActivity, which answers RESPONSE_CODE 1 (user canceled) and no purchase. Nothing is owned.
package com.android.vending.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import org.json.JSONException;
import org.json.JSONObject;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BillingServiceStandIn extends Service {
    static final int BILLING_OK = 0;
    static final int BILLING_USER_CANCELED = 1;
    static final int BILLING_UNAVAILABLE = 3;
    static final int BILLING_DEVELOPER_ERROR = 5;

    private static final Pattern PRICED_SKU = Pattern.compile("(\\d+)([a-z]{3})$");

    private final IInAppBillingService.Stub binder = new IInAppBillingService.Stub() {
        @Override
        public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
            Bundle answer = new Bundle();
            ArrayList<String> skus = skusBundle == null ? null : skusBundle.getStringArrayList("ITEM_ID_LIST");
            if (apiVersion < 3) {
                answer.putInt("RESPONSE_CODE", BILLING_UNAVAILABLE);
            } else if (skus == null) {
                answer.putInt("RESPONSE_CODE", BILLING_DEVELOPER_ERROR);
            } else {
                ArrayList<String> details = new ArrayList<>();
                for (String sku : skus)
                    details.add(details(sku, type));
                answer.putInt("RESPONSE_CODE", BILLING_OK);
                answer.putStringArrayList("DETAILS_LIST", details);
            }
            return answer;
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
            Bundle answer = new Bundle();
            if (apiVersion < 3) {
                answer.putInt("RESPONSE_CODE", BILLING_UNAVAILABLE);
                return answer;
            }
            Intent buy = new Intent(BillingServiceStandIn.this, BuyActivity.class).putExtra("sku", sku);
            answer.putInt("RESPONSE_CODE", BILLING_OK);
            answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(BillingServiceStandIn.this, 0, buy,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
            return answer;
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    private static String details(String sku, String type) {
        long cents = 199;
        String currency = "USD";
        Matcher m = PRICED_SKU.matcher(sku);
        if (m.find() && isCurrency(m.group(2).toUpperCase(Locale.US))) {
            cents = Long.parseLong(m.group(1));
            currency = m.group(2).toUpperCase(Locale.US);
        }
        NumberFormat format = NumberFormat.getCurrencyInstance(Locale.US);
        format.setCurrency(Currency.getInstance(currency));
        try {
            return new JSONObject()
                    .put("productId", sku)
                    .put("type", type)
                    .put("title", sku)
                    .put("description", sku)
                    .put("price", format.format(cents / 100.0))
                    .put("price_amount_micros", String.valueOf(cents * 10000))
                    .put("price_currency_code", currency)
                    .toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static boolean isCurrency(String code) {
        for (Currency currency : Currency.getAvailableCurrencies())
            if (currency.getCurrencyCode().equals(code))
                return true;
        return false;
    }

    /** The store's purchase screen: the purchase does not go through. */
    public static class BuyActivity extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setResult(RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", BILLING_USER_CANCELED));
            finish();
        }
    }
}
