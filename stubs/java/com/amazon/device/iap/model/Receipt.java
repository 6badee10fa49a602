// Stand-in for the Amazon Appstore In-App Purchasing SDK (com.amazon.device.iap): the record of one
// purchase.
package com.amazon.device.iap.model;

import java.util.Date;

/**
 * Carries no product type or cancel date, which real SDK receipts have.
 */
public final class Receipt {
    private final String receiptId;
    private final String sku;
    private final Date purchaseDate;
    private final boolean canceled;

    public Receipt(String receiptId, String sku, Date purchaseDate, boolean canceled) {
        this.receiptId = receiptId;
        this.sku = sku;
        this.purchaseDate = purchaseDate;
        this.canceled = canceled;
    }

    public String getReceiptId() {
        return receiptId;
    }

    public String getSku() {
        return sku;
    }

    public Date getPurchaseDate() {
        return purchaseDate;
    }

    public boolean isCanceled() {
        return canceled;
    }
}
