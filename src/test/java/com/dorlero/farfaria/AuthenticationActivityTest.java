/*
 * Robolectric tests that drive AuthenticationActivity against the stub server that TestSupport
 * starts before each test, then check the result code it finishes with, the stored token or
 * credentials, and the requests the server recorded. Some tests seed preferences or a subscription
 * before the activity starts, so the activity is built first and started later. The server and the
 * BuildFlags fields are static, so they carry over between tests. tearDown restores the flags each
 * test may change.
 */
package com.dorlero.farfaria;

import static com.dorlero.farfaria.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.dorlero.farfaria.core.SessionManager;
import com.dorlero.farfaria.helpers.BuildFlags;

import java.time.Duration;
import java.time.Instant;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AuthenticationActivityTest {
    @Before
    public void setUp() throws Exception {
        // startServer also clears the static appComponent and cached device id, so each test's
        // activity signs in as a new device.
        startServer();
    }

    private static View dialogRoot() {
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    @After
    public void tearDown() {
        // These flags are static and outlive the test, so the values that later tests rely on are
        // put back here.
        BuildFlags.isFreeTrial = true;
        BuildFlags.noPurchases = false;
    }

    /**
     * Takes a controller that is created but not started, so a test can seed state before onStart
     * runs. It then loops the main looper through waitFor, up to 10 s, until the activity calls
     * finish.
     */
    private AuthenticationActivity runUntilFinished(ActivityController<AuthenticationActivity> controller) throws Exception {
        AuthenticationActivity activity = controller.start().resume().visible().get();
        waitFor(activity::isFinishing);
        return activity;
    }

    @Test
    public void refusedStoredCredentialsFallBackToOneDeviceSignUpThatEndsOkAndKeepsTheToken() throws Exception {
        // Only create() runs here, so the preferences written on the next line are in place before
        // start and resume begin authentication.
        ActivityController<AuthenticationActivity> controller = Robolectric.buildActivity(AuthenticationActivity.class).create();
        // commit writes synchronously, so the stored values are already there when the activity
        // reads them on resume.
        SessionManager.getPreferences(controller.get()).edit().putString("MM", "gone@example.com").putString("rR", "old").commit();
        // The stub server keys both the subscription and the issued token by this device id.
        String deviceId = controller.get().getAppComponent().getApi().getDeviceId();
        // The test's own call: this device's account gets a subscription when it signs up.
        server.setSubscriptionExpiration(deviceId, Instant.now().plus(Duration.ofDays(30)));

        AuthenticationActivity activity = runUntilFinished(controller);

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(server.tokenOf(deviceId), activity.getAppComponent().getPrefs().getToken());
        // The stored credentials are tried first, so the first recorded request must be the
        // sign-in.
        assertTrue(server.requests().get(0).startsWith("POST /api/users/sign_in.json"));
        // Exactly one sign-up request: the fallback after the refused sign-in happens once, not
        // once per retry.
        assertEquals(1, server.requests().stream().filter(r -> r.startsWith("POST /api/users.json")).count());
    }

    @Test
    public void noServerFinishesOffline() throws Exception {
        // With the server stopped, every request the activity sends fails to connect.
        server.stop();

        AuthenticationActivity activity = runUntilFinished(Robolectric.buildActivity(AuthenticationActivity.class).create());

        assertEquals(5599619, shadowOf(activity).getResultCode());
        assertTrue(activity.getAppComponent().getPrefs().isReady());
    }

    @Test
    public void serverErrorWithoutFreeTrialShowsDialogWhoseOfflineModeFinishesOffline() throws Exception {
        // Every API request is now answered with HTTP 500.
        server.failWith(500);
        // With the free trial off, the test expects a failure dialog instead of an immediate
        // finish.
        BuildFlags.isFreeTrial = false;

        // setup() runs create, start, resume and visible in one call.
        AuthenticationActivity activity = Robolectric.buildActivity(AuthenticationActivity.class).setup().get();
        // Requests are answered on other threads, so the dialog only appears after some looper
        // turns.
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        View root = dialogRoot();
        assertNotNull(find(root, TextView.class, activity.getString(R.string.authentication_failure_message_server_denied_access)));
        assertNotNull(find(root, Button.class, activity.getString(R.string.button_try_again)));

        // find returns null when no button shows that text, so a changed label fails the test with
        // an exception here.
        find(root, Button.class, activity.getString(R.string.button_offline_mode)).performClick();
        // Runs the work the click posted to the main looper before the finish is checked.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(activity.isFinishing());
        assertEquals(5599619, shadowOf(activity).getResultCode());
    }

    @Test
    public void signInFormWherePurchasesAreNotAllowed() throws Exception {
        // Registers the account directly over HTTP, outside the app, so the form has a real
        // account to log in to.
        signUp("parent@example.com", "secret");
        // Here the subscription is keyed by the account email instead of a device id.
        server.setSubscriptionExpiration("parent@example.com", Instant.now().plus(Duration.ofDays(30)));
        BuildFlags.noPurchases = true;
        BuildFlags.isFreeTrial = false;

        AuthenticationActivity activity = Robolectric.buildActivity(AuthenticationActivity.class).setup().get();
        // A wrong password first, so the failure message can be checked before the correct login.
        logInOnForm("wrong");
        waitFor(() -> ShadowDialog.getLatestDialog().isShowing());
        assertNotNull(find(dialogRoot(), TextView.class,
                activity.getString(R.string.authentication_failure_message_incorrect_email_or_password)));

        logInOnForm("secret");
        waitFor(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("parent@example.com", activity.getAppComponent().getPrefs().loadCredentials().email);
    }

    /**
     * Both lookups use the empty text: the first fills the first empty EditText, which then no
     * longer matches, so the second lookup finds the next empty one. The email field must
     * therefore come before the password field in the view tree, and both must be empty in the
     * latest dialog.
     */
    private static void logInOnForm(String password) {
        View root = dialogRoot();
        find(root, EditText.class, "").setText("parent@example.com");
        find(root, EditText.class, "").setText(password);
        // Matched by the literal label, not by a string resource.
        find(root, Button.class, "Log In").performClick();
    }
}
