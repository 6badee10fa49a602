/*
 * Builds a two-page parental gate on top of ModalDialog: a parental check page, then a "not
 * allowed" page. A listener on the check page runs the caller's callback and dismisses the dialog
 * when the status is ALLOWED. Any other status advances to the second page and rewrites its
 * message for that status.
 */
package com.dorlero.farfaria.views.modal;

import android.app.Activity;

import com.dorlero.farfaria.HomeActivity;
import com.dorlero.farfaria.R;

public abstract class ParentalDialogs extends ModalDialog {

  public static ModalDialog createParentalDialog(final Activity activity, final Runnable onAllowed) {
    final ParentalContentView parentContent = ParentalContentView.create(activity);
    final ModalContentView notAllowedContent = createNotAllowedContent(activity);

    // build() already shows the dialog, so the listener below is attached after the check page is
    // on screen.
    final ModalDialog dialog = new ModalDialog.ModalDialogBuilder(activity)
        .setCancelable(true)
        .addContentView(parentContent)
        .addContentView(notAllowedContent)
        .build();

    // This listener is the only link between the check page and the dialog.
    parentContent.setListener(new ParentalListener() {
      @Override
      public void onParentalStatus(ParentalContentView source, ParentalContentView.ParentalStatus status) {
        if (status == ParentalContentView.ParentalStatus.ALLOWED) {
          onAllowed.run();
          dialog.dismiss();

        } else {
          // Moves from page 0 to page 1; the message is set after the page is shown.
          dialog.advance();
          setParentalMessage(notAllowedContent, status);
        }
      }
    });

    return dialog;
  }

  public static ModalContentView createNotAllowedContent(Activity activity) {
    ModalContentView.ModalContentBuilder builder = new ModalContentView.ModalContentBuilder()
        .setImage(R.drawable.pop_up_image_error)
        .setTitle("Uh-oh!")
        .setMessage("You are not allowed to access this feature. Please ask a parent or guardian for help.");

    // A HomeActivity gets a button that dismisses the dialog and runs its explore action; any
    // other activity gets a plain close button.
    if (activity instanceof HomeActivity) {
      final HomeActivity homeActivity = (HomeActivity) activity;
      builder.addButton("Explore Storytime", ModalStep.ButtonStyle.EXPLORE, ModalStep.ButtonAction.DISMISS,
          new Runnable() {
        @Override
        public void run() { homeActivity.onExploreTouched(null); }
      });
    } else {
      builder.addButton("Close", ModalStep.ButtonStyle.NORMAL, ModalStep.ButtonAction.DISMISS);
    }

    return builder.build(activity);
  }

  protected ParentalDialogs() {
    super(null);
  }

  /**
   * Statuses other than TOO_OLD and TOO_YOUNG keep the default message set in
   * createNotAllowedContent.
   */
  public static void setParentalMessage(ModalContentView content, ParentalContentView.ParentalStatus reason) {
    if (reason == ParentalContentView.ParentalStatus.TOO_OLD) {
      content.setMessage("You must be under 110 years old to use this feature. " +
          "Please ask a parent or guardian for help.");

    } else if (reason == ParentalContentView.ParentalStatus.TOO_YOUNG){
      content.setMessage("You must be at least 14 years old to use this feature. " +
          "Please ask a parent or guardian for help.");
    }
  }

}
