/*
 * Shows the premium subscription offer and runs its purchase through the Play in-app billing
 * service. onCreate fills the static texts and binds the billing service. When the service
 * connects, a background thread queries subscription details for a product ID chosen by the device
 * language, stores them in products and lastProduct, and posts the price to the UI. The buy
 * button, or the isClickBuy extra once details arrive, opens the Play purchase flow with request
 * code 777. onActivityResult then marks the master premium on success or shows a cancel dialog on
 * failure, and most steps also report events to the tracker and Firebase.
 */
package net.dortenex.myfamily.view.activities;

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
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.ecommerce.Product;
import com.google.android.gms.analytics.ecommerce.ProductAction;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.dortenex.myfamily.BaseActivity;
import net.dortenex.myfamily.R;
import net.dortenex.myfamily.model.Model;
import net.dortenex.myfamily.model.log.Logger;
import net.dortenex.myfamily.model.tasks.CheckSubsTask;
import net.dortenex.myfamily.theme.ThemeManager;
import net.dortenex.myfamily.view.modal.CancelPayFragment;

import org.json.JSONObject;


public class PremiumActivity extends BaseActivity {

    /**
     * Set from the isClickBuy extra; when true, the purchase flow starts on its own as soon as
     * product details have loaded, without a button press.
     */
    boolean buyClicked;
    LinearLayout buyButton;
    TextView oneYearText, oldPriceText, priceText;
    ScrollView premiumOffDiv;
    /**
     * Filled on the billing thread by queryProducts and read on the UI thread; stays null until
     * the service connects and the query finishes.
     */
    List<ProductDetails> products;
    LinearLayout premiumEnableDiv;
    TextView premiumEnableText1, premiumEnableText2, promoButton;
    /**
     * Holds the last entry parsed by queryProducts; the analytics hits use its ID and title, while
     * the shown price comes from the first entry of products.
     */
    ProductDetails lastProduct;
    ProgressBar loaderBar;

    RelativeLayout titleBorder, centerBorder;

    /**
     * Set when the service connects and cleared on disconnect; queryProducts and launchPurchase
     * call it directly.
     */
    IInAppBillingService billingService;


    ServiceConnection billingConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            billingService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // getSkuDetails is a blocking call across processes, so the query runs on a new thread
            // instead of the main thread that delivers this callback.
            billingService = IInAppBillingService.Stub.asInterface(service);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // If reading the locale throws, lang stays empty and the international
                        // product ID is queried.
                        String lang = "";
                        try {
                            lang = Locale.getDefault().getLanguage();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Devices whose language code is "ru" query PRODUCT_SUBSCRIPTION and all
                        // others PRODUCT_SUBSCRIPTION_INT; the promo button in onCreate uses the
                        // same language check.
                        if (lang.equals("ru")) {
                            products = queryProducts(ITEM_TYPE_SUBSCRIPTION, PRODUCT_SUBSCRIPTION);
                        } else {
                            products = queryProducts(ITEM_TYPE_SUBSCRIPTION, PRODUCT_SUBSCRIPTION_INT);
                        }
                        // With no details returned only the loader is hidden, so the price keeps
                        // the text set in onCreate and a buy press starts no purchase.
                        if (products.size() > 0) {
                            showProductInfo();
                            // A purchase requested through the isClickBuy extra starts here rather
                            // than in onCreate, because launchPurchase needs both the bound
                            // service and a loaded product.
                            if (buyClicked && products != null && products.size() > 0) {
                                launchPurchase(products.get(0));
                            }
                        } else {
                            hideLoader();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.activity_premium);
        // Read before the service is bound, so the flag is already set when onServiceConnected
        // checks it later.
        this.buyClicked = getIntent().getBooleanExtra("isClickBuy", false);


        setupToolbar();
        setupNavigationView();

        // Index 1 marks the second navigation menu entry as the current screen.
        navigationView.getMenu().getItem(1).setChecked(true);
        premiumOffDiv = (ScrollView) findViewById(R.id.premium_off_div);
        buyButton = (LinearLayout) findViewById(R.id.btn_get_premium);
        oldPriceText = (TextView) findViewById(R.id.cost1);
        priceText = (TextView) findViewById(R.id.cost2);
        oneYearText = (TextView) findViewById(R.id.one_year_txt);
        promoButton = (TextView) findViewById(R.id.btn_promo);


        premiumEnableDiv = (LinearLayout) findViewById(R.id.premium_enable_div);
        premiumEnableText1 = (TextView) findViewById(R.id.premium_enable_text_1);
        premiumEnableText2 = (TextView) findViewById(R.id.premium_enable_text_2);

        titleBorder = (RelativeLayout) findViewById(R.id.border_title_premium);
        centerBorder = (RelativeLayout) findViewById(R.id.border_center_premium);
        loaderBar = (ProgressBar) findViewById(R.id.loader_bar);


        loaderBar.getIndeterminateDrawable()
                .setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);


