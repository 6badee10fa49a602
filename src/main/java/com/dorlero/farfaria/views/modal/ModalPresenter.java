/*
 * Shows a cancelable one-page dialog asking for an e-mail address, with the field inserted above
 * the button column after build(). Send passes the trimmed address to the collector with a success
 * and an error callback. Success records the capture, dismisses the dialog and runs onFinish. An
 * error only rewrites the page's message, so the dialog stays open for another try. No Thanks
 * carries the CANCEL action and runs no task of its own.
 */
package com.dorlero.farfaria.views.modal;

import android.app.Activity;
import android.text.InputType;
import android.widget.EditText;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dorlero.farfaria.core.Analytics;
import com.dorlero.farfaria.helpers.CollectionManager;
import com.dorlero.farfaria.requests.NewsletterRequest;

/**
 * Asks for an e-mail address before a story opens. A sent address or a refusal both end in
 * onFinish; a server error shows the server's message on the page.
 */
public class ModalPresenter {

  public static void show(Activity activity, final CollectionManager collector, final Runnable onFinish) {
    final ModalContentView content = new ModalContentView.ModalContentBuilder()
        .setTitle("Get New Stories by E-mail")
        .setMessage("Enter your e-mail address to hear about new stories and reading tips.")
        .build(activity);
    final EditText emailField = content.addField("E-mail", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);

    // The buttons are added once the dialog exists, since a sent address dismisses it.
    final ModalDialog dialog = new ModalDialog.ModalDialogBuilder(activity)
        .setCancelable(true)
        .setOnCancel(new Runnable() {
          @Override
          public void run() {
            Analytics.instance.trackEmailCaptureCanceled();
            onFinish.run();
          }
        })
        .addContentView(content)
        .build();

    // The action is NONE, so the page stays shown while the request is pending, and only the
    // success callback closes it.
    content.addStepButton(new ModalStep("Send", ModalStep.ButtonStyle.EXPLORE, ModalStep.ButtonAction.NONE,
        new Runnable() {
      @Override
      public void run() {
        collector.requestCollection(emailField.getText().toString().trim(), new Runnable() {
          @Override
          public void run() {
            Analytics.instance.trackEmailCaptured();
            // The dialog is dismissed before onFinish runs, so the caller continues with the
            // dialog already closed.
            dialog.dismiss();
            onFinish.run();
          }
        }, new Response.ErrorListener() {
          @Override
          public void onErrorResponse(VolleyError error) {
            // Only an EmailError's own message is shown; any other failure gets the generic text.
            // setMessage also makes the message view visible, even on a page built without a
            // message.
            content.setMessage(error instanceof NewsletterRequest.EmailError ? error.getMessage()
                : "Your e-mail address could not be sent. Please try again.");
          }
        });
      }
    }));
    content.addStepButton(new ModalStep("No Thanks", ModalStep.ButtonStyle.LINK, ModalStep.ButtonAction.CANCEL, null));
    Analytics.instance.trackEmailCaptureViewed();
  }
}
