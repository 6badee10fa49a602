package com.dorlero.farfaria.helpers;

import static com.dorlero.farfaria.TestSupport.*;
import static com.dorlero.farfaria.core.SubscriptionManager.SubscriptionType.GOOGLE_PLAY_MONTHLY_SUBSCRIPTION;
import static com.dorlero.farfaria.core.SubscriptionManager.SubscriptionType.NO_SUBSCRIPTION;
import static com.dorlero.farfaria.core.SubscriptionManager.SubscriptionType.TEMPORARY_SUBSCRIPTION;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.Receipt;
import com.android.vending.billing.InAppBillingService;
import com.dorlero.farfaria.HomeActivity;
import com.dorlero.farfaria.R;
import com.dorlero.farfaria.bookshelf.Product2;
import com.dorlero.farfaria.core.SubscriptionManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Instant;
import java.util.Map;

/**
 * The subscribe page (PromoFragment, opened by farfaria://openSub) buying through the store's
 * helper: BillingHelper for Google Play, IapManager for Amazon.
 */
@RunWith(RobolectricTestRunner.class)
public class PurchaseProviderTest {
    @Before
    public void freshApp() throws Exception {
        // The stub server comes first because opening the page authenticates against it.
        startServer();
        // Both store stubs keep static state, so products and purchases from an earlier test would
        // leak without these resets.
        InAppBillingService.reset();
        PurchasingService.reset();
        // BuildFlags is static, and the Amazon test changes it, so each test starts on the Google
        // flavour again.
        BuildFlags.store = BuildFlags.Store.GOOGLE;
        BuildFlags.isAmazon = false;
    }

    /**
     * Returns null until HomeActivity has inflated the web view, which is why openSubscribePage
     * checks for null before reading the loaded URL.
     */
    private static WebView web(Activity home) {
        return home.findViewById(R.id.web_view);
    }

