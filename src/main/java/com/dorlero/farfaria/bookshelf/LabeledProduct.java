/*
 * Pairs a display label with the product found for its SKU, and offers static lists of SKUs built
 * from the Product2 constants.
 */
package com.dorlero.farfaria.bookshelf;

import java.util.ArrayList;

public class LabeledProduct extends Product2 {


    private final String label;

    public LabeledProduct(String label, String sku) {
        super(sku);
        this.label = label;
    }

    /**
     * Puts subscriptions first, then lifetime and temporary, giving four SKUs in this order:
     * monthly, yearly, lifetime, temporary pass.
     */
    public static ArrayList<String> getAllSkus() {
        ArrayList<String> skus = new ArrayList<>();
        skus.addAll(getSubscriptionSkus());
        skus.addAll(getLifetimeAndTemporarySkus());
        return skus;
    }

    public static ArrayList<String> getLifetimeAndTemporarySkus() {
        ArrayList<String> lifetimeSkus = new ArrayList<>();
        lifetimeSkus.add(LIFETIME.getSku());
        // Creates a new temporary product only to read its SKU.
        lifetimeSkus.add(createTemporarySubscription().getSku());
        return lifetimeSkus;
    }

    public static ArrayList<String> getSubscriptionSkus() {
        ArrayList<String> subscriptionSkus = new ArrayList<>();
        subscriptionSkus.add(MONTHLY.getSku());
        subscriptionSkus.add(YEARLY.getSku());
        return subscriptionSkus;
    }

    public String getLabel() {
        return label;
    }
}
