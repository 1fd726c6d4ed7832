/*
 * Robolectric tests of how the activity's pro state and ad banner follow the purchases that the
 * billing stub holds and the network state. storeOffersPro runs before each test, so the store
 * offers the pro product at a known price and holds no purchase; hold then puts one pro purchase
 * in a chosen state into the store. Tests start the activity and wait for the price through
 * waitFor, which runs the main looper where the stub posts its answers.
 */
package com.velmevel.tunner;

import static com.velmevel.tunner.AudioTuneTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.res.Configuration;
import android.net.ConnectivityManager;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.google.android.gms.ads.AdView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class BillingAdsTest {

    // The store answers the price query last, so once the price is known every purchase answer is in.
    @Before
    public void storeOffersPro() {
        BillingClient.HELD_PURCHASES.clear();
        BillingClient.HELD_PRODUCTS.clear();
        BillingClient.HELD_PRODUCTS.add(new ProductDetails(AudioTune.SKU_PRO, "1,99 €"));
    }

    /**
     * Returns once the price answer is handled, which, by the order stated above, means the
     * purchase answer was handled too.
     */
    private static AudioTune startUntilBillingAnswered() throws InterruptedException {
        AudioTune activity = Robolectric.buildActivity(AudioTune.class).setup().get();
        waitFor(() -> activity._productInfo._proPrice != null);
        return activity;
    }

    /**
     * Replaces whatever the store holds for in-app products with one pro purchase carrying the
     * token "token", in the given state.
     */
    private static void hold(int purchaseState) {
        BillingClient.HELD_PURCHASES.put(BillingClient.ProductType.INAPP,
                Collections.singletonList(new Purchase(AudioTune.SKU_PRO, purchaseState, "token")));
    }

    @Test
    public void unpaidWithANetworkShowsTheBanner() throws InterruptedException {
        AudioTune activity = startUntilBillingAnswered();

        assertFalse(activity._productInfo._isPro);
        // Unpaid, and with Robolectric's default connected network, the banner container holds
        // exactly one ad view.
        assertEquals(1, activity.admobParentView().getChildCount());
        assertTrue(activity.admobParentView().getChildAt(0) instanceof AdView);
    }

    @Test
    public void noNetworkNoBanner() throws InterruptedException {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network, so the activity is expected to leave the banner container empty.
        shadowOf(cm).setActiveNetworkInfo(null);
        AudioTune activity = startUntilBillingAnswered();

        assertEquals(0, activity.admobParentView().getChildCount());
    }

    @Test
    public void configurationChangeRebuildsTheBanner() throws InterruptedException {
        ActivityController<AudioTune> controller = Robolectric.buildActivity(AudioTune.class).setup();
        AudioTune activity = controller.get();
        waitFor(() -> activity._productInfo._proPrice != null);
        // The old ad view is kept to check that the change puts in a new one rather than reusing
        // it.
        Object before = activity.admobParentView().getChildAt(0);

        Configuration landscape = new Configuration(activity.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(landscape);

        // Robolectric recreates the activity on a configuration change unless the manifest says
        // the activity handles it, so the same instance here means the activity handles it itself.
        assertTrue(controller.get() == activity);
        assertEquals(1, activity.admobParentView().getChildCount());
        assertTrue(activity.admobParentView().getChildAt(0) instanceof AdView);
        assertNotSame(before, activity.admobParentView().getChildAt(0));
    }

    @Test
    public void proPurchaseIsSavedAcknowledgedAndStopsAds() throws InterruptedException {
        hold(Purchase.PurchaseState.PURCHASED);
        AudioTune activity = startUntilBillingAnswered();

        assertTrue(activity._productInfo._isPro);
        assertEquals(0, activity.admobParentView().getChildCount());
        // The stub marks a held purchase acknowledged only when the activity acknowledges it with
        // the matching token.
        assertTrue(BillingClient.HELD_PURCHASES.get(BillingClient.ProductType.INAPP).get(0).isAcknowledged());
        assertTrue(activity.getPreferences(Context.MODE_PRIVATE).getBoolean("PROKEY", false));

        BillingClient.HELD_PURCHASES.clear();
        // With the store emptied, a new activity is still expected to be pro, which can only come
        // from the saved PROKEY preference.
        AudioTune next = Robolectric.buildActivity(AudioTune.class).setup().get();
        assertTrue(next._productInfo._isPro);
    }

    @Test
    public void pendingPurchaseIsNotProUntilAResumeFindsItPurchased() throws InterruptedException {
        hold(Purchase.PurchaseState.PENDING);
        ActivityController<AudioTune> controller = Robolectric.buildActivity(AudioTune.class).setup();
        AudioTune activity = controller.get();
        waitFor(() -> activity._productInfo._proPrice != null);

        // A pending purchase makes the user neither pro nor saves the flag; it is only reported in
        // a toast.
        assertFalse(activity._productInfo._isPro);
        assertFalse(activity.getPreferences(Context.MODE_PRIVATE).getBoolean("PROKEY", false));
        assertEquals("Your purchase is now pending. Its state will be checked again on every app restart.",
                ShadowToast.getTextOfLatestToast());

        hold(Purchase.PurchaseState.PURCHASED);
        // Pausing and resuming is expected to query purchases again, and this time the store holds
        // the purchase as bought.
        controller.pause().resume();
        waitFor(() -> activity._productInfo._isPro);
    }
}
