// Stand-in for the Google Play store's in-app billing service, which an app binds to with the
// action com.android.vending.billing.InAppBillingService.BIND. It sells only the products a test
// adds (addProduct), and the buyer never pays: a buy intent leads nowhere until a test's own call
// (completePurchase) pays the pending purchase. Paid purchases are then owned until consumed.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class InAppBillingService extends Service {

    public static final String ACTION_BIND = "com.android.vending.billing.InAppBillingService.BIND";
    public static final String ACTION_BUY = "com.android.vending.billing.PURCHASE";

    private static final int RESULT_OK = 0;
    private static final int RESULT_ITEM_UNAVAILABLE = 4;
    private static final int RESULT_ITEM_NOT_OWNED = 8;

    /** sku to {type, price} */
    private static final Map<String, String[]> catalogue = new HashMap<>();
    /** Owned purchases: each is {sku, type, purchase JSON, signature, token}. */
    private static final ArrayList<String[]> owned = new ArrayList<>();
    /** The purchase waiting for payment: {packageName, sku, type, developerPayload}. */
    private static String[] pending;

    private final IInAppBillingService.Stub binder = new IInAppBillingService.Stub() {
        @Override
        public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
            ArrayList<String> details = new ArrayList<>();
            for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
                String[] product = catalogue.get(sku);
                if (product != null && product[0].equals(type)) {
                    details.add(json("productId", sku, "type", type, "price", product[1]));
                }
            }
            Bundle result = response(RESULT_OK);
            result.putStringArrayList("DETAILS_LIST", details);
            return result;
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
            String[] product = catalogue.get(sku);
            if (product == null || !product[0].equals(type)) {
                return response(RESULT_ITEM_UNAVAILABLE);
            }
            pending = new String[] { packageName, sku, type, developerPayload };
            Intent buy = new Intent(ACTION_BUY).putExtra("sku", sku).putExtra("type", type);
            Bundle result = response(RESULT_OK);
            result.putParcelable("BUY_INTENT", PendingIntent.getActivity(InAppBillingService.this, 0, buy,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
            return result;
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            ArrayList<String> skus = new ArrayList<>();
            ArrayList<String> data = new ArrayList<>();
            ArrayList<String> signatures = new ArrayList<>();
            for (String[] purchase : owned) {
                if (purchase[1].equals(type)) {
                    skus.add(purchase[0]);
                    data.add(purchase[2]);
                    signatures.add(purchase[3]);
                }
            }
            Bundle result = response(RESULT_OK);
            result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
            result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
            result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
            return result;
        }

        @Override
        public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
            for (String[] purchase : owned) {
                if (purchase[4].equals(purchaseToken)) {
                    owned.remove(purchase);
                    return RESULT_OK;
                }
            }
            return RESULT_ITEM_NOT_OWNED;
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    // For tests: the store's catalogue and the buyer's payment.

    /**
     * @param type "subs" or "inapp"
     */
    public static void addProduct(String sku, String type, String price) {
        catalogue.put(sku, new String[] { type, price });
    }

    /**
     * The buyer pays for the pending purchase, which becomes owned.
     * @return the result data the buy screen hands back to the app with RESULT_OK.
     */
    public static Intent completePurchase() {
        String token = UUID.randomUUID().toString();
        String data = json("packageName", pending[0], "productId", pending[1], "purchaseTime",
                Long.toString(System.currentTimeMillis()), "purchaseState", "0",
                "developerPayload", pending[3], "purchaseToken", token);
        // Unsigned: nothing here verifies a signature.
        String signature = "";
        owned.add(new String[] { pending[1], pending[2], data, signature, token });
        pending = null;
        return new Intent().putExtra("RESPONSE_CODE", RESULT_OK)
                .putExtra("INAPP_PURCHASE_DATA", data)
                .putExtra("INAPP_DATA_SIGNATURE", signature);
    }

    public static void reset() {
        catalogue.clear();
        owned.clear();
        pending = null;
    }

    private static Bundle response(int code) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", code);
        return bundle;
    }

    private static String json(String... pairs) {
        JSONObject object = new JSONObject();
        try {
            for (int i = 0; i < pairs.length; i += 2) {
                object.put(pairs[i], pairs[i + 1]);
            }
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        return object.toString();
    }
}
