/*
 * Runs the login flow for the app and finishes with a result code for the activity that started
 * it. onStart decides whether to begin authentication, retry with stored credentials or ask for
 * them, and AuthenticationManager then reports back through onAuthenticated or onError, which the
 * base class hooks up as listener between onResume and onPause. Those callbacks either set a
 * result and finish, or swap the single modal held in the dialog field for a thank-you, error or
 * login dialog whose buttons lead back into startLogin or to a finish. Every finish except the
 * error dialog's Exit button goes through finishAfterMinimumDelay, timed from onResume.
 */
package com.dorlero.farfaria;

import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.dorlero.farfaria.core.AuthenticationManager;
import com.dorlero.farfaria.core.AuthenticationManager.AuthError;
import com.dorlero.farfaria.core.AuthenticationManager.AuthListener;
import com.dorlero.farfaria.core.AuthenticationManager.Credentials;
import com.dorlero.farfaria.bookshelf.Product2;
import com.dorlero.farfaria.helpers.BuildFlags;
import com.dorlero.farfaria.views.modal.LoginContentView;
import com.dorlero.farfaria.views.modal.LoginListener;
import com.dorlero.farfaria.views.modal.ModalContentView;
import com.dorlero.farfaria.views.modal.ModalDialog;
import com.dorlero.farfaria.views.modal.ModalStep.ButtonAction;
import com.dorlero.farfaria.views.modal.ModalStep.ButtonStyle;
import com.dorlero.farfaria.views.modal.ParentalDialogs;

import org.joda.time.format.DateTimeFormat;

/**
 * Drives AuthenticationManager until it reports onAuthenticated or onError, then finishes with a result
 * code that the caller reads in onActivityResult.
 */
public class AuthenticationActivity extends FarFariaActivity implements AuthListener {

    /**
     * Taken from getPrefs() in onCreate; onStart uses it and every later callback relies on it.
     */
    private AuthenticationManager authenticator;
    private ProgressBar progressBar;
    /**
     * The modal currently on screen; each show method dismisses it before building its
     * replacement, so at most one is kept here.
     */
    private Dialog dialog;
    /**
     * Reset on every onResume, so the minimum delay counts from the latest resume and not from
     * creation.
     */
    private long startTimeNanos;

    private void dismissDialog() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    /**
     * Shown for beta builds without paid access; both buttons keep the activity open until Exit is
     * pressed.
     */
    private void showThankYouDialog() {
        dismissDialog();

        ModalContentView.ModalContentBuilder content = new ModalContentView.ModalContentBuilder()
            .setImage(R.drawable.pop_up_image_parental_gate_thank_you)
            .setTitle("Thank You!")
            .setMessage("We hope you have enjoyed FarFaria EDU for the 2014/2015 school year and " +
                "that your school year wrapped-up nicely. This version of the FarFaria EDU app has" +
                " stopped providing access to FarFaria stories as of June 30, 2015." + "\n\n" +
                "If you have any feedback on your experience with FarFaria or questions about next" +
                " school year, please email us at feedback@school.example.")
            .addButton("Email us", ButtonStyle.NORMAL, ButtonAction.NONE, new Runnable() {

                // Email goes through the parental gate first, and the feedback mail is sent only
                // from the gate's callback.
                @Override
                public void run() {
                    // Gate the feedback email behind the parental gate
                    ParentalDialogs.createParentalDialog(AuthenticationActivity.this, new Runnable() {

                        @Override
                        public void run() {
                            getAppComponent().getFeedbackHelper().sendFeedback(AuthenticationActivity.this,
                                getString(R.string.feedback_email_subject));
                        }
                    });
                }
            })
            .addButton(getText(R.string.button_exit), ButtonStyle.SUBSCRIBE, ButtonAction.NONE, new Runnable() {

                @Override
                public void run() {
                    dismissDialog();
                    // RESULT_CANCELED makes the base onActivityResult finish the caller as well.
                    setResult(RESULT_CANCELED);

                    finishAfterMinimumDelay();
                }
            });

        ModalDialog.ModalDialogBuilder dialogBuilder = new ModalDialog.ModalDialogBuilder(this);
        // Not cancelable, so back or an outside tap cannot close the modal without one of its
        // buttons setting a result.
        dialogBuilder.setCancelable(false);

        dialogBuilder.addContent(content);

        // Stored so dismissDialog or the next show method can close it.
        dialog = dialogBuilder.build();
    }

