/*
 * Shows a premium subscription offer and starts its purchase through the in-app billing service.
 * onCreateView fills the texts, binds to the billing service and logs a screen view. On
 * connection, a background thread queries one subscription SKU chosen by device language, then
 * either shows the fetched price or only hides the loader. The buy button logs analytics and
 * launches the purchase for the first queried product. The query thread writes products and
 * selectedProduct, and UI callbacks read them, so both stay null until a query finishes.
 */
package net.dortenex.myfamily.view.modal;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import net.dortenex.myfamily.App;
import net.dortenex.myfamily.R;
import net.dortenex.myfamily.model.Model;
import net.dortenex.myfamily.model.log.Logger;

import org.json.JSONObject;

public class PremiumFragment extends Fragment {

    TextView cost1Text;
    TextView cost2Text = null;
    TextView oneYearText;
    LinearLayout buyButton;
    ScrollView offerScroll;
    ProgressBar loader;
    /**
     * Filled by the query thread. showOffer shows the price of its first element, and onBuyClicked
     * buys that same element.
     */
    List<ProductInfo> products;
    protected Tracker tracker;
    /**
     * Overwritten for each parsed SKU, so after a query it holds the last product parsed. With one
     * SKU requested, that is the same product as products.get(0).
     */
    ProductInfo selectedProduct;

