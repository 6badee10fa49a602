/*
 * Builds a sign-in page whose message is either the previous failure's text or a default prompt,
 * with e-mail and password fields placed above a single Log In button. Pressing the button hands
 * the trimmed e-mail and the untrimmed password to the listener from setListener. The button's
 * action is NONE, so the dialog stays on this page and the listener decides what follows.
 */
package com.dorlero.farfaria.views.modal;

import android.content.Context;
import android.text.InputType;
import android.widget.EditText;

import com.dorlero.farfaria.core.AuthenticationManager;

/**
 * The sign-in form: e-mail and password, and why the previous attempt failed, if it did.
 */
public class LoginContentView extends ModalContentView {

  /**
   * @param lastError the previous attempt's error, or null on the first prompt.
   */
  public static LoginContentView create(Context context, AuthenticationManager.AuthError lastError) {
    return new LoginContentView(context, new ModalContentBuilder()
        .setTitle("Log In")
        .setMessage(lastError != null ? lastError.getMessage(context) : "Log in with your account."));
  }

  private final EditText emailField;
  private final EditText passwordField;
  private LoginListener listener;

  private LoginContentView(Context context, ModalContentBuilder builder) {
    super(context, builder);
    emailField = addField("E-mail", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
    passwordField = addField("Password", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
    addStepButton(new ModalStep("Log In", ModalStep.ButtonStyle.NORMAL, ModalStep.ButtonAction.NONE,
        new Runnable() {
      @Override
      public void run() {
        // The listener is read at press time, so setListener may be called after construction;
        // with none set, a press does nothing.
        if (listener != null) {
          listener.onLogin(LoginContentView.this, new AuthenticationManager.Credentials(
              emailField.getText().toString().trim(), passwordField.getText().toString()));
        }
      }
    }));
  }

  public void setListener(LoginListener listener) {
    this.listener = listener;
  }
}
