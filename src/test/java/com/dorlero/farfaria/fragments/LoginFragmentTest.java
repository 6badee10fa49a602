/*
 * Robolectric tests of the login overlay on the home screen, run against the test server. Each
 * test starts the server, signs up an account with a subscription ending in 30 days, and pushes a
 * LoginFragment onto HomeActivity. A login is driven through the form and observed through the
 * progress dialog, the fragment's message and error texts, and the stored preferences. The tests
 * cover a login followed by logout, a login that ends while paused, and a wrong password.
 */
package com.dorlero.farfaria.fragments;

import static com.dorlero.farfaria.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dorlero.farfaria.AuthenticationActivity;
import com.dorlero.farfaria.HomeActivity;
import com.dorlero.farfaria.R;
import com.dorlero.farfaria.helpers.DateFormatHelper;

import java.time.Duration;
import java.time.Instant;

import org.joda.time.DateTime;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LoginFragmentTest {
    /**
     * Kept so tests can pause and resume the activity around a login.
     */
    private ActivityController<HomeActivity> controller;
    private HomeActivity home;
    private View view;
    /**
     * Subscription end shared by setup and the assertions, which format it the way the fragment is
     * expected to.
     */
    private Instant expiry;

    @Before
    public void setUp() throws Exception {
        startServer();
        // The test's own call: an account signed up on the server, with a subscription.
        signUp("parent@example.com", "secret");
        expiry = Instant.now().plus(Duration.ofDays(30));
        assertTrue(server.setSubscriptionExpiration("parent@example.com", expiry));

        controller = Robolectric.buildActivity(HomeActivity.class).setup();
        home = controller.get();
        home.pushOverlay(new LoginFragment());
        // Runs the pending fragment transaction so the login layout exists before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        view = home.findViewById(R.id.login_layout);
    }

    /**
     * The address is padded with spaces, yet the successful tests expect the login to go through
     * with it.
     */
    private void logIn(String password) {
        ((EditText) view.findViewById(R.id.edittext_email)).setText(" parent@example.com ");
        ((EditText) view.findViewById(R.id.edittext_password)).setText(password);
        view.findViewById(R.id.button_login).performClick();
        // The progress dialog must appear at once on the click, before the server answers.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
    }

    private String text(int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void logsInAndShowsTheSubscription() throws Exception {
        assertEquals(home.getString(R.string.login_text_logged_out), text(R.id.text_message));

        logIn("secret");
        // The dialog's dismissal marks the end of the login request.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());

        String until = DateFormatHelper.formatDate(new DateTime(expiry.toEpochMilli()));
        assertEquals(home.getString(R.string.login_text_logged_in_with_subscription, until), text(R.id.text_message));
        assertEquals(View.GONE, view.findViewById(R.id.form_login).getVisibility());
        assertEquals(View.VISIBLE, view.findViewById(R.id.form_logout).getVisibility());
        assertEquals(server.tokenOf("parent@example.com"), home.getAppComponent().getPrefs().getToken());

        // Logging out signs the device up anew; without a subscription this build goes offline.
        view.findViewById(R.id.button_logout).performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        // Logout starts the authentication activity asking for a new sign-up.
        assertTrue(intent.getBooleanExtra("start_new", false));
        AuthenticationActivity auth = authenticate(intent);
        // The result code this build is expected to return when the new sign-up has no
        // subscription.
        assertEquals(5599619, shadowOf(auth).getResultCode());
        // A pause and resume bring the fragment back showing the logged-out state.
        controller.pause().resume();
        assertEquals(home.getString(R.string.login_text_logged_out), text(R.id.text_message));
    }

    @Test
    public void aLoginThatEndsWhilePausedIsShownOnResume() throws Exception {
        logIn("secret");
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        controller.pause();
        // The login ends while paused; the stored authentication shows that it has.
        waitFor(() -> home.getAppComponent().getPrefs().isAuthenticated());
        controller.resume();

        // On resume the dialog left from before the pause must be gone and the result shown.
        assertFalse(progress.isShowing());
        String until = DateFormatHelper.formatDate(new DateTime(expiry.toEpochMilli()));
        assertEquals(home.getString(R.string.login_text_logged_in_with_subscription, until), text(R.id.text_message));
    }

    @Test
    public void wrongPasswordShowsTheError() throws Exception {
        logIn("wrong");
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());

        assertEquals(home.getString(R.string.authentication_failure_message_incorrect_email_or_password), text(R.id.text_error));
        assertEquals(home.getString(R.string.login_text_logged_out), text(R.id.text_message));
        // A refused login leaves the device unauthenticated.
        assertFalse(home.getAppComponent().getPrefs().isAuthenticated());
    }
}