    IInAppBillingService billingService;
    /**
     * On connection, the binder is wrapped as the billing interface and the SKU query runs on a
     * new thread. Its results reach the views only through showOffer or hideLoader, which switch
     * back to the UI thread.
     */
    ServiceConnection billingConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name,
                                       IBinder service) {
            billingService = IInAppBillingService.Stub.asInterface(service);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        String lang = "";

                        // If the locale lookup fails, lang stays empty, which selects the
                        // non-Russian SKU below.
                        try { lang = Locale.getDefault().getLanguage(); } catch (Exception ex) { ex.printStackTrace(); }

                        // Russian-language devices query one subscription SKU and every other
                        // language queries another, so exactly one SKU is requested.
                        if (lang.equals("ru")) {
                            products = queryProducts("subs", "premium_1_rus");
                        }
                        else {
                            products = queryProducts("subs", "p_year_1989usd");
                        }
                        // If the query throws, the exception is printed and neither branch runs,
                        // so the loader keeps spinning.
                        if (products.size() > 0)
                            showOffer();
                        else
                            hideLoader();
                    }
                    catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }).start();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // After a disconnect, a buy click fails inside onBuyClicked's outer catch and is
            // passed to Logger.
            billingService = null;
        }

    };


    public PremiumFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // Takes the analytics tracker from the App application class. If that fails, tracker
            // stays null and every tracker call in this class is skipped.
            tracker = ((App)getActivity().getApplication()).getTracker();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_modal_premium, container, false);

        FrameLayout modalWindow = (FrameLayout) v.findViewById(R.id.mwindow);

        // Sends an analytics event carrying the user's public id, then removes the modal. Tracker
        // errors are caught, so they never stop the close.
        v.findViewById(R.id.exit_m_window).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                try {
                    if (tracker != null) {
                        tracker.set("&uid", String.valueOf(Model.getInstance().master.getPublicId()));
                        tracker.send(new com.google.android.gms.analytics.HitBuilders.EventBuilder().setCategory("0").setAction("Кнопка Закрыть оффер")
                                .setCustomDimension(1, tracker.get("&cid"))
                                .setCustomDimension(2, tracker.get("&uid")).build());
                    }

                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
                closePremium();
            }
        });

        offerScroll = (ScrollView) v.findViewById(R.id.premium_off_div);
        buyButton = (LinearLayout) v.findViewById(R.id.btn_get_premium);
        cost1Text = (TextView) v.findViewById(R.id.cost1);
        cost2Text = (TextView) v.findViewById(R.id.cost2);
        oneYearText = (TextView) v.findViewById(R.id.one_year_txt);

        TextView t;

        t = (TextView) v.findViewById(R.id.premium_main_info);
        t.setText(Html.fromHtml(getString(R.string.premium_main_info)));

        t = (TextView) v.findViewById(R.id.premium_benifits_list);
        t.setText(Html.fromHtml(getString(R.string.premium_benifits_list)));

        t = (TextView) v.findViewById(R.id.premium_text_info_2);
        t.setText(Html.fromHtml(getString(R.string.premium_text_info_2)));

        t = (TextView) v.findViewById(R.id.premium_text_info_3);
        t.setText(Html.fromHtml(getString(R.string.premium_text_info_3)));

        loader = (ProgressBar) v.findViewById(R.id.loader_bar);
        loader.getIndeterminateDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);

        cost1Text.setText(getString(R.string.cost_1));
        // cost_1 is drawn with strike-through. cost_2 starts as a string resource and is replaced
        // by the fetched store price in showOffer.
        cost1Text.setPaintFlags(cost1Text.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

        cost2Text.setText(getString(R.string.cost_2));

        buyButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                try {
                    onBuyClicked();
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });

        // Needs the same layer-drawable structure as the other buttons, but the colour is fixed
        // rather than taken from the theme.
        GradientDrawable border2 = (GradientDrawable) ((LayerDrawable) buyButton.getBackground().getCurrent()).findDrawableByLayerId(R.id.btn_shape);
        border2.setColor(Color.parseColor("#ff7702"));

        Intent serviceIntent =
                new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // The package is set so the intent is explicit; Android from API 21 rejects implicit
        // intents in bindService.
        serviceIntent.setPackage("com.android.vending");
        // The binding made here is released in onDestroy.
        getActivity().bindService(serviceIntent, billingConnection, Context.BIND_AUTO_CREATE);

        try {
            if (FirebaseAnalytics.getInstance(getContext()) != null) {
                Bundle params = new Bundle();
                params.putString("see_modal_premium", getClass().getName());
                FirebaseAnalytics.getInstance(getContext()).logEvent("see_modal_premium", params);
            }

            if (tracker != null) {
                tracker.setScreenName("Экран Премиум - Оффер");
                tracker.send(new com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder().build());
            }
        } catch (
                Exception eu) {
            eu.printStackTrace();
        }

        return v;
    }

    private void closePremium() {
        // Only the fragment in drawer_layout is removed; if that container is empty, nothing
        // happens.
        Fragment oFrag = getActivity().getSupportFragmentManager().findFragmentById(R.id.drawer_layout);
        if (oFrag != null)
            getActivity().getSupportFragmentManager().beginTransaction().remove(oFrag).commit();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (billingConnection != null) {
            // Releases the billing binding made in onCreateView.
            getActivity().unbindService(billingConnection);
        }
    }

    // Reads the SKU details of the given products from the billing service
    List<ProductInfo> queryProducts(String itemType, String... skus) throws Exception {

        // Puts the requested SKUs under ITEM_ID_LIST and calls getSkuDetails with API version 3.
        // Each JSON string in DETAILS_LIST is parsed into a ProductInfo. A JSON field that is
        // missing or malformed throws out of the whole method, so the caller gets no partial list.
        ArrayList<String> skuList = new ArrayList<String>(Arrays.asList(skus));

        Bundle querySkus = new Bundle();
        querySkus.putStringArrayList("ITEM_ID_LIST", skuList);

        Bundle skuDetails = billingService.getSkuDetails(3,
                getActivity().getPackageName(), itemType, querySkus);

        ArrayList<String> skuDetailsJsonList =
                skuDetails.getStringArrayList("DETAILS_LIST");

        List<ProductInfo> products = new ArrayList<ProductInfo>();
        // A reply without DETAILS_LIST gives an empty list rather than null, which the caller
        // treats as "no offer".
        if (skuDetailsJsonList != null)
            for (String json : skuDetailsJsonList) {
                JSONObject object = new JSONObject(json);

                selectedProduct = new ProductInfo();
                selectedProduct.productId = object.getString("productId");
                selectedProduct.title = object.getString("title");
                selectedProduct.description = object.getString("description");
                selectedProduct.price = object.getString("price");
                selectedProduct.subscription =
                        object.getString("type").equals("subs");

                // The store gives the price in micros, so 4.99 arrives as 4990000. Parsing into an
                // int means any amount above 2147483647 micros throws NumberFormatException and
                // ends the query.
                selectedProduct.priceMicros = Integer.parseInt(object.getString("price_amount_micros"));
                selectedProduct.currencyCode = object.getString("price_currency_code");

                products.add(selectedProduct);
            }
        return products;
    }

    /**
     * Asks the billing service (API 3) for a buy intent for this product's id and type, with a
     * fixed developer payload string. It then starts that intent's sender from the activity with
     * request code 888. The result therefore goes to the activity's onActivityResult, not to this
     * fragment.
     */
    public void launchPurchase(ProductInfo pi) throws Exception {

        String productId = pi.getProductId();
        String type = pi.getType();

        Bundle buyIntentBundle = billingService.getBuyIntent(3,
                getActivity().getPackageName(), productId, type,
                "71987197");

        // If the reply has no BUY_INTENT, pendingIntent is null and the next call throws.
        // onBuyClicked catches that and logs it.
        PendingIntent pendingIntent =
                buyIntentBundle.getParcelable("BUY_INTENT");
        getActivity()
                .startIntentSenderForResult(
                        pendingIntent.getIntentSender(),
                        888, new Intent(), Integer.valueOf(0), Integer.valueOf(0),
                        Integer.valueOf(0));

    }

    private void showOffer() {
        // Called from the query thread, so all view changes are posted to the UI thread. The price
        // comes from products.get(0), and the impression hit uses selectedProduct.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                cost2Text.setVisibility(View.VISIBLE);
                loader.setVisibility(View.GONE);
                cost2Text.setText(products.get(0).price);
                oneYearText.setVisibility(View.VISIBLE);

                try {
                    com.google.android.gms.analytics.ecommerce.Product product = new com.google.android.gms.analytics.ecommerce.Product()
                            .setId(selectedProduct.productId)
                            .setName(selectedProduct.title);

                    com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder productAction = new com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder().addImpression(product, "Open Premium Modal");

                    if (tracker != null) {
                        tracker.setScreenName("Premium Modal");
                        tracker.send(productAction.build());
                    }
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    private void hideLoader() {
        // Used when the query returns no products: the spinner goes away and the price keeps its
        // resource text.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loader.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Analytics runs in its own inner try, so a tracking failure never blocks the purchase. The
     * purchase starts only if products were loaded; otherwise the click does nothing. Errors from
     * launchPurchase are sent to Logger and not shown to the user.
     */
    private void onBuyClicked() {

        try
        {
            try {
                if (FirebaseAnalytics.getInstance(getContext()) != null) {
                    Bundle params = new Bundle();
                    params.putString("btn_modal_premium_press", getClass().getName());
                    FirebaseAnalytics.getInstance(getContext()).logEvent("btn_modal_premium_press", params);
                }

                if (tracker != null) {
                    tracker.set("&uid", String.valueOf(Model.getInstance().master.getPublicId()));
                    tracker.send(new com.google.android.gms.analytics.HitBuilders.EventBuilder().setCategory("0").setAction("Кнопка Купить оффер")
                            .setCustomDimension(1, tracker.get("&cid"))
                            .setCustomDimension(2, tracker.get("&uid")).build());
                }

                // Before a query has set selectedProduct, this throws. The inner catch prints it,
                // and the products check below then skips the purchase.
                com.google.android.gms.analytics.ecommerce.Product product = new com.google.android.gms.analytics.ecommerce.Product()
                        .setId(selectedProduct.productId)
                        .setName(selectedProduct.title);

                com.google.android.gms.analytics.ecommerce.ProductAction productAction = new com.google.android.gms.analytics.ecommerce.ProductAction("click")
                        .setProductActionList(selectedProduct.title);

                com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder hitBuilder = new com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder()
                        .addProduct(product)
                        .setProductAction(productAction);

                if (tracker != null) {
                    tracker.setScreenName("Premium Modal");
                    tracker.send(hitBuilder.build());
                }
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }

            if (products != null && products.size() > 0)
            {
                launchPurchase(products.get(0));
            }
        }
        catch (Exception ex) {
            Logger.msg("Modal Premium", ex.getMessage());;
        }
    }

    /**
     * Holder for one SKU's details as parsed in queryProducts.
     */
    class ProductInfo
    {
        public String productId;
        public String title;
        public String description;
        public String price;
        public boolean subscription;
        public int priceMicros;
        public String currencyCode;

        public String getProductId() { return productId; }

        /**
         * Turns the subscription flag back into a billing item type: "subs" when the parsed type
         * was "subs", "inapp" for any other type.
         */
        String getType() { return subscription ? "subs" : "inapp";}

    }

}
