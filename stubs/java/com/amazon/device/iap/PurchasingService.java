// Stand-in for the Amazon Appstore In-App Purchasing SDK (com.amazon.device.iap): the store as
// the app talks to it. Every request is answered on the main thread to the registered listener.
// The store lists only the products a test adds, and the buyer never pays: a purchase stays
// pending until a test's own call (completePurchase) pays it. Paid purchases then come back in
// purchase updates.
package com.amazon.device.iap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserData;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class PurchasingService {

    private static PurchasingListener listener;
    private static final Map<String, Product> catalogue = new HashMap<>();
    private static final List<Receipt> receipts = new ArrayList<>();
    /** How many receipts the last purchase updates have already given. */
    private static int receiptsReported = 0;
    private static final Set<String> fulfilled = new HashSet<>();
    private static String pendingSku;
    private static final UserData user = new UserData(UUID.randomUUID().toString(), "US");

    public static void registerListener(Context context, PurchasingListener purchasingListener) {
        listener = purchasingListener;
    }

    public static void getProductData(Set<String> skus) {
        final Map<String, Product> products = new HashMap<>();
        final Set<String> unavailable = new HashSet<>();
        for (String sku : skus) {
            if (catalogue.containsKey(sku)) {
                products.put(sku, catalogue.get(sku));
            } else {
                unavailable.add(sku);
            }
        }
        post(new Runnable() {
            @Override
            public void run() {
                listener.onProductDataResponse(new ProductDataResponse(
                        ProductDataResponse.RequestStatus.SUCCESSFUL, products, unavailable));
            }
        });
    }

    /**
     * @param reset true for every purchase, false for those since the last call.
     */
    public static void getPurchaseUpdates(boolean reset) {
        final List<Receipt> page = new ArrayList<>(receipts.subList(reset ? 0 : receiptsReported, receipts.size()));
        receiptsReported = receipts.size();
        post(new Runnable() {
            @Override
            public void run() {
                listener.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(
                        PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL, page, user, false));
            }
        });
    }

    /**
     * Starts buying sku; no answer comes until the buyer pays (completePurchase).
     */
    public static void purchase(String sku) {
        pendingSku = sku;
    }

    public static void notifyFulfillment(String receiptId, FulfillmentResult result) {
        if (result == FulfillmentResult.FULFILLED) {
            fulfilled.add(receiptId);
        }
    }

    // For tests: the store's catalogue and the buyer's payment.

    public static void addProduct(Product product) {
        catalogue.put(product.getSku(), product);
    }

    /**
     * The buyer pays for the pending purchase: it is answered SUCCESSFUL with a new receipt.
     */
    public static Receipt completePurchase() {
        final Receipt receipt = new Receipt(UUID.randomUUID().toString(), pendingSku, new Date(), false);
        receipts.add(receipt);
        pendingSku = null;
        post(new Runnable() {
            @Override
            public void run() {
                listener.onPurchaseResponse(new PurchaseResponse(
                        PurchaseResponse.RequestStatus.SUCCESSFUL, receipt, user));
            }
        });
        return receipt;
    }

    public static boolean isFulfilled(String receiptId) {
        return fulfilled.contains(receiptId);
    }

    public static void reset() {
        listener = null;
        catalogue.clear();
        receipts.clear();
        receiptsReported = 0;
        fulfilled.clear();
        pendingSku = null;
    }

    private static void post(Runnable answer) {
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(answer);
        }
    }
}
