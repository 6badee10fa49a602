/*
 * Product2 built from a SKU alone, resolved through findBySku.
 */
package com.dorlero.farfaria.bookshelf;

public class StandardProduct extends Product2 {
    public StandardProduct(String sku) {
        super(sku);
    }
}
