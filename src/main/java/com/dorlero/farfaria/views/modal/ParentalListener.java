/*
 * Callback through which a parental check page reports its status.
 */
package com.dorlero.farfaria.views.modal;

public interface ParentalListener {
  public void onParentalStatus(ParentalContentView source, ParentalContentView.ParentalStatus status);
}
