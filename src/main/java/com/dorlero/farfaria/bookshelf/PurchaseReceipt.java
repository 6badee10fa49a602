/*
 * Records a purchase: the product comes from productSku through the Product2 lookup, while a
 * second sku string, the purchase date and the purchasing user's data are stored as given.
 */
package com.dorlero.farfaria.bookshelf;

import com.amazon.device.iap.model.UserData;

import org.joda.time.DateTime;

public class PurchaseReceipt extends StandardProduct {


    private final String sku;
    private final DateTime purchaseDate;
    private final UserData userData;

    public PurchaseReceipt(String productSku, String sku, DateTime purchaseDate, UserData userData) {
        super(productSku);
        this.sku = sku;
        this.purchaseDate = purchaseDate;
        this.userData = userData;
    }

    public DateTime getPurchaseDate() {
        return purchaseDate;
    }

    /**
     * Returns the stored sku, not the SKU of getProduct(); the two come from separate constructor
     * arguments and can differ.
     */
    public String getSku() {
        return sku;
    }

    public UserData getUserData() {
        return userData;
    }
}
