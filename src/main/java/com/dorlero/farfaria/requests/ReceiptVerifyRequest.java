/*
 * Sends a store purchase to the server for verification as a form POST. The receipt's concrete
 * type picks both the verify path and the parameter prefix: a DescribedProduct goes to
 * android_receipts/verify.json, and a PurchaseReceipt goes to the other verify path with its own
 * prefix. Device, user id and sku are sent for every receipt, and each of the two types adds its
 * own extra fields.
 */
package com.dorlero.farfaria.requests;

import com.android.volley.Response;
import com.dorlero.farfaria.bookshelf.DescribedProduct;
import com.dorlero.farfaria.bookshelf.PurchaseReceipt;
import com.dorlero.farfaria.bookshelf.StandardProduct;
import com.dorlero.farfaria.model.EmptyPayload;

import java.util.HashMap;
import java.util.Map;

public class ReceiptVerifyRequest extends GsonRequest<EmptyPayload> {
    private final String userId;
    private final StandardProduct receipt;
    private final String deviceId;
    private final String sku;

    private static String getVerifyPath(StandardProduct item) {
        if (item instanceof DescribedProduct) {
            return "android_receipts/verify.json";
        } else if (item instanceof PurchaseReceipt) {
            return "amazon_receipts/verify.json";
        }
        return null;
    }

    public ReceiptVerifyRequest(
            String userId,
            String authToken,
            String deviceId,
            StandardProduct receipt,
            Response.Listener<EmptyPayload> listener,
            Response.ErrorListener errorListener) {

        // The auth token travels in the query string, while the receipt fields go in the form body
        // that getParams builds.
        super(Method.POST, getBaseUri().buildUpon()
                .appendEncodedPath(getVerifyPath(receipt))
                .appendQueryParameter("auth_token", authToken)
                .toString(),
              EmptyPayload.class, null, listener, errorListener);

        this.userId = userId;
        this.deviceId = deviceId;
        // The sku is read from receipt.getProduct() once, at construction.
        this.sku = receipt.getProduct().getSku();
        this.receipt = receipt;
    }

    @Override
    protected Map<String, String> getParams() {
        // Volley form-encodes this map as the POST body.
        HashMap<String, String> params = new HashMap<String, String>();

        String prefix;
        if (receipt instanceof PurchaseReceipt) {
            prefix = "[amazon_receipt]";
        } else {
            prefix = "[android_receipt]";
        }

        params.put(prefix + "[device]", deviceId);
        params.put(prefix + "[user_id]", userId);
        params.put(prefix + "[sku]", sku);

        if (receipt instanceof DescribedProduct) {
            DescribedProduct product = (DescribedProduct) receipt;
            // The code fills [data] from getDescription and [signature] from getImageUrl.
            params.put(prefix + "[data]", product.getDescription());
            params.put(prefix + "[signature]", product.getImageUrl());
        }

        if (receipt instanceof PurchaseReceipt) {
            PurchaseReceipt order = (PurchaseReceipt) receipt;
            // [receipt_id] comes from getSku on the PurchaseReceipt itself, which is separate from
            // the product sku added above.
            params.put(prefix + "[receipt_id]", order.getSku());
            // The purchase date is sent in its toString form, and the user data as a JSON string.
            params.put(prefix + "[purchase_time]", order.getPurchaseDate().toString());
            params.put(prefix + "[user_data]", order.getUserData().toJSON().toString());
        }

        return params;
    }
}