        oldPriceText.setText(this.getString(R.string.cost_1));
        // OR-ing in the strike-through flag keeps the view's other paint flags while crossing out
        // the old price.
        oldPriceText.setPaintFlags(oldPriceText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        // This placeholder price is replaced by the store's formatted price once showProductInfo
        // runs.
        priceText.setText(this.getString(R.string.cost_2));


        TextView premiumMainInfo = (TextView) findViewById(R.id.premium_main_info);

        // These strings hold HTML markup, which Html.fromHtml turns into styled text.
        premiumMainInfo.setText(Html.fromHtml(this.getString(R.string.premium_main_info)));

        TextView version_text_2 = (TextView) findViewById(R.id.premium_benifits_list);

        version_text_2.setText(Html.fromHtml(this.getString(R.string.premium_benifits_list)));

        TextView version_text_2_1 = (TextView) findViewById(R.id.premium_text_info_2);

        version_text_2_1.setText(Html.fromHtml(this.getString(R.string.premium_text_info_2)));

        TextView version_text_3 = (TextView) findViewById(R.id.premium_text_info_3);

        version_text_3.setText(Html.fromHtml(this.getString(R.string.premium_text_info_3)));


        // The promo button shows only when the device language code is "ru"; if reading the locale
        // throws, it keeps the visibility from the layout.
        try {
            String currentLanguage = Locale.getDefault().getLanguage();
            if (currentLanguage.equals("ru")) {
                promoButton.setVisibility(View.VISIBLE);
            } else {
                promoButton.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        promoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the promo page in a browser with the master's public ID as the pid query
                // value.
                Intent promoIntent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse("https://www.promo-portal.example/promo?pid=" + Model.getInstance().master.getPublicId()));
                startActivity(promoIntent);
            }
        });

        buyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    startPurchase();
                } catch (Exception e) {
                    startPurchase();
                    e.printStackTrace();
                }
            }
        });


        // The Play Store package is set explicitly because binding a service with an implicit
        // intent throws on Android 5.0 and later.
        Intent serviceIntent =
                new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        // BIND_AUTO_CREATE starts the billing service if needed; the connection is unbound in
        // onDestroy.
        bindService(serviceIntent, billingConnection, Context.BIND_AUTO_CREATE);


        Model.getInstance().master.SetNotifyPremium(activity, true);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Logger.msg("PremiumActivity", "onStart");

        // Log that the premium screen was seen
        try {
            // The event is logged only when firebaseAnalytics exists; the bundle value is this
            // activity's class name.
            if (firebaseAnalytics != null) {
                Bundle bundle = new Bundle();
                String name = getClass().getName();
                bundle.putString("see_premium", name);
                firebaseAnalytics.logEvent("see_premium", bundle);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        setActionBarTitle();
        applyThemeColors();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Logger.msg("PremiumActivity", "onResume");
        // Rechecking premium state on each resume switches the panels if the subscription changed
        // while the screen was away.
        startNameEdit();
        onUpdateView();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        Logger.msg("PremiumActivity", "onStop ОЧИСТКА ПАМЯТИ");
    }

    @Override
    public void onUpdateView() {
        super.onUpdateView();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Logger.msg("PremiumActivity", "onDestroy");
        if (billingConnection != null) {
            unbindService(billingConnection);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void setActionBarTitle() {
        super.setActionBarTitle();

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(getString(R.string.premium_action_title));
        }

    }

    @Override
    public void applyThemeColors() {
        super.applyThemeColors();

        // Both borders follow the current theme's primary color, while the buy button below keeps
        // a fixed orange.
        titleBorder.setBackgroundColor(ThemeManager.currentTheme.primaryColor);
        centerBorder.setBackgroundColor(ThemeManager.currentTheme.primaryColor);

        // Change button background
        LayerDrawable btnDrawable = (LayerDrawable) buyButton.getBackground().getCurrent();
        // The casts require the button background's current drawable to be a layer list with a
        // gradient layer of id btn_shape; any other background throws here.
        GradientDrawable gradientDrawable = (GradientDrawable) btnDrawable.findDrawableByLayerId(R.id.btn_shape);
        gradientDrawable.setColor(Color.parseColor("#ff7702"));
    }


    //продукты
    private static final String PRODUCT_SUBSCRIPTION = "premium_1_rus";
    private static final String PRODUCT_SUBSCRIPTION_INT = "p_year_1989usd";
    /**
     * "subs" is the billing API's subscription item type; getType maps the subscription flag back
     * to it, or to "inapp" otherwise.
     */
    private static final String ITEM_TYPE_SUBSCRIPTION = "subs";


    /**
     * Asks the billing service, API version 3, for details of the given product IDs and parses
     * each JSON entry into a ProductDetails. A missing DETAILS_LIST yields an empty list, and any
     * service or JSON failure propagates to the caller.
     */
    List<ProductDetails> queryProducts(String itemType, String... skusToQuery) throws Exception {
        ArrayList<String> skuList = new ArrayList<>(Arrays.asList(skusToQuery));
        Bundle querySkus = new Bundle();
        querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
        Bundle productResponse = billingService.getSkuDetails(3, getPackageName(), itemType, querySkus);
        ArrayList<String> detailsList = productResponse.getStringArrayList("DETAILS_LIST");

        List<ProductDetails> products = new ArrayList<>();
        if (detailsList != null) {
            for (String details : detailsList) {
                JSONObject jo = new JSONObject(details);
                // lastProduct is overwritten on each entry, so after the loop it points at the
                // final parsed product.
                lastProduct = new ProductDetails();
                lastProduct.productId = jo.getString("productId");
                lastProduct.title = jo.getString("title");
                lastProduct.description = jo.getString("description");
                lastProduct.price = jo.getString("price");
                // Only type "subs" counts as a subscription; any other type makes getType return
                // "inapp".
                lastProduct.subscription = jo.getString("type").equals("subs");
                // Micros are the price times one million, e.g. 1990000 for 1.99; a value above
                // Integer.MAX_VALUE, about 2147.48 units, makes parseInt throw and the whole query
                // fails.
                lastProduct.priceAmountMicros = Integer.parseInt(jo.getString("price_amount_micros"));
                lastProduct.currencyCode = jo.getString("price_currency_code");
                products.add(lastProduct);
            }
        }
        return products;
    }

    /**
     * Holds one product's parsed store details; getType turns the subscription flag into the item
     * type the purchase call needs.
     */
    class ProductDetails {
        public String productId;
        public String title;
        public String description;
        public String price;
        public boolean subscription;
        public int priceAmountMicros;
        public String currencyCode;

        public String getProductId() {
            return productId;
        }

        String getType() {
            return subscription ? ITEM_TYPE_SUBSCRIPTION : "inapp";
        }
    }

    /**
     * Gets a buy intent for the product's ID and type, passing the fixed string as developer
     * payload, and starts the Play purchase screen; the outcome returns through onActivityResult
     * with request code 777.
     */
    public void launchPurchase(ProductDetails product) throws Exception {
        String sku = product.getProductId();
        String type = product.getType();

        Bundle buyIntentBundle = billingService.getBuyIntent(3, getPackageName(), sku, type, "71987197");

        PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
        // The three zero values are the fill-in flags mask, flag values and extra flags, so the
        // sender runs unchanged.
        startIntentSenderForResult(pendingIntent.getIntentSender(), 777, new Intent(), Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0));
    }

    // Если уже активно значит скрыть некоторые вью
    public void startNameEdit() {

        // Called on each resume and right after a successful purchase, so the shown panel always
        // matches the master's current premium flag.
        if (Model.getInstance().master.is_premium()) {
            premiumEnableDiv.setVisibility(View.VISIBLE);
            premiumOffDiv.setVisibility(View.GONE);
        } else {
            premiumEnableDiv.setVisibility(View.GONE);
            premiumOffDiv.setVisibility(View.VISIBLE);
        }
    }

    private void showProductInfo() {
        // Posted to the UI thread because it is called from the billing query thread and touches
        // views.
        PremiumActivity.this.runOnUiThread(
                new Runnable() {
                    public void run() {
                        priceText.setVisibility(View.VISIBLE);
                        loaderBar.setVisibility(View.GONE);
                        // Shows the store's formatted price string of the first product, which
                        // already includes the currency.
                        String yearPrice = products.get(0).price;
                        priceText.setText(yearPrice);
                        oneYearText.setVisibility(View.VISIBLE);


                        try {
                            // Failures while building or sending the impression are only printed,
                            // so they never undo the price already shown.
                            Product product = new Product()
                                    .setId(lastProduct.productId)
                                    .setName(lastProduct.title);

                            HitBuilders.ScreenViewBuilder screenViewBuilder = new HitBuilders.ScreenViewBuilder().addImpression(product, "Open Premium Screen");

                            if (tracker != null) {
                                // Set screen name.
                                tracker.setScreenName("Premium Screen");

                                // Send a screen view.
                                tracker.send(screenViewBuilder.build());
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                }
        );
    }


    private void hideLoader() {
        // Posted to the UI thread because the billing thread calls it when no product came back.
        PremiumActivity.this.runOnUiThread(
                new Runnable() {
                    public void run() {
                        loaderBar.setVisibility(View.GONE);
                    }
                }
        );
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 777 is the request code set in launchPurchase; a response code of 0 means the purchase
        // went through.
        if (requestCode == 777) {
            int responseCode = data.getIntExtra("RESPONSE_CODE", -1);
            if (responseCode == 0) {
                String purchaseJsonData = data.getStringExtra("INAPP_PURCHASE_DATA");
                String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
                Logger.msg("PremiumActivity", "Платеж получен");

                // Получение платежных данных
                if (!dataSignature.equals("")) {
                    // Делаем главный ключ Премиумом

                    Model.getInstance().master.setIs_premium(true);
                    // Once the flag is set and UpdateMasterData has run, startNameEdit below
                    // switches straight to the enabled panel.
                    Model.getInstance().UpdateMasterData(PremiumActivity.this);

                    startNameEdit();

                    try {
                        Bundle bundle = new Bundle();
                        bundle.putString("buy", "Покупка!");
                        firebaseAnalytics.logEvent("buy", bundle);

                        if (tracker != null) {
                            tracker.send(new HitBuilders.EventBuilder()
                                    .setCategory("Покупка")
                                    .setAction("Покупка - Экран")
                                    .setCustomDimension(1, tracker.get("&cid"))
                                    .setCustomDimension(2, tracker.get("&uid"))
                                    .build());
                        }

                        Product product = new Product()
                                .setId(lastProduct.productId)
                                .setName(lastProduct.title);

                        // Each purchase hit gets a fresh random transaction ID and uses the
                        // product title as affiliation.
                        ProductAction productAction = new ProductAction("purchase")
                                .setTransactionId(UUID.randomUUID().toString())
                                .setTransactionAffiliation(lastProduct.title);

                        HitBuilders.ScreenViewBuilder screenViewBuilder = new HitBuilders.ScreenViewBuilder().addProduct(product).setProductAction(productAction);

                        if (tracker != null) {
                            // Set screen name.
                            tracker.setScreenName("Premium Screen");

                            // Send a screen view.
                            tracker.send(screenViewBuilder.build());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }


                    // The purchase JSON and its signature go to CheckSubsTask after the local
                    // premium flag has already been set.
                    new CheckSubsTask(purchaseJsonData, dataSignature).execute();
                }

            } else {
                Logger.msg("PremiumActivity", "Ошибка платежа");

                if (firebaseAnalytics != null) {
                    Bundle bundle = new Bundle();
                    bundle.putString("err_buy", "Ошибка платежа " + responseCode);
                    firebaseAnalytics.logEvent("err_buy", bundle);
                }

                tracker.send(new HitBuilders.EventBuilder()
                        .setCategory("0")
                        .setAction("Ошибка платежа" + responseCode)
                        .setCustomDimension(1, tracker.get("&cid"))
                        .setCustomDimension(2, tracker.get("&uid"))
                        .build());

                // Fragment modal
                FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();

                // The cancel dialog fragment replaces the content of drawer_layout.
                fragmentTransaction.replace(R.id.drawer_layout, new CancelPayFragment());

                fragmentTransaction.commit();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }


    /**
     * Launches the purchase only when product details have loaded, then sends the click hits.
     * Exceptions are logged with their message so the click handler does not crash.
     */
    private void startPurchase() {

        try {

            if (products != null && products.size() > 0) {
                launchPurchase(products.get(0));
            }

            // The click hit reads lastProduct, so it needs the details query to have parsed at
            // least one product.
            Product product = new Product()
                    .setId(lastProduct.productId)
                    .setName(lastProduct.title);
            ProductAction productAction = new ProductAction("click")
                    .setProductActionList(lastProduct.title);

            HitBuilders.ScreenViewBuilder screenViewBuilder = new HitBuilders.ScreenViewBuilder()
                    .addProduct(product).setProductAction(productAction);

            if (tracker != null) {
                tracker.setScreenName("Premium Screen");
                tracker.send(screenViewBuilder.build());
            }

            if (tracker != null) {
                tracker.send(new HitBuilders.EventBuilder()
                        .setCategory("0")
                        .setAction("Купить - Премиум")
                        .setCustomDimension(1, tracker.get("&cid"))
                        .setCustomDimension(2, tracker.get("&uid"))
                        .build());
            }

            if (firebaseAnalytics != null) {
                Bundle bundle = new Bundle();
                bundle.putString("try_buy", "Нажатие кнопки купить");
                firebaseAnalytics.logEvent("try_buy", bundle);
            }


        } catch (Exception e) {
            Logger.msg("PremiumActivity", e.getMessage());
        }
    }


}
