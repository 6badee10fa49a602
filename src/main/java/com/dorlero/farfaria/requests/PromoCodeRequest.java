/*
 * Redeems a promo code with a GET to admin/promo_codes/<code>/redeem.json and parses the reply as
 * a Promotion.
 */
package com.dorlero.farfaria.requests;

import com.android.volley.Response;
import com.dorlero.farfaria.model.Promotion;

public class PromoCodeRequest extends GsonRequest<Promotion> {

	public PromoCodeRequest(String promoCode, Response.Listener<Promotion> listener, Response.ErrorListener errorListener) {
		// appendPath escapes the code, so a code that contains a slash or spaces stays one path
		// segment.
		super(Method.GET, getBaseUri().buildUpon().
				appendEncodedPath("admin/promo_codes").appendPath(promoCode).appendPath("redeem.json").
				toString(), Promotion.class, null, listener, errorListener);
	}

}