    private void finishOffline() {
        // The base onActivityResult finishes the caller only on RESULT_CANCELED for this request,
        // so this result leaves the caller open.
        setResult(5599619);
        
        finishAfterMinimumDelay();
    }

    private void retryLogin() {
        // Null credentials make startLogin call startAuthentication instead of
        // authenticateWithCredentials.
        startLogin(null);
    }

    /**
     * Overrides the base version without calling super, so the base session-stopped handling does
     * not run here.
     */
    @Override
    public void onAuthenticated() {
        // Beta builds without a subscription show the thank-you dialog instead of continuing
        if (BuildFlags.isBetaBuild && !getAppComponent().getPurchases().hasPaidAccess()) {
            // Clearing credentials and forcing offline mode means the next launch cannot pass the
            // same beta check on stored credentials.
            authenticator.clearCredentials();

            getAppComponent().getAccounts().setOfflineMode(true);
            showThankYouDialog();
        } else {
            getAppComponent().getAccounts().setOfflineMode(false);
            setResult(RESULT_OK);

            finishAfterMinimumDelay();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_authentication);

        progressBar = (ProgressBar) findViewById(R.id.progress);
        // getPrefs() supplies the AuthenticationManager used for the rest of this activity.
        authenticator = getAppComponent().getPrefs();
    }

