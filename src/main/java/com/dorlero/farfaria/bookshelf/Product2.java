/*
 * Holds a table of known in-app products and the lookup that maps a SKU string to its ProductInfo.
 * Each Product2 instance wraps one ProductInfo, given directly or found through findBySku, which
 * falls back to NOT_A_PRODUCT. ProductInfo equality rests on the SKU alone. Static fields also
 * hold shared mutable state: a debug flag, an attempt counter and a one-shot latch.
 */
package com.dorlero.farfaria.bookshelf;

import com.dorlero.farfaria.core.SubscriptionManager.SubscriptionType;

import java.util.concurrent.CountDownLatch;

import static com.dorlero.farfaria.core.SubscriptionManager.SubscriptionType.GOOGLE_PLAY_LIFETIME_SUBSCRIPTION;
import static com.dorlero.farfaria.core.SubscriptionManager.SubscriptionType.GOOGLE_PLAY_MONTHLY_SUBSCRIPTION;
import static com.dorlero.farfaria.core.SubscriptionManager.SubscriptionType.GOOGLE_PLAY_YEARLY_SUBSCRIPTION;
import static com.dorlero.farfaria.core.SubscriptionManager.SubscriptionType.NO_SUBSCRIPTION;
import static com.dorlero.farfaria.core.SubscriptionManager.SubscriptionType.PROMO_SUBSCRIPTION;
import static com.dorlero.farfaria.core.SubscriptionManager.SubscriptionType.TEMPORARY_SUBSCRIPTION;

public class Product2 {

    /**
     * Immutable pair of SKU and subscription type; only code inside Product2 can create one, as
     * the constructor is private.
     */
    public static class ProductInfo {
        public String getSku() {
            return sku;
        }

        public SubscriptionType getType() {
            return type;
        }

        /**
         * Two infos are equal when they have the same runtime class and SKU; the type is ignored,
         * and a TemporaryProduct never equals a plain ProductInfo with the same SKU.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null) return false;
            if (getClass() != o.getClass()) return false;

            ProductInfo that = (ProductInfo) o;

            return sku.equals(that.sku);

        }

        @Override
        public int hashCode() {
            // Hashes the SKU only, matching equals.
            return sku.hashCode();
        }

        private final String sku;
        private final SubscriptionType type;

        private ProductInfo(String sku, float priceUsd, SubscriptionType type) {
            this.sku = sku;
            this.type = type;
        }

    }

    /**
     * Settings for the temporary pass; each call to createTemporarySubscription copies them into a
     * new TemporaryProduct.
     */
    private static String tempSku = "farfaria.product.2015.1.pass";
    private static Float tempPrice = 0.99f;
    private static Integer tempDurationDays = 24;

    public static class TemporaryProduct extends ProductInfo {
        public int getDurationDays() {
            return durationDays;
        }

        private final int durationDays;

        private TemporaryProduct(String sku, float priceUsd, SubscriptionType type, int durationDays) {
            super(sku, priceUsd, type);
            this.durationDays = durationDays;
        }
    }

    public static Boolean debugUnlocked = false;

    public static Integer purchaseAttempts = 0;
    /**
     * Starts at count 1, so one countDown releases every thread waiting on it.
     */
    public static CountDownLatch loadedLatch = new CountDownLatch(1);

    /**
     * Returns a new instance on each call; since equality is by SKU, these instances compare
     * equal.
     */
    public static TemporaryProduct createTemporarySubscription() {
        return new TemporaryProduct(tempSku, tempPrice, TEMPORARY_SUBSCRIPTION, tempDurationDays);
    }

    /**
     * findBySku returns this sentinel when nothing matches, so callers get a value instead of
     * null.
     */
    public static final ProductInfo NOT_A_PRODUCT = new ProductInfo("farfaria.notaproduct", 0.0f, NO_SUBSCRIPTION);
    // IAB Products
    public static ProductInfo MONTHLY = new ProductInfo("farfaria.subscription.2014.6.monthly", 4.99f, GOOGLE_PLAY_MONTHLY_SUBSCRIPTION);
    public static ProductInfo YEARLY = new ProductInfo("farfaria.subscription.2017.1.yearly", 49.99f, GOOGLE_PLAY_YEARLY_SUBSCRIPTION);
    public static ProductInfo LIFETIME = new ProductInfo("farfaria.product.2014.1.lifetime", 74.99f, GOOGLE_PLAY_LIFETIME_SUBSCRIPTION);

    /**
     * Holds the MONTHLY reference taken at class initialization, so reassigning MONTHLY later does
     * not change what findBySku matches; the yearly and lifetime tables work the same way.
     */
    private static final ProductInfo[] MONTHLY_PRODUCTS = {
            MONTHLY,
            new ProductInfo("farfaria.subscription.2014.1.monthly", 3.99f, GOOGLE_PLAY_MONTHLY_SUBSCRIPTION),
            new ProductInfo("farfaria.subscription.2014.2.monthly", 5.99f, GOOGLE_PLAY_MONTHLY_SUBSCRIPTION),
            new ProductInfo("farfaria.subscription.2014.3.monthly", 7.99f, GOOGLE_PLAY_MONTHLY_SUBSCRIPTION),
            new ProductInfo("farfaria.subscription.2014.4.monthly", 9.99f, GOOGLE_PLAY_MONTHLY_SUBSCRIPTION),
            new ProductInfo("farfaria.subscription.2014.5.monthly", 0.99f, GOOGLE_PLAY_MONTHLY_SUBSCRIPTION)};

    private static final ProductInfo[] YEARLY_PRODUCTS = {
            YEARLY,
            new ProductInfo("farfaria.subscription.2014.2.yearly", 9.99f, GOOGLE_PLAY_YEARLY_SUBSCRIPTION),
            new ProductInfo("farfaria.subscription.2014.3.yearly", 49.99f, GOOGLE_PLAY_YEARLY_SUBSCRIPTION),};

    private static final ProductInfo[] LIFETIME_PRODUCTS = {
            LIFETIME
    };
    private final ProductInfo product;

    static {
        // This promo ProductInfo is in no lookup table, so findBySku never returns it.
        new Product2(new ProductInfo("farfaria.subscription.promocode", 0.0f, PROMO_SUBSCRIPTION));
    }

    public Product2(ProductInfo product) {
        this.product = product;
    }
    public ProductInfo getProduct() {
        return product;
    }

    /**
     * Scans the monthly, yearly and lifetime tables in order, then the temporary pass, and returns
     * the first SKU match; sku must not be null, since each check calls sku.equals. For example,
     * the lifetime SKU is found in the third loop, and an unknown string falls through to
     * NOT_A_PRODUCT.
     */
    public static ProductInfo findBySku(String sku) {
        for (ProductInfo product : MONTHLY_PRODUCTS) {
            if (sku.equals(product.getSku())) {
                return product;
            }
        }

        for (ProductInfo product : YEARLY_PRODUCTS) {
            if (sku.equals(product.getSku())) {
                return product;
            }
        }

        for (ProductInfo product : LIFETIME_PRODUCTS) {
            if (sku.equals(product.getSku())) {
                return product;
            }
        }

        TemporaryProduct temp = createTemporarySubscription();
        if (sku.equals(temp.getSku())) {
            return temp;
        }

        return NOT_A_PRODUCT;
    }

    /**
     * Resolves the SKU through findBySku, so an unknown SKU yields a product that wraps
     * NOT_A_PRODUCT instead of failing.
     */
    public Product2(String sku) {
        product = findBySku(sku);
    }
}
