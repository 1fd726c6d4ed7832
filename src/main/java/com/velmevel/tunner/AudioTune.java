/*
 * Runs a tuner screen and keeps its Play Billing and banner-ad state in step with each other. At
 * startup it loads a cached "pro" flag, then connects to Play Billing on a background thread; when
 * setup succeeds it checks owned purchases, which either mark the user pro (saved to preferences,
 * purchase acknowledged, ads removed) or create a banner ad, and it fetches the pro product's
 * price for a later purchase flow. The shared ProductInfo object and the _adView/_adLoaded pair
 * carry this state between the billing callbacks and the ad helpers, which move view work onto the
 * UI thread. It also requests microphone permission before starting the tuner view, and adjusts
 * system bars and insets around the main layout.
 */
package com.velmevel.tunner;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class AudioTune extends AppCompatActivity implements View.OnClickListener, OnApplyWindowInsetsListener {

    private static final String AD_UNIT_STANDARD_BANNER = "ca-app-pub-0000000000000000/0000000000";

    /**
     * The single live banner, or null when none has been built or it was destroyed by stopAds;
     * restartAd destroys it without clearing this reference, and the next createAddPrv replaces
     * it.
     */
    private AdView        _adView   = null;
    /**
     * Guards createAddPrv against building a second banner. It is set as soon as a load is
     * requested, not when the ad actually arrives, and is cleared by stopAds and restartAd.
     */
    private boolean       _adLoaded = false;
    /**
     * Billing state shared by the billing callbacks, the ad helpers and the dialogs; _isPro is
     * also the value persisted under KEY_PRO.
     */
    public ProductInfo _productInfo = new ProductInfo();
    /**
     * When true, onPause finishes the activity. It is set once the tuner has started after
     * permission is granted, cleared while the external more-apps link is open, and restored in
     * onResume.
     */
    private boolean       _mayStop  = false;
    /**
     * Marks that gotoBialaMusic sent the user out of the app, so onResume can turn _mayStop back
     * on once they return.
     */
    private boolean       _bialamusic = false;
    private BillingClient _billingClient = null;
    private static final int PRO_REQUEST = 5;
    /**
     * Product id of the one-time pro purchase. Purchase callbacks compare it ignoring case, but
     * the product-details response requires an exact match.
     */
    protected static final String SKU_PRO = "com.velmevel.tunner.pro";
    private static final String KEY_PRO = "PROKEY";
    /**
     * Product details for SKU_PRO cached by the details query; startPurchasePrvPRO cannot launch a
     * purchase until this is set.
     */
    private ProductDetails _proSKU = null;


    /**
     * Listener attached to every banner; each callback is empty, so ad events change no state
     * here.
     */
    protected static class MyAdListener extends AdListener {
        public MyAdListener() {}
        @Override public void onAdLoaded() {}
        @Override public void onAdClosed() {}
        @Override public void onAdFailedToLoad(LoadAdError adError) {}
        @Override public void onAdOpened() {}
        @Override public void onAdClicked() {}
        @Override public void onAdImpression() {}
    }


    /**
     * Plain holder for purchase state. _canOfferInApp becomes true only after a price is fetched,
     * and goes back to false once the user is pro or a purchase is pending.
     */
    public static class ProductInfo {
        public boolean _canOfferInApp = false;
        public boolean _isPro = false;
        public String _proPrice = null;
    }

    /**
     * Runs billing setup off the main thread; any throwable from setup is swallowed, so a failed
     * setup simply leaves _billingClient null or unconnected.
     */
    protected class BillingThread extends Thread {
        public BillingThread() {
        }
        public void run() {
            try {
                initBillingAsync();
            } catch (Throwable tr) {

            }
        }
    }

    /**
     * A user already cached as pro never connects to billing at all. Because banners are only
     * created from the purchase-query callback, such a user also never gets an ad.
     */
    protected void initBilling() {
        try {
            if (_productInfo._isPro) {
                _productInfo._canOfferInApp = false;
                return;
            }
            BillingThread bt = new BillingThread();
            bt.start();
        } catch (Throwable tr) {
            tr.printStackTrace();
        }
    }

    /**
     * Builds the client with the purchase-update listener and pending purchases enabled, then
     * starts the connection. The queries run later, from MyBillingClientStateListener once setup
     * reports OK.
     */
    protected void initBillingAsync() {
        try {
            // Repeats the pro check because the flag may have changed between initBilling and the
            // moment this thread runs.
            if (_productInfo._isPro) {
                _productInfo._canOfferInApp = false;
                return;
            }
            BillingClient.Builder builder = BillingClient.newBuilder(this);
            PurchasesUpdatedListener purchaseUpdatedListener = new MyPurchasesUpdatedListener();
            builder.setListener(purchaseUpdatedListener);
            builder.enablePendingPurchases();
            _billingClient = builder.build();

            BillingClientStateListener billingClientStateListener = new MyBillingClientStateListener();
            _billingClient.startConnection(billingClientStateListener);
        } catch (Throwable tr) {
            tr.printStackTrace();
        }
    }

    /**
     * Receives the outcome of a purchase flow. The first product matching SKU_PRO decides the
     * result: PURCHASED makes the user pro, persists it and acknowledges the purchase; PENDING
     * removes ads and shows a toast; any other state returns with nothing changed.
     */
    class MyPurchasesUpdatedListener implements PurchasesUpdatedListener {
        public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
            try {
                if (billingResult == null) return;
                int rc = billingResult.getResponseCode();
                // ITEM_ALREADY_OWNED is treated like OK, so buying again after an earlier purchase
                // still unlocks pro from the purchase list, if one is supplied.
                if ((rc == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) || (rc == BillingClient.BillingResponseCode.OK)) {
                    if (purchases != null) {
                        int psize = purchases.size();
                        if (psize > 0) {
                            for (int i = 0 ; i < psize; i++) {
                                Purchase purchase = purchases.get(i);
                                if (purchase != null) {
                                    List<String> skus = purchase.getProducts();
                                    if (skus != null) {
                                        int scount = skus.size();
                                        for (int j = 0; j < scount; j++) {
                                            String sku = skus.get(j);
                                            if (sku != null) {
                                                if (sku.compareToIgnoreCase(SKU_PRO) == 0) {
                                                    int state = purchase.getPurchaseState();
                                                    if (state == Purchase.PurchaseState.PURCHASED) {
                                                        _productInfo._isPro = true;
                                                        _productInfo._canOfferInApp = false;
                                                        stopAds();
                                                        savePrefs();
                                                        // Acknowledging comes after savePrefs, so the pro
                                                        // flag is stored even if the acknowledge call fails.
                                                        acknowledge(purchase);
                                                        return;
                                                    }
                                                    if (state == Purchase.PurchaseState.PENDING) {
                                                        stopAds();
                                                        _productInfo._canOfferInApp = false;
                                                        msg("Your purchase is now pending. Its state will be checked again on every app restart.");
                                                        return;
                                                    }
                                                    // UNSPECIFIED_STATE or any other
                                                    return;
                                                }
                                            }
                                        } // for j
                                    }
                                }
                            } // for i
                        }
                    }
                }
            } catch (Throwable th) {

            }
        }
    }

    /**
     * On a successful connection it runs three async queries: owned in-app purchases, owned
     * subscriptions and the pro price. Each query returns early if the user is already pro.
     * Disconnects are ignored.
     */
    public class MyBillingClientStateListener implements BillingClientStateListener {
        public void onBillingSetupFinished(BillingResult billingResult) {
            try {
                if (billingResult == null) return;
                if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
                    billingCheckOwnedPro();
                    billingCheckOwnedSub();
                    billingGetPriceInApps();
                }
            } catch (Throwable th) {
            }
        }
        public void onBillingServiceDisconnected() {}
    }

    /**
     * Handles owned-purchase queries and is the only place, apart from restartAd, that creates
     * ads. A non-OK result returns without ads; an empty list, or a list with no SKU_PRO product,
     * calls createAdd. A pro match with PURCHASED or PENDING removes ads instead, and a pro match
     * in any other state returns with no ad created.
     */
    class MyPurchasesResponseListener implements PurchasesResponseListener {
        public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
            try {
                if (billingResult== null) return;
                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) return;
                if (purchases== null) {
                    // Both the in-app and the subscription query can arrive here with an empty
                    // list; _adLoaded in createAddPrv stops the second call from adding another
                    // banner.
                    createAdd();
                    return;
                }
                int pcount = purchases.size();
                if (pcount <= 0) {
                    createAdd();
                    return;
                }
                for (int i = 0; i < pcount; i++) {
                    Purchase purchase = purchases.get(i);
                    if (purchase != null) {
                        List<String> skus = purchase.getProducts();
                        if (skus != null) {
                            int scount = skus.size();
                            for (int j = 0; j < scount; j++) {
                                String sku = skus.get(j);
                                if (sku != null) {
                                    if (sku.compareToIgnoreCase(SKU_PRO) == 0) {
                                        int state = purchase.getPurchaseState();
                                        if (state == Purchase.PurchaseState.PURCHASED) {
                                            _productInfo._isPro = true;
                                            _productInfo._canOfferInApp = false;
                                            savePrefs();
                                            acknowledge(purchase);
                                            stopAds();
                                            return;
                                        }
                                        if (state == Purchase.PurchaseState.PENDING) {
                                            _productInfo._canOfferInApp = false;
                                            msg("Your purchase is now pending. Its state will be checked again on every app restart.");
                                            stopAds();
                                            return;
                                        }
                                        // UNSPECIFIED_STATE or any other
                                        return;
                                    }
                                }
                            } // for j
                        }
                    }
                } // for i
                // Reached only when no product in any purchase matched SKU_PRO.
                createAdd();
            } catch (Throwable th) {
            }
        }
    }

    /**
     * Also called from every onResume, which can run before the background thread has built the
     * client; the null check covers that case.
     */
    protected void billingCheckOwnedPro() {
        try {
            if (_billingClient == null)  return;
            if (_productInfo._isPro) return;
            QueryPurchasesParams.Builder qpBuilder = QueryPurchasesParams.newBuilder();  if (qpBuilder == null) return;
            qpBuilder.setProductType(BillingClient.ProductType.INAPP);
            QueryPurchasesParams qpParams = qpBuilder.build();
            PurchasesResponseListener purchasesResponseListener = new MyPurchasesResponseListener();
            _billingClient.queryPurchasesAsync(qpParams, purchasesResponseListener);
        } catch (Throwable th) {
        }
    }

    /**
     * Queries subscriptions through the same listener, so only a subscription whose product id
     * matches SKU_PRO affects the pro flag.
     */
    protected void billingCheckOwnedSub() {
        try {
            if (_billingClient == null)  return;
            if (_productInfo._isPro) return;
            QueryPurchasesParams.Builder qpBuilder = QueryPurchasesParams.newBuilder();  if (qpBuilder == null) return;
            qpBuilder.setProductType(BillingClient.ProductType.SUBS);
            QueryPurchasesParams qpParams = qpBuilder.build();
            PurchasesResponseListener purchasesResponseListener = new MyPurchasesResponseListener();
            _billingClient.queryPurchasesAsync(qpParams, purchasesResponseListener);
        } catch (Throwable th) {
        }
    }

    /**
     * Stores the pro product's details and formatted price. FEATURE_NOT_SUPPORTED shows a toast
     * one second later; any other non-OK code returns silently and leaves _canOfferInApp false.
     */
    public class MySkuDetailsResponseListener implements ProductDetailsResponseListener {
        public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> skuDetailsList) {
            try {
                if (billingResult == null) return;
                int rc = billingResult.getResponseCode();
                if ( rc != BillingClient.BillingResponseCode.OK) {
                    if (rc == BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED ) { // old devices
                        // The toast is posted through a Handler on the main looper, so it is shown
                        // on the main thread.
                        Handler handler = new Handler(Looper.getMainLooper());
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                msg("This app will be free for you because you have an old device :)");
                            }
                        }, 1000);
                    }
                    return;
                }
                if (skuDetailsList == null) return;
                int count = skuDetailsList.size();
                for (int i = 0; i < count; i++) {
                    ProductDetails sku = skuDetailsList.get(i);
                    if (sku != null) {
                        String id = sku.getProductId();
                        if (id != null) {
                            // Unlike the purchase listeners, this comparison is case-sensitive.
                            if (id.equals(SKU_PRO)) {
                                _proSKU = sku;
                                ProductDetails.OneTimePurchaseOfferDetails oneTime = _proSKU.getOneTimePurchaseOfferDetails();
                                if (oneTime != null) {
                                    String price = oneTime.getFormattedPrice();
                                    _productInfo._proPrice = price;
                                    // Only products with one-time offer details get a price; a
                                    // product without one is cached in _proSKU but cannot be
                                    // offered.
                                    if (_productInfo._proPrice != null) _productInfo._canOfferInApp = true;
                                }
                            }
                        }
                    }
                }
            } catch (Throwable tr) {
            }
        }
    }

    /**
     * Builds a details query for the single INAPP product SKU_PRO; the answer arrives in
     * MySkuDetailsResponseListener.
     */
    protected void billingGetPriceInApps() {
        try {
            if (_billingClient == null)  return;
            if (_productInfo._isPro) return;
            QueryProductDetailsParams.Builder qpd = QueryProductDetailsParams.newBuilder(); if (qpd == null) return;
            QueryProductDetailsParams.Product.Builder bProductBuilder = QueryProductDetailsParams.Product.newBuilder();
            bProductBuilder.setProductId(SKU_PRO);
            bProductBuilder.setProductType(BillingClient.ProductType.INAPP);
            QueryProductDetailsParams.Product bProduct = bProductBuilder.build();
            List<QueryProductDetailsParams.Product> bproductList = new ArrayList<>();
            bproductList.add(bProduct);
            qpd.setProductList(bproductList);

            QueryProductDetailsParams dp = qpd.build();
            ProductDetailsResponseListener skuDetailsResponseListener = new MySkuDetailsResponseListener();
            _billingClient.queryProductDetailsAsync(dp, skuDetailsResponseListener);
        } catch (Throwable th) {
        }
    }

    /**
     * The acknowledge result is ignored, so a failed acknowledge is not retried here. It is only
     * attempted again when a later purchase query sees the purchase as PURCHASED and not yet
     * acknowledged.
     */
    public class MyAknowedgePL implements AcknowledgePurchaseResponseListener {
        public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
        }
    }

    /**
     * Returns without a request when the purchase is null or already acknowledged, or when there
     * is no client, so repeated owned-purchase checks do not acknowledge the same purchase twice.
     */
    private void acknowledge(Purchase purchase) {
        try {
            if ((purchase== null) || purchase.isAcknowledged() || (_billingClient == null)) return;
            AcknowledgePurchaseParams.Builder btnBuilder = AcknowledgePurchaseParams.newBuilder(); if (btnBuilder == null) return;
            btnBuilder.setPurchaseToken(purchase.getPurchaseToken());
            AcknowledgePurchaseParams ae = btnBuilder.build();
            _billingClient.acknowledgePurchase(ae, new MyAknowedgePL());
        } catch (Throwable th) {
        }
    }

    /**
     * Requests the price only when no product details have been cached yet.
     */
    public void getPrices() {
        if (_proSKU == null) {
            billingGetPriceInApps();
        }
    }

    /**
     * Posts the purchase launch to the UI thread, because launchBillingFlow needs this activity
     * and may be triggered from elsewhere.
     */
    public void startPurchasePRO() {
        try {
            runOnUiThread(new Runnable() { @Override public void run() { startPurchasePrvPRO(); }});
        } catch (Throwable th) {
        }
    }

    /**
     * Returns silently if billing was never set up or the details query has not yet filled
     * _proSKU. The purchase outcome itself arrives later in MyPurchasesUpdatedListener, not
     * through the value returned here.
     */
    protected void startPurchasePrvPRO() {
        try {
            if (_billingClient == null) return;
            if (_proSKU == null) return;
            BillingFlowParams.ProductDetailsParams.Builder pBuilder = BillingFlowParams.ProductDetailsParams.newBuilder(); if (pBuilder == null) {msg("Error while getting product details"); return;}
            pBuilder.setProductDetails(_proSKU);
            ProductDetails.OneTimePurchaseOfferDetails oDetails = _proSKU.getOneTimePurchaseOfferDetails();
            if (oDetails == null) {
                msg("Can not get offer details");
                return;
            }
            BillingFlowParams.ProductDetailsParams productDetailsParams = pBuilder.build();
            List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = new ArrayList<>();
            productDetailsParamsList.add(productDetailsParams);
            BillingFlowParams.Builder bfBuilder = BillingFlowParams.newBuilder(); if (bfBuilder == null) {msg("Error while building params"); return;}
            bfBuilder.setProductDetailsParamsList(productDetailsParamsList);

            BillingFlowParams billingFlowParams = bfBuilder.build();
            BillingResult result = _billingClient.launchBillingFlow(this, billingFlowParams);
            int rc = result.getResponseCode();

            // Only the immediate launch result is checked here; a non-OK code is shown as a toast
            // using the result's string form.
            if (rc != BillingClient.BillingResponseCode.OK) msg(result.toString());
        } catch (Throwable th) {
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // loadPrefs runs before initBilling so that a cached pro flag skips the billing
        // connection, and setContentView must come before tunner() and mainView() can find their
        // views.
        super.onCreate(savedInstanceState);
        loadPrefs();
        setContentView(R.layout.main_tunner);
        initBilling();
        screenON();
        // Installs this activity as the insets listener on the main layout, so onApplyWindowInsets
        // pads it to clear the system bars.
        try { ViewCompat.setOnApplyWindowInsetsListener(mainView(), this); } catch (Throwable tr) {}
        showSystemUI();
        // The tuner is initialised before the permission request, because that request calls
        // tunner().start immediately when permission is already granted.
        tunner().init(this);
        requestRecordAudioPermission();
    }

    @Override
    public void onClick(View view) {}

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request code 1 matches the code used in requestRecordAudioPermission. An empty result
        // array, as from a cancelled request, shows the same warning as a denial.
        if (requestCode == 1) {
            if (grantResults.length > 0) {
                if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    msg("This app needs permission to use audio! Please check settings");
                } else {
                    tunner().start(this);
                    // Only once recording has started does leaving the screen finish the activity.
                    _mayStop = true;
                }
            } else {
                msg("This app needs permission to use audio! Please check settings");
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Shows a long toast; any failure to show it is swallowed.
     */
    public void msg(String m) {
        try {
            Toast toast = Toast.makeText(this, m, Toast.LENGTH_LONG);
            toast.show();
        } catch (Throwable tr) {

        }
    }

    /**
     * When permission is already held the tuner starts right away; otherwise the start waits for
     * onRequestPermissionsResult.
     */
    public void requestRecordAudioPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, 1);
        } else {
            tunner().start(this);
            _mayStop = true;
        }
    }

    /**
     * Keeps the display on while this window is shown; onDestroy clears the flag through
     * screenOff.
     */
    private void screenON() {
        try {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } catch (Throwable tr) {}
    }

    private void screenOff() {
        try {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } catch (Throwable tr) {}
    }

    public void showSound()
    {
    }

    @Override
    protected void onStart() { super.onStart(); }

    /**
     * Preferences are saved before the possible finish(), and the banner is paused after
     * super.onPause. Once _mayStop is set, any pause ends the activity, except while the more-apps
     * link is open.
     */
    @Override
    protected void onPause() {
        try {
            savePrefs ();
            if (_mayStop)
            {
                finish();
            }
        } catch (Throwable tr) {  }
        super.onPause();
        try {
            AdView ad= _adView;
            if (null != ad)
                ad.pause();
        } catch (Throwable tr) {}
    }

    @Override
    protected void onResume() {
        try {
            // The banner is resumed only while its container is visible, matching hideAdPrv, which
            // pauses it when hiding.
            if (admobParentView().getVisibility() == View.VISIBLE) {
                AdView ad = _adView;
                if (null != ad)
                    ad.resume();
            }
            // Coming back from the more-apps link turns _mayStop on, so the next pause finishes
            // the activity again.
            if (_bialamusic) {
                if (!_mayStop) {
                    _mayStop = true;
                }
                _bialamusic = false;
            }
            // Rechecks ownership on every resume, so a purchase completed outside the app or a
            // pending one finished later can unlock pro.
            billingCheckOwnedPro();
        } catch (Throwable tr) {}
        super.onResume();
    }

    /**
     * Estimates the screen diagonal in inches from pixels divided by dpi. For example, 1600x2560
     * pixels at 320 dpi gives 5 and 8 inches and a diagonal of about 9.4, so it counts as a
     * tablet; 1080x1920 at 480 dpi gives 2.25 and 4.0, about 4.6, so it does not. Any failure
     * yields false.
     */
    public boolean isTablet() {
        boolean result = false;
        try {
            DisplayMetrics dm = getResources().getDisplayMetrics();
            float x = dm.widthPixels / dm.xdpi;
            float y = dm.heightPixels / dm.ydpi;
            double diag = Math.sqrt(Math.pow(x, 2) + Math.pow(y, 2));
            result =  (diag >= 6);
        } catch (Throwable tr) {}
        return result;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        try {
            super.onConfigurationChanged(newConfig);
            // Every configuration change rebuilds the banner, because the adaptive size depends on
            // the current width and orientation.
            if (null != newConfig)
                restartAd();
        } catch (Throwable tr) {}
    }

    @Override
    protected void onDestroy() {
        // The tuner is stopped before super.onDestroy, and the banner is destroyed afterwards.
        screenOff();
        tunner().stop();
        super.onDestroy();
        try {
            AdView ad = _adView;
            if (null != ad)
                ad.destroy();
        } catch (Throwable tr) {}
    }

    public TunnerView tunner() {
        return findViewById(R.id.tunner);
    }

    public RelativeLayout mainView() {
        return findViewById(R.id.mainview);
    }

    /**
     * Opens the developer link in whatever app handles ACTION_VIEW for it; errors such as having
     * no handler are swallowed.
     */
    private void gotoVelmeVel () {
        try {
            Uri uri = Uri.parse("http://developer.example/");
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (Throwable tr) { }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Returns true for every item, handled or not, so unknown ids are consumed without reaching
     * the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int itemId = item.getItemId();
        if (itemId == R.id.menu_about) {
            showAbout();
        } else if (itemId == R.id.menu_removeads) {
            removeAds();
        } else if (itemId == R.id.menu_moreapps) {
            gotoBialaMusic();
        }
        return true;
    }

    protected void showAbout() {
        try {
            // The dialog receives the pro flag as it stands at this moment.
            AboutDlg dlg = new AboutDlg(this, _productInfo._isPro);
            dlg .setTitle(R.string.abouttitle);
            dlg.show();
        } catch (Throwable e) {}
    }

    /**
     * Reads the cached pro flag from this activity's private preferences, defaulting to false when
     * it has never been saved.
     */
    private void loadPrefs() {
        try {
            SharedPreferences settings = getPreferences(Activity.MODE_PRIVATE);
            _productInfo._isPro =  settings.getBoolean(KEY_PRO, false);
        } catch (Throwable e) { }
    }

    /**
     * Uses commit, which writes synchronously, so the flag is on disk before onPause can go on to
     * finish the activity.
     */
    private void savePrefs() {
        try {
            SharedPreferences settings = getPreferences(Activity.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean(KEY_PRO, _productInfo._isPro);
            editor.commit();
        } catch (Throwable e) {  }
    }

    public LinearLayout admobParentView ()
    {
        return findViewById(R.id.banner_adview);
    }

    /**
     * Posts banner creation to the UI thread, since it is called from billing callbacks;
     * exceptions from both the post and the creation are swallowed.
     */
    protected void createAdd() {
        try {
            runOnUiThread(new Runnable() { @Override public void run() {
                try {
                    createAddPrv();
                } catch (Throwable tr2) { }
            }});
        } catch (Throwable tr) { }
    }

    /**
     * Fully removes the current banner and clears _adLoaded. createAddPrv still refuses to rebuild
     * it once _isPro is true, but a pending purchase does not set _isPro.
     */
    protected void stopAds() {
        try {
            AdView ad= _adView;
            if (null != ad)
            {
                ad.pause();
                ad.setVisibility(View.GONE);
                ad.destroy();
                _adView = null;
                _adLoaded = false;
            }
        } catch (Throwable tr) {  }
    }

    /**
     * Returns true when the configuration locale's country, upper-cased, equals one of the 31
     * codes in the list; for example "de" becomes "DE" and matches. A null locale or country, or
     * any exception, gives false.
     */
    public boolean isUserEU(Context context)
    {
        try {
            final String [] European_Union_plus_Norway_Liechtenstein_and_Iceland = {"AT", "BE", "BG", "HR", "CY", "CZ", "DK", "EE", "FI", "FR", "DE", "GR", "HU", "IE", "IT", "LV", "LT", "LU", "MT",
                    "NL", "PL", "PT", "RO", "SK", "SI", "ES", "SE", "IS", "LI", "NO", "UK"};

            Configuration config = context.getResources().getConfiguration();

            Locale locale = config.locale;  if (locale == null) return false;
            String country = locale.getCountry();  if (null == country) return false;
            String scountry = country.toUpperCase();

            for (int i = 0; i < European_Union_plus_Norway_Liechtenstein_and_Iceland.length; i++) {
                if (scountry.compareTo(European_Union_plus_Norway_Liechtenstein_and_Iceland[i]) == 0) return true;
            }
        } catch (Throwable tr) {}
        return false;
    }

    /**
     * Converts the screen width from pixels to dp for the adaptive banner; for example 1080 pixels
     * at density 2.75 gives 392.7, truncated to 392.
     */
    private AdSize getAdSize() {
        // Determine the screen width to use for the ad width.
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();

        float widthPixels = displayMetrics.widthPixels;
        float density = displayMetrics.density;

        int adWidth = (int) (widthPixels / density);

        // Get adaptive ad size and return for setting on the ad view.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    /**
     * Builds a banner only when none has been requested yet, a network is reported and the user is
     * not pro. The view is added to the container before loading, and the Mobile Ads SDK is
     * initialised each time a banner is built.
     */
    protected void createAddPrv() {
        try {
            if ((!_adLoaded) && hasConnection() && (!_productInfo._isPro)) {
                MobileAds.initialize(this, new OnInitializationCompleteListener() { @Override public void onInitializationComplete(InitializationStatus status) {  }});

                _adView = new AdView(this);
                _adView .setAdUnitId(AD_UNIT_STANDARD_BANNER);

                _adView .setAdSize(getAdSize());
                _adView .setAdListener(new MyAdListener());

                admobParentView().addView(_adView);

                AdRequest adRequest = new AdRequest.Builder().build();
                _adView.loadAd(adRequest);
                _adLoaded = true;
            }
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }

    /**
     * Reports true whenever the system returns any active network info, false when there is none
     * or on error.
     */
    protected boolean hasConnection() {
        boolean haveConnection = false;
        try {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = cm.getActiveNetworkInfo();
            if (netInfo != null) haveConnection = true;
        } catch (Throwable tr) {}
        return haveConnection;
    }

    /**
     * Runs on the main thread from onConfigurationChanged, so each runOnUiThread step executes
     * immediately and in order: hide, destroy and detach, rebuild, then show again only if the
     * container was visible before.
     */
    protected void restartAd() {
        try {
            boolean wasVisible = (admobParentView().getVisibility() == View.VISIBLE) ;
            hideAd();
            AdView ad = _adView;
            if (null != ad) {
                ad.destroy();
                admobParentView().removeAllViews();
            }
            // Clearing the flag is what lets createAddPrv build the replacement banner with the
            // new size.
            _adLoaded = false;
            createAdd();
            if (wasVisible) showAd();
        } catch (Throwable tr) {}
    }

    public void showAd()
    {
        try {
            runOnUiThread(new Runnable() { @Override public void run() { showAdPrv(); }});
        } catch (Throwable th) {
        }
    }

    /**
     * Hiding goes through the UI thread because it changes view visibility.
     */
    public void hideAd()
    {
        try {
            runOnUiThread(new Runnable() { @Override public void run() { hideAdPrv(); }});
        } catch (Throwable th) {
        }
    }

    /**
     * The banner is paused before its container is hidden, so a hidden ad is not left running.
     */
    protected void hideAdPrv() {
        try {
            AdView ad= _adView;
            if (null != ad) ad.pause();
            admobParentView().setVisibility(View.GONE);
        } catch (Throwable th) { th.printStackTrace();
        }
    }

    /**
     * Shows nothing when DeviceManager.Marshall is set, when the user is pro or when no banner
     * exists; otherwise it makes the container visible and resumes the banner.
     */
    protected void showAdPrv() {
        try {
            if (DeviceManager.Marshall) return;
            if (_productInfo._isPro) return;
            if (null == _adView) return;
            admobParentView().setVisibility(View.VISIBLE);
            _adView.resume();
        } catch (Throwable th) { th.printStackTrace();
        }
    }

    /**
     * Opens the upgrade dialog; the purchase itself is expected to start through startPurchasePRO.
     */
    protected void removeAds() {
        try {
            GoProDialog dlg = new GoProDialog(this);
            dlg.setTitle(R.string.removeads);
            dlg.show();
        } catch (Throwable e) {}
    }

    /**
     * _mayStop is cleared only after startActivity succeeds, so the onPause caused by leaving to
     * the link does not finish this activity; onResume restores it when the user comes back.
     */
    public void gotoBialaMusic () {
        try {
            Uri uri = Uri.parse("http://moreapps.example/");
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
            _mayStop = false;
            _bialamusic = true;
        } catch (Throwable tr) { }
    }


    /**
     * UI-thread wrapper for hideSystemUI, for callers that may be on another thread.
     */
    protected void hideSystemUIonUI() {
        try {
            runOnUiThread(new Runnable() { @Override public void run() {
                hideSystemUI();
            }});
        } catch (Throwable th) {
        }
    }

    /**
     * Lets content draw behind the system bars and hides only the status bar; a swipe shows it
     * briefly. requestApplyInsets then re-runs onApplyWindowInsets so the padding follows.
     */
    private void hideSystemUI() {
        try {
            Window window = getWindow();

            WindowCompat.setDecorFitsSystemWindows(window, false);

            final WindowInsetsControllerCompat windowInsetsController =
                    WindowCompat.getInsetsController(window, window.getDecorView());
            if (windowInsetsController != null) {

                windowInsetsController.hide(WindowInsetsCompat.Type.statusBars());
                windowInsetsController.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            }
            ViewCompat.requestApplyInsets(mainView());
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }

    /**
     * Shows all system bars and switches back to fitting content inside them, with bars shown on
     * touch; then requests insets again so the padding is recalculated.
     */
    private void showSystemUI () {
        try {
            Window window = getWindow();

            WindowCompat.setDecorFitsSystemWindows(window, false);
            final WindowInsetsControllerCompat windowInsetsController =
                    WindowCompat.getInsetsController(window, window.getDecorView());
            if (windowInsetsController != null) {

                windowInsetsController.show(WindowInsetsCompat.Type.systemBars());

                WindowCompat.setDecorFitsSystemWindows(window, true);
                windowInsetsController.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_BARS_BY_TOUCH);
            }
            ViewCompat.requestApplyInsets(mainView());
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }

    @NonNull
    @Override
    public WindowInsetsCompat onApplyWindowInsets(@NonNull View view, @NonNull WindowInsetsCompat windowInsets) {
        // Pads the given view by the current system-bar insets, which are zero on any side where
        // no bar takes space.
        try {
            boolean topVisible = windowInsets.isVisible(WindowInsetsCompat.Type.statusBars());
            Insets systemBars = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
            view.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            System.gc();
        } catch (Throwable tr) {}
        // Returning CONSUMED stops the insets from reaching child views, so only this padding
        // accounts for the bars.
        return WindowInsetsCompat.CONSUMED;
    }
}
