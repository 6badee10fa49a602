// Stand-in for the Amazon Appstore In-App Purchasing SDK (com.amazon.device.iap): a product the
// store sells.
package com.amazon.device.iap.model;

/**
 * getProductType gives a String here; the real SDK returns a ProductType enum.
 */
public final class Product {
    private final String sku;
    private final String productType;
    private final String price;
    private final String title;
    private final String description;

    public Product(String sku, String productType, String price, String title, String description) {
        this.sku = sku;
        this.productType = productType;
        this.price = price;
        this.title = title;
        this.description = description;
    }

    public String getSku() {
        return sku;
    }

    public String getProductType() {
        return productType;
    }

    public String getPrice() {
        return price;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }
}
