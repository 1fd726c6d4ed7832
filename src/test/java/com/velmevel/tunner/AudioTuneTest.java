/*
 * Robolectric tests of the main activity: its layout, insets, menu, helper methods and the dialogs
 * and pages its menu opens. Each test builds a fresh activity through setup, which takes it
 * through create, start and resume before any check. waitFor, which the other test classes import,
 * runs the main looper while the test waits, so the answers that the billing stub posts there get
 * handled. emptyStore runs before each test, so the store holds no purchase and no product and the
 * user stays unpaid unless a test adds one.
 */
package com.velmevel.tunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Looper;
import android.view.Menu;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ProductDetails;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Locale;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AudioTuneTest {

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The deadline is ten seconds from now; the assertion in the loop fails the test once it
        // passes, so a condition that never holds cannot hang the run.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Runs the tasks queued on the main looper, such as the billing stub's answers;
            // without this nothing posted there would run while the test thread waits.
            shadowOf(Looper.getMainLooper()).idle();
            // A short pause gives other threads, such as the recorder's, time between checks.
            Thread.sleep(5);
        }
    }

    @Before
    public void emptyStore() {
        // The held lists are static, so without clearing them one test's purchases and products
        // would carry into the next.
        BillingClient.HELD_PURCHASES.clear();
        BillingClient.HELD_PRODUCTS.clear();
    }

    @Test
    public void startShowsTheTunerTheBannerContainerAndTheMenu() {
        AudioTune activity = Robolectric.buildActivity(AudioTune.class).setup().get();

        assertTrue(activity.findViewById(R.id.mainview) == activity.tunner().getParent());
        assertNotNull(activity.admobParentView());
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertTrue(activity.getSupportActionBar().isShowing());
        // Fake system bars, 24 px on top and 48 px at the bottom, which the activity is expected
        // to turn into padding of the main view.
        WindowInsetsCompat bars = new WindowInsetsCompat.Builder()
                .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(0, 24, 0, 48)).build();
        ViewCompat.dispatchApplyWindowInsets(activity.mainView(), bars);
        assertEquals(24, activity.mainView().getPaddingTop());
        assertEquals(48, activity.mainView().getPaddingBottom());
        Menu menu = ((Toolbar) activity.findViewById(androidx.appcompat.R.id.action_bar)).getMenu();
        assertEquals("About", menu.findItem(R.id.menu_about).getTitle().toString());
        assertEquals("Remove ads", menu.findItem(R.id.menu_removeads).getTitle().toString());
        assertEquals("More apps", menu.findItem(R.id.menu_moreapps).getTitle().toString());
    }

    @Test
    public void publicHelpers() {
        AudioTune activity = Robolectric.buildActivity(AudioTune.class).setup().get();
        Configuration german = new Configuration();
        german.setLocale(Locale.GERMANY);
        Configuration american = new Configuration();
        american.setLocale(Locale.US);

        assertTrue(activity.isUserEU(activity.createConfigurationContext(german)));
        assertFalse(activity.isUserEU(activity.createConfigurationContext(american)));
        assertFalse(activity.isTablet());
    }

    @Test
    public void aboutShowsTheAboutTextsAndThoseOfProOncePro() {
        AudioTune activity = Robolectric.buildActivity(AudioTune.class).setup().get();

        shadowOf(activity).clickMenuItem(R.id.menu_about);
        Dialog about = ShadowDialog.getLatestDialog();
        assertTrue(about instanceof AboutDlg);
        assertTrue(about.isShowing());
        assertTrue(text(about, R.id.info_text1).startsWith("Tuner listens"));
        assertTrue(text(about, R.id.info_text2).startsWith("Tune in a quiet place"));

        // Setting pro directly, with no billing involved, is enough for the next about dialog to
        // take the pro text.
        activity._productInfo._isPro = true;
        shadowOf(activity).clickMenuItem(R.id.menu_about);
        assertTrue(text(ShadowDialog.getLatestDialog(), R.id.info_text1).startsWith("Tuner Pro"));
    }

    @Test
    public void removeAdsOffersProAtItsPriceAndReportsTheUnpaidPurchase() throws InterruptedException {
        // The product is added before the activity starts, so the activity's first price query
        // finds it.
        BillingClient.HELD_PRODUCTS.add(new ProductDetails(AudioTune.SKU_PRO, "1,99 €"));
        AudioTune activity = Robolectric.buildActivity(AudioTune.class).setup().get();
        // The price is stored only after the posted answer is handled, which waitFor makes happen.
        waitFor(() -> activity._productInfo._proPrice != null);

        shadowOf(activity).clickMenuItem(R.id.menu_removeads);
        Dialog gopro = ShadowDialog.getLatestDialog();
        assertTrue(gopro instanceof GoProDialog);
        assertTrue(text(gopro, R.id.proinfo_text0).startsWith("Go pro"));
        assertTrue(text(gopro, R.id.proinfo_text1).startsWith("The pro version"));
        assertTrue(text(gopro, R.id.proinfo_text2).startsWith("Tap Buy"));
        assertEquals("1,99 €", text(gopro, R.id.pricetext));

        gopro.findViewById(R.id.buybtn).performClick();
        // Runs any work the click posted to the main looper before the toast is read.
        shadowOf(Looper.getMainLooper()).idle();
        // The billing stub always refuses to launch a purchase, so the buy button must end in a
        // toast that gives that response code.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(
                "Billing response " + BillingClient.BillingResponseCode.BILLING_UNAVAILABLE));
    }

    @Test
    public void moreAppsOpensTheMoreAppsPage() {
        AudioTune activity = Robolectric.buildActivity(AudioTune.class).setup().get();

        shadowOf(activity).clickMenuItem(R.id.menu_moreapps);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("http://moreapps.example/", intent.getDataString());
    }

    @Test
    public void popupLoadsTheNewAppsPage() {
        AudioTune activity = Robolectric.buildActivity(AudioTune.class).setup().get();
        PopupDlg popup = new PopupDlg(activity);
        popup.show();

        // The dialog is expected to load this page into its web view as soon as it is shown.
        assertEquals("https://popup.example/newapps/popup.html", shadowOf(popup.webView()).getLastLoadedUrl());
    }

    /**
     * The view must exist and be a TextView, or the cast or the call throws and fails the test.
     */
    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
