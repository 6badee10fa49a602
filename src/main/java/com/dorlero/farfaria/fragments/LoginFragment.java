/*
 * Lets the user sign in with email and password, and shows the current account and subscription
 * state. Tapping login checks the fields, shows a blocking progress dialog and passes the
 * credentials to the authentication manager. The manager answers through onError or
 * onAuthenticated, and each of these closes the dialog and redraws through updateAccountInfo. The
 * fragment listens to the manager only between onResume and onPause. authManager is set in
 * onCreateView, so that method must run before the click and lifecycle paths that use it.
 */
package com.dorlero.farfaria.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.dorlero.farfaria.AppContext;
import com.dorlero.farfaria.AuthenticationActivity;
import com.dorlero.farfaria.FarFariaActivity;
import com.dorlero.farfaria.R;
import com.dorlero.farfaria.helpers.DateFormatHelper;
import com.dorlero.farfaria.core.AuthenticationManager;

import org.joda.time.DateTime;

public class LoginFragment extends MenuFragment implements AuthenticationManager.AuthListener
{
    private EditText emailField;
    private EditText passwordField;
    private TextView errorView;
    private TextView messageView;
    private AuthenticationManager authManager;
    private View loginForm;
    private View logoutForm;
    /**
     * Set by showProgress for each login attempt and dismissed by the onError and onAuthenticated
     * callbacks.
     */
    private ProgressDialog progressDialog;

    /**
     * Each call builds a new dialog and overwrites progressDialog. Because the dialog can't be
     * cancelled, the user can't dismiss it and it stays until a callback closes it.
     */
    private void showProgress(Activity activity, int messageStringId)
    {
        progressDialog = new ProgressDialog(activity);
        progressDialog.setMessage(activity.getString(messageStringId));
        progressDialog.setCancelable(false);
        progressDialog.setIndeterminate(true);
        progressDialog.show();
    }

    @Override
    public void onClick(View view)
    {
        Activity activity = getActivity();
        // Clicks are ignored once the fragment is detached, since the dialogs and strings below
        // need the activity.
        if (activity == null) return;
        int id = view.getId();
        if (id == R.id.button_logout)
        {
            AppContext app = getFarFariaApp();
            if (app == null)
                return;
            // Logging out is done by a separate activity, started with start_new set to true and a
            // result request code.
            Intent i = new Intent(getFarFariaActivity(), AuthenticationActivity.class);
            i.putExtra("start_new", true);
            startActivityForResult(i, 61455);
        }
        else if (id == R.id.button_login)
        {
            // The keyboard is hidden before validation, so it closes whichever branch follows.
            hideKeyboard();
            Editable textEmail = emailField.getText();
            Editable textPassword = passwordField.getText();
            if (textEmail != null && textPassword != null)
            {
                // Only the email is trimmed. An email of "  " becomes empty and shows the error
                // below, while a password of " " is kept as typed and passes.
                String email = textEmail.toString().trim();
                String password = textPassword.toString();

                if (email.length() > 0 && password.length() > 0)
                {
                    // The old error is cleared first. The dialog is shown before
                    // authenticateWithCredentials, so a callback that arrives at once still finds
                    // progressDialog set.
                    errorView.setText("");
                    showProgress(activity, R.string.login_authenticating);
                    AuthenticationManager.Credentials creds = new AuthenticationManager.Credentials(email, password);
                    this.authManager.authenticateWithCredentials(creds);
                }
                else
                {
                    errorView.setText(activity.getString(R.string.login_invalid_email_or_passwords_entered));
                }
            }
        }
        else if (id == R.id.login_layout)
            hideKeyboard();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        AppContext appContext = getFarFariaApp();
        if (appContext == null)
            throw new RuntimeException("Could not get application in MoreAboutFragment#onCreateView()");

        // The authentication manager comes from the app's getPrefs.
        authManager = appContext.getPrefs();

        ViewGroup view = (ViewGroup)inflater.inflate(R.layout.fragment_more_login, container, false);
        assert view != null;

        emailField = (EditText)view.findViewById(R.id.edittext_email);
        passwordField = (EditText)view.findViewById(R.id.edittext_password);
        errorView = (TextView)view.findViewById(R.id.text_error);
        messageView = (TextView)view.findViewById(R.id.text_message);
        loginForm = view.findViewById(R.id.form_login);
        logoutForm = view.findViewById(R.id.form_logout);
        // These three ids match the branches in onClick, and a tap on login_layout only hides the
        // keyboard.
        setClickListener(view, R.id.button_login);
        setClickListener(view, R.id.button_logout);
        setClickListener(view, R.id.login_layout);

        super.setupLayout(view);
        return view;
    }

