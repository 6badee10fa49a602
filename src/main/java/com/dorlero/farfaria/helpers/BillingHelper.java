/*
 * Connects to the Google Play in-app billing service and uses it to load purchasable products,
 * read owned purchases and run new purchases. When the service connects, refresh runs on a
 * background task. The task queries subscription details and purchases, waits on Product2's latch,
 * and then queries one-time items. Back on the main thread, it fills the Session returned by
 * getState, consumes temporary passes and reports the first other active purchase. purchase
 * launches the store's buy screen; onPurchaseResult then reads the returned Intent, checks the
 * payload and either consumes a pass or records the purchase. Both report to the component's
 * purchase tracker and read the volatile mService set by the connection callbacks.
 */
package com.dorlero.farfaria.helpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;
import com.dorlero.farfaria.AppContext;
import com.dorlero.farfaria.FarFariaActivity;
import com.dorlero.farfaria.R;
import com.dorlero.farfaria.core.Analytics;
import com.dorlero.farfaria.bookshelf.DescribedProduct;
import com.dorlero.farfaria.bookshelf.LabeledProduct;
import com.dorlero.farfaria.bookshelf.Product2;
import com.dorlero.farfaria.bookshelf.Session;
import com.dorlero.farfaria.core.SubscriptionManager.SubscriptionType;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.json.JSONException;
import org.json.JSONObject;

public class BillingHelper implements ServiceConnection, PurchaseProvider  {

    /**
     * Created empty here and replaced in content only by refresh's onPostExecute, so getState
     * returns products that are null or stale until the first refresh finishes.
     */
    private Session subscriptionStore;

    /**
     * Null while unbound. It is volatile because refresh's background thread reads it while the
     * main thread sets and clears it in the connection callbacks. Most users copy it into a local
     * before the null check, so one read serves the whole call.
     */
    private volatile IInAppBillingService mService;

    /**
     * Only the most recent purchase call's listener is kept, and it is held weakly, so
     * onPurchaseResult skips it once it has been collected.
     */
    private WeakReference<PurchaseCallback> listenerRef;

    private AppContext appComponents;
    private FarFariaActivity activity;

    /**
     * Until onServiceConnected sets mService, purchase returns false and refresh's queries return
     * without loading anything.
     */
    public BillingHelper(FarFariaActivity activity) {
        subscriptionStore = new Session();
        this.activity = activity;
        this.appComponents = activity.getAppComponent();
    }
    
    // Billing Service

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // A null binder leaves any earlier service reference in place, and the refresh below still
        // runs either way.
        if (service != null) {
            this.mService = IInAppBillingService.Stub.asInterface(service);
        }

