/*
 * Extends the SKU lookup of StandardProduct with a description and an image URL string, both fixed
 * at construction and returned unchanged.
 */
package com.dorlero.farfaria.bookshelf;

public class DescribedProduct extends StandardProduct {
    private final String description;
    private final String imageUrl;

    public DescribedProduct(String sku, String description, String imageUrl) {
        super(sku);
        this.description = description;
        this.imageUrl = imageUrl;
    }

    public String getDescription() {
        return description;
    }

    public String getImageUrl() {
        return imageUrl;
    }
}
