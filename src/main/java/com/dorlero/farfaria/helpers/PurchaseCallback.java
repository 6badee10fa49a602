/*
 * Single-method callback that IapManager calls after a successful, non-cancelled purchase has been
 * recorded and before fulfillment is reported.
 */
package com.dorlero.farfaria.helpers;

public interface PurchaseCallback {
    void onPurchased();
}
