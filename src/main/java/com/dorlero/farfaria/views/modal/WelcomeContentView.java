package com.dorlero.farfaria.views.modal;

import android.content.Context;

import com.dorlero.farfaria.HomeActivity;
import com.dorlero.farfaria.R;
import com.dorlero.farfaria.bookshelf.LabeledProduct;

/**
 * The welcome page: one free story a day, or a subscription at the monthly price. Subscribing
 * runs onSubscribe; the other button cancels the dialog, which runs its on-cancel task.
 */
public class WelcomeContentView extends ModalContentView {

  /**
   * @param subscription the monthly product, or null when its price is not known.
   */
  public static WelcomeContentView create(HomeActivity activity, LabeledProduct subscription, Runnable onSubscribe) {
    String message = subscription != null
        ? activity.getString(R.string.welcome_enrich_text).replace("[PRICE]", subscription.getLabel())
        : activity.getString(R.string.welcome_enrich_text_no_price);

    return new WelcomeContentView(activity, new ModalContentBuilder()
        .setTitle("Welcome!")
        .setMessage(message)
        .addButton("Subscribe", ModalStep.ButtonStyle.SUBSCRIBE, ModalStep.ButtonAction.DISMISS, onSubscribe)
        .addButton("Try One Free Book", ModalStep.ButtonStyle.NORMAL, ModalStep.ButtonAction.CANCEL));
  }

  private WelcomeContentView(Context context, ModalContentBuilder builder) {
    super(context, builder);
  }
}
