/*
 * Promo popup that fills a price label, closes on cancel and, on subscribe, closes and runs the
 * caller's callback, logging analytics when shown, closed and on subscribe.
 */
package com.dorlero.farfaria.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.dorlero.farfaria.R;
import com.dorlero.farfaria.core.Analytics;
import com.dorlero.farfaria.bookshelf.LabeledProduct;

public class PspPromoDialog extends TransparentDialog implements View.OnClickListener {
    /**
     * Run after the dialog is dismissed on a subscribe click; it must be non-null or that click
     * throws.
     */
    final private Runnable onSubscribed;

    public PspPromoDialog(Context context, Runnable onSubscribed, LabeledProduct product) {
        super(context);
        this.onSubscribed = onSubscribed;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService  (Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.popup_psp_promo, null);
        setContentView(view);

        view.findViewById(R.id.button_subscribe).setOnClickListener(this);
        view.findViewById(R.id.button_cancel).setOnClickListener(this);
        // Looked up through the dialog, which works because setContentView ran above; a layout
        // without this id simply skips the label.
        TextView priceLabel = (TextView) findViewById(R.id.popup_psp_promo_price_label);
        if(priceLabel != null) {
            String textToShow = getContext().getText(R.string.welcome_enrich_text_no_price).toString();
            // With a product, the token "[PRICE]" is replaced by its label, so a label "2.99" puts
            // "2.99" where the token stood; otherwise the no-price text stays.
            if(product != null) {
                textToShow = getContext().getText(R.string.welcome_enrich_text).toString()
                               .replace("[PRICE]", product.getLabel());
            }
            priceLabel.setText(textToShow);
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.button_cancel) {
            Analytics.instance.trackPspPopupClosed();
            // cancel also fires any cancel listener set on the dialog, unlike the plain dismiss
            // used for subscribe.
            this.cancel();
        }
        if (view.getId() == R.id.button_subscribe) {
            dismiss();
            Analytics.instance.trackSubscribeButtonClicked(Analytics.SubscribeButtonLocation.PSP_POPUP);
            this.onSubscribed.run();
        }
    }

    @Override
    public void show(){
        Analytics.instance.trackPspPopupViewed();
        super.show();
    }

}