    @Override
    protected void onResume() {
        super.onResume();

        ViewGroup container = (ViewGroup) findViewById(R.id.layout);
        // Fades the layout in from transparent to opaque over 1000 ms on each resume.
        ObjectAnimator.ofFloat(container, "alpha", 0.0f, 1.0f).setDuration(1000).start();

        startTimeNanos = System.nanoTime();
        
        // When the manager already reports isReady, this listener is handed to
        // notifyListenerWithFailure instead of waiting for a new attempt.
        if (authenticator.isReady()) {
            authenticator.notifyListenerWithFailure(this);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The start_new extra wipes credentials and state, and the next check also forces a fresh
        // login even if the manager had started.
        if (getIntent().getBooleanExtra("start_new", false)) {
            authenticator.clearCredentials();
            authenticator.resetState();
        }

        if (!authenticator.isStarted() || getIntent().getBooleanExtra("start_new", false)) {
            // Purchase-enabled builds always start plain authentication; other builds need stored
            // credentials or the login dialog.
            if (BuildFlags.allowsPurchases()) {
                retryLogin();
            } else {
                // If credentials are available, do silent login
                if (authenticator.loadCredentials() != null) {
                    retryLogin();
                }

                // Otherwise, ask for credentials
                else {
                    showLoginDialog(null);
                }
            }
        }
    }
    
    /**
     * Never finishes sooner than BuildFlags.getMinimumAuthenticationDelay() seconds after the last
     * onResume. For example, with a delay of 2.0 and 0.5 s elapsed, finish is posted 1500 ms later. A
     * delay of 0 finishes at once.
     */
    public void finishAfterMinimumDelay() {
        DateTimeFormat.forPattern("yyyyMMdd").print(getAppComponent().getInstallDate());
        
        // Counted down on each pass through this method, whichever finish path called it.
        Product2.loadedLatch.countDown();
        
        // Finish after minimum delay
        float elapsedTimeSeconds = (System.nanoTime() - startTimeNanos) / 1000000000f;
        float delaySeconds = BuildFlags.getMinimumAuthenticationDelay();

        // When elapsed exactly equals the delay, this is false and the finish is posted with 0 ms.
        if (delaySeconds == 0.0f || elapsedTimeSeconds > delaySeconds) {
            finish();
        } else {
            float timeRemaining = delaySeconds - elapsedTimeSeconds;
            View layout = findViewById(R.id.layout);
            // Posting needs a view; without the layout the activity finishes at once instead of
            // skipping the finish.
            if (layout != null) {
                layout.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                }, (long) (timeRemaining * 1000f));
            } else {
                finish();
            }
        }
    }

    /**
     * Buttons appear in this order: Try again, then Offline mode if added, then Exit.
     */
    private void showErrorDialog(AuthError error) {
        dismissDialog();

        ModalContentView.ModalContentBuilder contentBuilder = new ModalContentView.ModalContentBuilder()
            .setImage(R.drawable.pop_up_image_error)
            .setTitle(getText(R.string.authentication_failure_title))
            .setMessage(error.getMessage(this))
            .addButton(getText(R.string.button_try_again), ButtonStyle.NORMAL, ButtonAction.NONE, new Runnable() {

                @Override
                public void run() {
                    retryLogin();
                }
            });

        // Offline mode is offered only when isOfflineAllowed() returns false, and leads to the
        // same result as the free-trial path.
        if (!getAppComponent().getAccounts().isOfflineAllowed()) {
            contentBuilder.addButton(getText(R.string.button_offline_mode), ButtonStyle.EXPLORE, ButtonAction.NONE, new Runnable() {

                @Override
                public void run() {
                    dismissDialog();

                    finishOffline();
                }
            });
        }

        contentBuilder.addButton(getText(R.string.button_exit), ButtonStyle.SUBSCRIBE, ButtonAction.NONE, new Runnable() {

            @Override
            public void run() {
                dismissDialog();

                // Unlike the other exits, this finishes at once, skipping the minimum delay and
                // the latch countdown.
                setResult(RESULT_CANCELED);
                finish();
            }
        });

        ModalDialog.ModalDialogBuilder builder = new ModalDialog.ModalDialogBuilder(this);
        builder.setCancelable(false);
        builder.addContent(contentBuilder);

        dialog = builder.build();
    }

    /**
     * lastError is passed to the login view so a failed attempt can be shown with the form; null
     * means a first prompt.
     */
    private void showLoginDialog(AuthError lastError) {
        dismissDialog();

        LoginContentView loginContent = LoginContentView.create(this, lastError);
        ModalDialog.ModalDialogBuilder builder = new ModalDialog.ModalDialogBuilder(this);
        builder.setCancelable(false);
        builder.addContentView(loginContent);

        dialog = builder.build();

        // The listener is set after build; each submitted form starts a credential login, which
        // also dismisses this dialog.
        loginContent.setListener(new LoginListener() {

            @Override
            public void onLogin(LoginContentView loginDialog, Credentials credentials) {
                Log.d("TAG", "Login entered");
                startLogin(credentials);
            }
        });
    }

    @Override
    public void onError(AuthError error) {
        // Wrong credentials in purchase-enabled builds are cleared and authentication restarts
        // without them, leaving the progress bar visible and no dialog shown.
        if (error == AuthError.EMAIL_OR_PASSWORD_INCORRECT && BuildFlags.allowsPurchases()) {
            authenticator.clearCredentials();

            retryLogin();
        }

        else {
            progressBar.setVisibility(View.GONE);

            // Free-trial builds finish offline whatever the error; otherwise purchase builds and
            // the two server errors get the error dialog, and the rest reprompt, e.g.
            // EMAIL_OR_PASSWORD_INCORRECT in a non-purchase build reopens the login form with that
            // error.
            if (BuildFlags.isFreeTrial) {
                finishOffline();
            } else if (BuildFlags.allowsPurchases() ||
                error == AuthError.SERVER_NOT_REACHABLE ||
                error == AuthError.SERVER_DECLINED) {
                showErrorDialog(error);
            } else {
                showLoginDialog(error);
            }
        }
    }

    private void startLogin(Credentials credentials) {
        dismissDialog();

        // Shown while waiting; onError hides it again except on the silent retry path.
        progressBar.setVisibility(View.VISIBLE);

        if (credentials != null) {
            authenticator.authenticateWithCredentials(credentials);
        } else {
            authenticator.startAuthentication();
        }
    }
}