        // Only the GOOGLE and NONE store flags trigger a refresh; other stores keep the binding
        // without loading product or purchase data.
        if (BuildFlags.getStore() == BuildFlags.Store.GOOGLE || BuildFlags.getStore() == BuildFlags.Store.NONE) {
            // Refresh our subscription and temporary purchase information
            refresh();
        }

    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // After this, isServiceBound is false, and later loads and purchases stop at their null
        // checks.
        mService = null;
    }

    // Subscription Manager

    /**
     * Gets the purchasable product state
     */
    @Override
    public Session getState() {
        return subscriptionStore;
    }

    public boolean isServiceBound() { return mService != null; }

    /**
     * Load user-specific information.
     */
    @Override
    public void refresh() {

        Product2.createTemporarySubscription();

        // The service calls run off the main thread. Results collect in the task's own fields and
        // reach the shared Session and the purchase tracker only in onPostExecute, on the main
        // thread.
        new AsyncTask<Void, Void, Void>() {

            // Each slot stays null if its query fails or returns no SKU of that type; a later
            // entry of the same type overwrites an earlier one.
            private LabeledProduct monthlyProduct = null;
            private LabeledProduct yearlyProduct = null;
            private LabeledProduct lifetimeProduct = null;
            private LabeledProduct temporaryProduct = null;

            // Owned purchases from both item types in load order, subscriptions before one-time
            // items; onPostExecute's first-match scan depends on this order.
            private List<DescribedProduct> describedProducts = new ArrayList<>();

            // Asks for the details of every given SKU in one call at API version 3 and files each
            // returned entry by its subscription type. A RemoteException, a non-zero RESPONSE_CODE
            // or a missing DETAILS_LIST ends the load with the slots unchanged. A malformed JSON
            // entry is skipped and the rest are still read.
            private void loadSkuDetails(String itemType, ArrayList<String> skus) {
                IInAppBillingService service = mService;
                if (service == null) {
                    return;
                }

                Bundle productQuery = new Bundle();
                productQuery.putStringArrayList("ITEM_ID_LIST", skus);
                Bundle skuDetails;
                try {
                    skuDetails = service.getSkuDetails(3, activity.getPackageName(), itemType, productQuery);
                } catch (RemoteException e) {
                    e.printStackTrace();
                    return;
                }
                int result = skuDetails.getInt("RESPONSE_CODE");
                if (result != 0) {
                    Log.e("BSC", "Non-zero response code fetching " + itemType + ": " + result);
                    return;
                }
                ArrayList<String> skuResponses = skuDetails.getStringArrayList("DETAILS_LIST");
                if (skuResponses == null) {
                    Log.e("BSC", "DETAILS_LIST is null!");
                    return;
                }
                for (String skuInfo : skuResponses) {
                    try {
                        JSONObject jsonObj = new JSONObject(skuInfo);
                        String sku = jsonObj.getString("productId");
                        String price = jsonObj.getString("price");

                        // The type comes from the product the SKU maps to; an entry whose type
                        // matches none of the four checks below is dropped.
                        LabeledProduct product = new LabeledProduct(price, sku);

                        if (product.getProduct().getType() == SubscriptionType.GOOGLE_PLAY_LIFETIME_SUBSCRIPTION) {
                            Log.i("BSC", "Lifetime subscription purchase information updated");
                            lifetimeProduct = product;
                        }
                        if (product.getProduct().getType() == SubscriptionType.GOOGLE_PLAY_MONTHLY_SUBSCRIPTION) {
                            Log.i("BSC", "Monthly subscription purchase information updated");
                            monthlyProduct = product;
                        }
                        if (product.getProduct().getType() == SubscriptionType.GOOGLE_PLAY_YEARLY_SUBSCRIPTION) {
                            Log.i("BSC", "Yearly subscription purchase information updated");
                            yearlyProduct = product;
                        }
                        if (product.getProduct().getType() == SubscriptionType.TEMPORARY_SUBSCRIPTION) {
                            Log.i("BSC", "Temporary pass purchase information updated");
                            temporaryProduct = product;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            // Appends one DescribedProduct per owned purchase of the item type. The loop is sized
            // by the purchase data list and reads the SKU and signature lists at the same index.
            // If any of the three lists is missing, nothing is added.
            private void loadPurchases(String itemType) {
                IInAppBillingService service = mService;
                if (service == null) {
                    return;
                }

                Bundle ownedItems;
                try {
                    ownedItems = service.getPurchases(3, activity.getPackageName(), itemType, null);
                } catch (RemoteException e) {
                    e.printStackTrace();
                    return;
                }

                int response = ownedItems.getInt("RESPONSE_CODE");
                if (response != 0) {
                    Log.e("BSC", "getActiveProducts(" + itemType + ") Non-zero response code: " + response);
                    return;
                }

                ArrayList<String> ownedSkus = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                ArrayList<String> signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");

                if (ownedSkus == null || purchaseDataList == null  || signatureList == null) {
                    Log.e("BSC", "getActiveProducts() One of INAPP_PURCHASE_ITEM_LIST, INAPP_PURCHASE_DATA_LIST, INAPP_DATA_SIGNATURE_LIST is null");
                    return;
                }

                for (int i = 0; i < purchaseDataList.size(); ++i) {
                    String purchaseData = purchaseDataList.get(i);
                    String signature = signatureList.get(i);
                    String sku = ownedSkus.get(i);

                    describedProducts.add(new DescribedProduct(sku, purchaseData, signature));
                }
            }

            @Override
            protected Void doInBackground(Void... params) {

                // Subscriptions load first. The wait on Product2's latch comes before the lifetime
                // and temporary SKUs are queried, so those queries never start before the latch
                // has counted down.
                loadSkuDetails("subs", LabeledProduct.getSubscriptionSkus());

                loadPurchases("subs");

                try {
                    // An interrupt is swallowed, and the task goes straight on to the one-time
                    // item queries.
                    Product2.loadedLatch.await();
                } catch (InterruptedException e) {
                }

                loadSkuDetails("inapp", LabeledProduct.getLifetimeAndTemporarySkus());

                loadPurchases("inapp");

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // Set the products that are purchasable
                subscriptionStore.setPrevious(monthlyProduct);
                // The four Session slots take monthly, yearly, lifetime and temporary products in
                // that order, and any of them may be null.
                subscriptionStore.setNext(yearlyProduct);
                subscriptionStore.setPending(lifetimeProduct);
                subscriptionStore.setSelected(temporaryProduct);

                // Consume temporary passes and pick the first other active purchase
                DescribedProduct highestPurchase = null;
                // Scans purchases in load order. Temporary passes met before the first other paid
                // purchase are consumed, and the scan stops at that purchase. With [temporary,
                // monthly, temporary], the first pass is consumed, monthly is reported, and the
                // last pass is left unconsumed in this run. NO_SUBSCRIPTION entries are passed
                // over.
                for (DescribedProduct product : describedProducts) {
                    SubscriptionType type = product.getProduct().getType();
                    if (type == SubscriptionType.TEMPORARY_SUBSCRIPTION) {
                        try {
                            JSONObject object = new JSONObject(product.getDescription());
                            // A pass whose JSON lacks purchaseToken is not consumed; its stack
                            // trace is printed, and the scan continues.
                            String token = object.getString("purchaseToken");
                            consumePass(token, Product2.createTemporarySubscription());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    else if (type != SubscriptionType.NO_SUBSCRIPTION) {
                        highestPurchase = product;
                        break;
                    }
                }

                // Reported even when no paid purchase was found, in which case null is passed. The
                // false flag marks a refresh, unlike the true flag that onPurchaseResult passes
                // for a fresh purchase.
                appComponents.getPurchases().onPurchaseUpdated(highestPurchase, false);
                subscriptionStore.deactivate();
            }

        }.execute();
    }

    // Make Purchase

    @Override
    public boolean purchase(final LabeledProduct product, final PurchaseCallback listener) {
        // The listener is stored before the service check, so even a call that returns false
        // replaces the previous listener.
        listenerRef = new WeakReference<>(listener);
        IInAppBillingService service = this.mService;
        if (service == null) {
            return false;
        }

        Bundle buyIntentBundle;
        try {
            // Recurring types are bought as subscriptions and all others as one-time items. The
            // device id is sent as the developer payload, which onPurchaseResult compares on the
            // way back.
            String listenerType = product.getProduct().getType().isRecurring() ? "subs" : "inapp";
            buyIntentBundle = service.getBuyIntent(3, activity.getPackageName(),
                    product.getProduct().getSku(), listenerType, appComponents.getApi().getDeviceId());
        } catch (RemoteException e) {
            e.printStackTrace();
            return false;
        }

        // Every failure path returns false without notifying the listener. True only means the buy
        // screen was launched; the outcome arrives later as an activity result under request code
        // 22405.
        int result = buyIntentBundle.getInt("RESPONSE_CODE");
        if (result != 0) {
            Log.e("BSC", "startSubscription() Non-zero response code from getBuyIntent: " + result);
            return false;
        }

        PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
        if (pendingIntent == null) {
            Log.e("BSC", "Buy intent was null.");
            return false;
        }

        try {
            activity.startIntentSenderForResult (
                    pendingIntent.getIntentSender(),
                    22405, new Intent(), 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * A non-OK activity result or a non-zero RESPONSE_CODE returns quietly, and a missing
     * RESPONSE_CODE counts as 0. A payload that differs from the device id, ignoring case, throws
     * a RuntimeException out of this method; only JSONException is caught below.
     */
    public void onPurchaseResult(int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK ) {
            return;
        }
        int response = data.getIntExtra("RESPONSE_CODE", 0);
        if (response != 0) {
            Log.e("BSC", "onSubscriptionResult() Non-zero response code: " + response);
            return;
        }

        String purchaseDataJsonString = data.getStringExtra("INAPP_PURCHASE_DATA");
        String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");

        try {
            JSONObject purchaseData = new JSONObject(purchaseDataJsonString);
            String sku = purchaseData.getString("productId");
            String devPayload = purchaseData.getString("developerPayload");
            String token = purchaseData.getString("purchaseToken");

            if (!devPayload.equalsIgnoreCase(appComponents.getApi().getDeviceId())) {
                throw new RuntimeException("Purchase information validation failed.");
            }

            DescribedProduct product = new DescribedProduct(sku, purchaseDataJsonString, signature);

            Log.i("BSC", "Purchase complete for sku: " + product.getProduct().getSku());

            Product2.TemporaryProduct tempProduct = Product2.createTemporarySubscription();

            // Handle temporary passes
            if (sku.equals(tempProduct.getSku())) {

                consumePass(token, tempProduct);
            }

            else {
                appComponents.getPurchases().onPurchaseUpdated(product, true);

                new AlertDialog.Builder(activity)
                        .setTitle(activity.getString(R.string.subscribed_title))
                        .setMessage(activity.getString(R.string.subscribed_message))
                        .setPositiveButton(activity.getString(R.string.subscribed_button), null)
                        .show();
            }

            // Both branches reach analytics tracking, then notify the stored listener if it is
            // still reachable.
            Analytics.instance.trackSubscribed(activity, product, purchaseData);

            WeakReference<PurchaseCallback> listenerRef = this.listenerRef;
            if (listenerRef != null) {
                PurchaseCallback listener = listenerRef.get();
                if (listener != null) {
                    listener.onPurchased();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Consumes the pass, then stores an expiry that many hours from now, the same number the
     * dialog shows. A RemoteException skips both the expiry and the dialog. It reads mService
     * without a null check, so it runs only while the service is bound.
     */
    private void consumePass(String token, Product2.TemporaryProduct tempProduct) {
        try {
            mService.consumePurchase(3, activity.getPackageName(),  token);
            DateTime expireOn = new DateTime().plusHours(tempProduct.getDurationDays());
            appComponents.getPurchases().setPassExpiry(expireOn);

            String message = "Your pass is good for the next " + tempProduct.getDurationDays() + " hours.\n\n";
            message += "Enjoy unlimited reading from our full library!";

            new AlertDialog.Builder(activity)
                    .setTitle("You've unlocked unlimited reading!")
                    .setMessage(message)
                    .setPositiveButton("Start Reading", null)
                    .show();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
}
