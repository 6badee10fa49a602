/*
 * Exposes only the first entry of promo_codes, and returns null when the array is missing or
 * empty.
 */
package com.dorlero.farfaria.model;

import com.dorlero.farfaria.catalog.model.Expiry;

public class Promotion {
    private Expiry[] promo_codes;

    public Expiry getPromoCode() {
        if (promo_codes != null && promo_codes.length > 0)
            return promo_codes[0];
        else
            return null;
    }
}
