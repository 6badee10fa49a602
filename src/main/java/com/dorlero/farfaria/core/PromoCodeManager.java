/*
 * Lets the user type a promotional code, checks it with the server through a Volley request, and
 * reports the outcome in dialogs. showPromoCodeDialog collects the text, and submitCode strips
 * spaces and rejects empty input before calling validateCode. validateCode shows a progress dialog
 * and queues a PromoCodeRequest whose two listeners both dismiss that dialog. On success the
 * returned expiration date is recorded as a purchase and shown as active or expired; on failure
 * the error type picks the message. The progress dialog lives in a field because the asynchronous
 * listeners read it when the response arrives.
 */
package com.dorlero.farfaria.core;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.text.Editable;
import android.util.Log;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.NetworkError;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.VolleyError;
import com.dorlero.farfaria.FarFariaActivity;
import com.dorlero.farfaria.R;
import com.dorlero.farfaria.model.Promotion;
import com.dorlero.farfaria.requests.PromoCodeRequest;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;

public class PromoCodeManager {

    /**
     * Taken from the session once in the constructor; every validation request is queued here.
     */
    private RequestQueue requestQueue;

    private FarFariaActivity activity;

    /**
     * Replaced on each validateCode call; the listeners read the field at callback time, so they
     * dismiss the dialog shown most recently.
     */
    private ProgressDialog progressDialog;

    public PromoCodeManager(FarFariaActivity activity) {
        this.activity = activity;
        requestQueue = activity.getAppComponent().getSession().getRequestQueue();
    }

    /**
     * Builds the entry dialog; the code can be sent with either the Submit button or the
     * keyboard's action key.
     */
    public void showPromoCodeDialog() {
        final EditText editText = new EditText(this.activity);
        final AlertDialog dialog = new AlertDialog.Builder(this.activity)
            .setTitle(this.activity.getString(R.string.promo_code_enter_code_title))
            .setPositiveButton(this.activity.getString(R.string.button_submit), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // AlertDialog buttons close the dialog themselves, so only the submit step is
                    // needed here.
                    submitCode(editText);
                }
            })
            .setNegativeButton(this.activity.getString(R.string.button_cancel), null)
            .setView(editText)
            .setCancelable(true)
            .create();
        editText.setSingleLine();
        editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
        // The keyboard path bypasses the dialog buttons, so it has to dismiss the dialog itself
        // before submitting.
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Accepts the Done or Search IME action, or a hardware Enter key on its key-down
                // event.
                if (actionId == EditorInfo.IME_ACTION_DONE
                        || actionId == EditorInfo.IME_ACTION_SEARCH
                        || ((event.getAction() == KeyEvent.ACTION_DOWN) && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))) {
                    dialog.dismiss();
                    submitCode(editText);
                    return true;
                }
                // Returning false leaves any other action to the default editor handling.
                return false;
            }
        });
        // Requests the soft keyboard so it opens together with the dialog.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        dialog.show();
    }

    public void submitCode(EditText editText) {
        String code = "";
        Editable text = editText.getText();
        if (text != null) {
            // trim drops surrounding whitespace and replace removes inner spaces, so " ab 12 "
            // becomes "ab12".
            code = editText.getText().toString().trim().replace(" ", "");
        }
        // Empty input, including null text, shows an alert and sends no request.
        if (code.length() == 0) {
            new AlertDialog.Builder(this.activity)
                    .setTitle(this.activity.getString(R.string.promo_code_no_code_entered_title))
                    .setMessage(this.activity.getString(R.string.promo_code_no_code_entered_message))
                    .setPositiveButton(this.activity.getString(R.string.button_okay), null)
                    .show();
        } else {
            validateCode(code);
        }
    }

    public void validateCode(final String code) {
        Log.i("PromoCodeManager", "Validating code: " + code);
        // The progress dialog is non-cancelable, so it stays up until one of the request listeners
        // dismisses it.
        this.progressDialog = new ProgressDialog(this.activity);
        this.progressDialog.setMessage(this.activity.getString(R.string.promo_code_validating_message));
        this.progressDialog.setCancelable(false);
        this.progressDialog.setIndeterminate(true);
        this.progressDialog.show();
        this.requestQueue.add(
                new PromoCodeRequest(
                        code,
                        new Response.Listener<Promotion>() {
                            @Override
                            public void onResponse(Promotion promotion) {
                                Log.i("PromoCodeManager", "Response: " + promotion);
                                progressDialog.dismiss();
                                // Whether the code is reported as active or expired depends only
                                // on this expiration date.
                                DateTime expirationDate = promotion.getPromoCode().getExpiresAt();
                                showRedeemResult(code, expirationDate);
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                Log.w("PromoCodeManager", "Error: " + error);
                                progressDialog.dismiss();
                                // This is the default message for any error not matched below,
                                // such as a timeout.
                                String message = PromoCodeManager.this.activity.getString(R.string.promo_code_redeem_failed_message_other_error);
                                if (error instanceof ServerError) {
                                    ServerError serverError = (ServerError) error;
                                    // Only a 404 is reported as an invalid code; other server
                                    // statuses keep the default message.
                                    if (serverError.networkResponse.statusCode == 404) {
                                        message = PromoCodeManager.this.activity.getString(R.string.promo_code_redeem_failed_message_invalid_code);
                                    }
                                } else if (error instanceof NetworkError) {
                                    // A NetworkError, meaning the server could not be reached,
                                    // gets its own message.
                                    message = PromoCodeManager.this.activity.getString(R.string.promo_code_redeem_failed_message_server_unreachable);
                                }
                                new AlertDialog.Builder(PromoCodeManager.this.activity)
                                    .setTitle(PromoCodeManager.this.activity.getString(R.string.promo_code_redeem_failed_title))
                                    .setMessage(message)
                                    .setNegativeButton(PromoCodeManager.this.activity.getString(R.string.button_okay), null)
                                    .show();
                            }
                        }
                )
        );
    }

    private void showRedeemResult(String promoCode, DateTime expirationDate) {
        // The purchase is recorded before the expiration check, so an expired code is recorded as
        // well.
        this.activity.getAppComponent().getPurchases().recordPurchase(promoCode, expirationDate);

        // The date is compared with the current time; a date at or before now takes the expired
        // branch.
        if (expirationDate.isAfterNow()) {
            // The date is printed with the full month name, the day without padding and a
            // four-digit year.
            new AlertDialog.Builder(this.activity)
                    .setTitle(this.activity.getString(R.string.promo_code_redeemed_title))
                    .setMessage(
                            String.format(
                                this.activity.getString(R.string.promo_code_redeemed_message),
                                DateTimeFormat.forPattern("MMMM d, yyyy").print(expirationDate)
                            )
                    )
                    .setPositiveButton(this.activity.getString(R.string.button_lets_go), null)
                    .show();
        } else {
            new AlertDialog.Builder(this.activity)
                    .setTitle("Expired")
                    .setMessage("Your promotional subscription has expired.")
                    .setPositiveButton(this.activity.getString(R.string.button_okay), null)
                    .show();
        }
    }
}