    @Override
    public void onPause()
    {
        // The listener is only registered while resumed. onResume redraws the account state from
        // stored credentials and hands on a login result that arrived while paused.
        authManager.removeListener(this);
        super.onPause();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        AppContext app = getFarFariaApp();
        // Passing an empty string clears any error left from before the pause.
        updateAccountInfo(app, "");
        authManager.addListener(this);
        // A login that finished while paused was missed, so its result is asked for now.
        if (progressDialog != null && progressDialog.isShowing() && authManager.isReady())
            authManager.notifyListenerWithFailure(this);
    }

    @Override
    public void onReset()
    {
        //nop
    }

    @Override
    public void onError(AuthenticationManager.AuthError authErrorCode)
    {
        // The dialog is dismissed before the activity check, so it closes even when the fragment
        // has been detached. The error text is then resolved from the error code through the
        // activity.
        progressDialog.dismiss();
        FarFariaActivity activity = getFarFariaActivity();

        if (activity == null)
            return;

        String message = authErrorCode.getMessage(activity);
        updateAccountInfo(activity.getAppComponent(), message);
    }

    @Override
    public void onAuthenticated()
    {
        // The dialog closes first, as in onError, whether or not an activity is still attached.
        progressDialog.dismiss();

        FarFariaActivity activity = getFarFariaActivity();

        if (activity == null)
            return;

        updateAccountInfo(activity.getAppComponent(), "");
        // The page audio player is released only after the account view has been redrawn.
        activity.getAppComponent().getPageAudioPlayer().release();
    }

    /**
     * The user counts as logged in when loadCredentials returns non-null. For a logged-in user the
     * web expiry picks the message: null or the epoch instant gives no subscription, a future date
     * gives active until that date, and any other date gives expired on that date. appContext is
     * read only in the logged-in case.
     */
    public void updateAccountInfo(AppContext appContext, String errorMessage)
    {
        boolean isAuthenticated = (authManager.loadCredentials() != null);
        String message = getString(R.string.login_text_logged_out);
        if (isAuthenticated)
        {
            DateTime dt = appContext.getPurchases().getWebExpiry();

            // Joda's isEqual(0) compares the expiry with instant 0, that is 0 ms since the epoch.
            if (dt == null || dt.isEqual(0))
                message = getString(R.string.login_text_logged_in_without_subscription);

            else if (dt.isAfterNow())
                message = String.format(getString(R.string.login_text_logged_in_with_subscription), DateFormatHelper.formatDate(dt));

            else
                message = String.format(getString(R.string.login_text_logged_in_with_expired_subscription), DateFormatHelper.formatDate(dt));
        }

        messageView.setText(message);
        errorView.setText(errorMessage);
        // Exactly one of the two forms is visible at a time.
        loginForm.setVisibility(isAuthenticated ? View.GONE : View.VISIBLE);
        logoutForm.setVisibility(isAuthenticated ? View.VISIBLE : View.GONE);

        if (isAuthenticated)
        {
            // Clearing the fields means the hidden login form shows no leftover input if it
            // appears again.
            emailField.setText("");
            passwordField.setText("");
        }
    }
}