    private static void bindGooglePlay() {
        // Registers the stub's binder as the answer to a bind intent for the com.android.vending
        // package, so the app's bindService reaches this stub. The Google tests call it after
        // adding products and before opening the page, because the page's prices come from this
        // service.
        InAppBillingService store = Robolectric.setupService(InAppBillingService.class);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(InAppBillingService.ACTION_BIND).setPackage("com.android.vending"),
                new ComponentName("com.android.vending", InAppBillingService.class.getName()), store.onBind(null));
    }

    private static HomeActivity openSubscribePage() throws InterruptedException {
        // setup() drives the activity to resumed, which starts the authentication screen for a
        // result.
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity home = controller.get();
        // The device signs up; the server grants no subscription, so this build goes offline.
        authenticate(shadowOf(home).getNextStartedActivityForResult().intent);
        // Delivers the deep link to the running activity as a new intent, the way a tapped link
        // would.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("farfaria://openSub")));
        // Both conditions are needed: the web view appears before its first URL is loaded.
        waitFor(() -> web(home) != null && shadowOf(web(home)).getLastLoadedUrl() != null);
        return home;
    }

    /** What the promo page does when a plan is tapped. */
    private static void choose(HomeActivity home, String type) {
        // The prefix marks a message from the page to the app, and the plan name follows it.
        // Idling the main looper lets the work the client posts run before the test asserts.
        shadowOf(web(home)).getWebViewClient().shouldOverrideUrlLoading(web(home), "subscription:##sendToApp##" + type);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int thanks(HomeActivity home) {
        return home.findViewById(R.id.thanks).getVisibility();
    }

    /**
     * Receipts wait for a signed-in session: the test's own call gives the device's user a
     * subscription on the server, then the offline dialog's Connect signs in again.
     */
    private static Map<String, String> signInAndAwaitReceipt(HomeActivity home) throws InterruptedException {
        // Counting first lets the method return the first receipt sent after this point, not one
        // from before.
        int sent = server.receipts().size();
        String device = home.getAppComponent().getApi().getDeviceId();
        // One day (86400 s) of subscription on the server for this device makes the next sign-in
        // succeed.
        server.setSubscriptionExpiration(device, Instant.now().plusSeconds(86400));
        home.relaunchAuthentication();
        waitFor(() -> server.receipts().size() > sent);
        return server.receipts().get(sent);
    }

    @Test
    public void googlePurchaseStaysUnpaidUntilPaidThenIsRecordedWithReceiptAndThanks() throws Exception {
        InAppBillingService.addProduct(Product2.MONTHLY.getSku(), "subs", "$4.99");
        InAppBillingService.addProduct(Product2.LIFETIME.getSku(), "inapp", "$74.99");
        bindGooglePlay();
        HomeActivity home = openSubscribePage();
        // Prices are URL-encoded ("$4.99" becomes "%244.99"), and year_price is "-" because no
        // yearly product was added.
        assertTrue(shadowOf(web(home)).getLastLoadedUrl(), shadowOf(web(home)).getLastLoadedUrl()
                .contains("?month_price=%244.99&year_price=-&lifetime_price=%2474.99&os=android&context=home&"));

        choose(home, "monthly");
        // The purchase is launched as an intent sender with request code 22405, and the result is
        // fed back below under the same code.
        assertEquals(22405, shadowOf(home).getLastIntentSenderRequest().requestCode);
        SubscriptionManager purchases = home.getAppComponent().getPurchases();
        assertEquals(NO_SUBSCRIPTION, purchases.getSubscriptionType());
        assertEquals(View.GONE, thanks(home));

        // The buyer pays: the store's buy screen returns its result.
        shadowOf(home).callOnActivityResult(22405, Activity.RESULT_OK, InAppBillingService.completePurchase());
        // The subscription type changes only after RESULT_OK comes back for that code, not when
        // the plan is chosen.
        assertEquals(GOOGLE_PLAY_MONTHLY_SUBSCRIPTION, purchases.getSubscriptionType());
        assertEquals(View.VISIBLE, thanks(home));
        Map<String, String> receipt = signInAndAwaitReceipt(home);
        // Receipt fields arrive as bracketed form keys, recorded flat by the stub server.
        assertEquals("android_receipts/verify.json", receipt.get("path"));
        assertEquals(Product2.MONTHLY.getSku(), receipt.get("[android_receipt][sku]"));
        assertEquals(home.getAppComponent().getApi().getDeviceId(), receipt.get("[android_receipt][device]"));
    }

    @Test
    public void dayPassSetsThePassExpiry24HoursAhead() throws Exception {
        // The day pass is sold as an "inapp" product and chosen on the page as "pass".
        InAppBillingService.addProduct(Product2.createTemporarySubscription().getSku(), "inapp", "$0.99");
        bindGooglePlay();
        HomeActivity home = openSubscribePage();
        choose(home, "pass");
        shadowOf(home).callOnActivityResult(22405, Activity.RESULT_OK, InAppBillingService.completePurchase());

        SubscriptionManager purchases = home.getAppComponent().getPurchases();
        assertEquals(TEMPORARY_SUBSCRIPTION, purchases.getSubscriptionType());
        // If the expiry is 86,400,000 ms ahead, this gives 1440 minutes. Integer division floors,
        // and the delta of 1 allows for time elapsed since the purchase.
        long minutes = (purchases.getPassExpiry().getMillis() - System.currentTimeMillis()) / 60000;
        assertEquals(24 * 60, minutes, 1);
        assertEquals(View.VISIBLE, thanks(home));
    }

    @Test
    public void amazonPurchaseStaysUnpaidUntilPaidThenIsRecordedWithReceiptAndThanks() throws Exception {
        // No bindGooglePlay here: on this flavour products come from PurchasingService.
        BuildFlags.store = BuildFlags.Store.AMAZON;
        BuildFlags.isAmazon = true;
        PurchasingService.addProduct(new Product(Product2.MONTHLY.getSku(), "SUBSCRIPTION", "$4.99", "Monthly", "A month"));
        HomeActivity home = openSubscribePage();
        // On this flavour only the monthly price is set, and os is "kindle".
        assertTrue(shadowOf(web(home)).getLastLoadedUrl()
                .contains("?month_price=%244.99&year_price=-&lifetime_price=-&os=kindle&"));

        choose(home, "monthly");
        SubscriptionManager purchases = home.getAppComponent().getPurchases();
        assertEquals(NO_SUBSCRIPTION, purchases.getSubscriptionType());
        assertEquals(View.GONE, thanks(home));

        // completePurchase returns the stub's receipt, and idling the looper delivers the purchase
        // callback to the app.
        Receipt paid = PurchasingService.completePurchase();
        shadowOf(Looper.getMainLooper()).idle();
        // On either store the monthly SKU maps to the same subscription type.
        assertEquals(GOOGLE_PLAY_MONTHLY_SUBSCRIPTION, purchases.getSubscriptionType());
        assertEquals(View.VISIBLE, thanks(home));
        // The app reports the receipt back to the store as fulfilled.
        assertTrue(PurchasingService.isFulfilled(paid.getReceiptId()));
        Map<String, String> receipt = signInAndAwaitReceipt(home);
        assertEquals("amazon_receipts/verify.json", receipt.get("path"));
        assertEquals(paid.getReceiptId(), receipt.get("[amazon_receipt][receipt_id]"));
        assertEquals(Product2.MONTHLY.getSku(), receipt.get("[amazon_receipt][sku]"));
    }
}
