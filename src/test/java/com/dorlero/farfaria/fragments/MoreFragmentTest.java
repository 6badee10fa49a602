/*
 * Robolectric tests of the More menu opened from the home screen. Each test starts the test server
 * and a fresh HomeActivity, answers the age gate through its dialog, and then works a menu row.
 * Helpers find views by type and label inside dialog windows, and idle the main looper after
 * clicks so posted work runs before the assertions. The rows covered are promo code redemption,
 * feedback mail, the rating prompt's reminder and the reading levels guide.
 */
package com.dorlero.farfaria.fragments;

import static com.dorlero.farfaria.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.dorlero.farfaria.HomeActivity;
import com.dorlero.farfaria.R;
import com.dorlero.farfaria.core.SessionManager;
import com.dorlero.farfaria.core.SubscriptionManager;
import com.dorlero.farfaria.helpers.DateFormatHelper;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;
import org.joda.time.DateTimeUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The More tab as HomeActivity opens it: the parental gate, then the menu rows. */
@RunWith(RobolectricTestRunner.class)
public class MoreFragmentTest {
    /**
     * A new activity per test, so no dialog or overlay carries over.
     */
    private HomeActivity home;

    @Before
    public void setUp() throws Exception {
        startServer();
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
    }

    private static void click(Dialog dialog, String label) {
        find(dialog.getWindow().getDecorView(), TextView.class, label).performClick();
        // Idles the main looper so that whatever the click posts has run before the caller looks
        // again.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the More tab and answers the parental gate with a birth year that many years ago. */
    private Dialog answerGate(int age) {
        home.onMoreTouched(null);
        Dialog gate = ShadowDialog.getLatestDialog();
        EditText year = find(gate.getWindow().getDecorView(), EditText.class, null);
        // In year Y, age 30 enters Y minus 30, which the tests expect to pass; age 8 enters Y
        // minus 8, which must fail.
        year.setText(String.valueOf(Calendar.getInstance().get(Calendar.YEAR) - age));
        click(gate, "Continue");
        return gate;
    }

    private View openMore() {
        answerGate(30);
        View row = home.findViewById(R.id.menu_row_feedback);
        assertNotNull("More menu shown", row);
        // The root view lets callers find any row of the menu.
        return row.getRootView();
    }

    @Test
    public void gateOpensMoreForAnAllowedAnswer() {
        Dialog gate = answerGate(30);
        assertFalse(gate.isShowing());
        assertTrue(overlay(home) instanceof MoreFragment);
    }

    @Test
    public void gateShowsUhOhOtherwise() {
        Dialog gate = answerGate(8);
        View page = gate.getWindow().getDecorView();
        assertTrue(gate.isShowing());
        assertNotNull(find(page, TextView.class, "Uh-oh!"));
        assertNotNull(find(page, TextView.class, "You must be at least 14 years old to use this feature. "
                + "Please ask a parent or guardian for help."));
        assertFalse(overlay(home) instanceof MoreFragment);
    }

    private AlertDialog redeem(String code) throws InterruptedException {
        openMore().findViewById(R.id.menu_row_enter_promo_code).performClick();
        AlertDialog entry = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(entry).getView()).setText(code);
        entry.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The progress dialog is an AlertDialog too: the answer's dialog comes after it.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != entry
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void knownPromoCodeGivesThePromoSubscriptionUntilItsTermEnds() throws Exception {
        // The code is registered without a space and redeemed with one, so the redemption must not
        // depend on the space.
        server.addPromoCode("FREEMONTH", "1 month");
        AlertDialog result = redeem("FREE MONTH");
        SubscriptionManager purchases = home.getAppComponent().getPurchases();
        DateTime until = purchases.getPurchaseTime();

        assertEquals(SubscriptionManager.SubscriptionType.PROMO_SUBSCRIPTION, purchases.getSubscriptionType());
        // A one-month term is expected to end 30 days from now, to within a minute.
        assertEquals(TimeUnit.DAYS.toMillis(30), until.getMillis() - System.currentTimeMillis(), 60000);
        assertEquals(home.getString(R.string.promo_code_redeemed_message, DateFormatHelper.formatDate(until)),
                shadowOf(result).getMessage().toString());

        // Joda's clock is fixed one second past the term's end so that refresh sees the term
        // expired; the finally restores the system clock for later code.
        DateTimeUtils.setCurrentMillisFixed(until.getMillis() + 1000);
        try {
            purchases.refresh();
        } finally {
            DateTimeUtils.setCurrentMillisSystem();
        }
        assertNotEquals(SubscriptionManager.SubscriptionType.PROMO_SUBSCRIPTION, purchases.getSubscriptionType());
    }

    @Test
    public void unknownPromoCodeShowsTheInvalidCodeMessage() throws Exception {
        AlertDialog result = redeem("NOSUCHCODE");
        assertEquals(home.getString(R.string.promo_code_redeem_failed_message_invalid_code),
                shadowOf(result).getMessage().toString());
        // A refused code leaves no paid subscription.
        assertFalse(home.getAppComponent().getPurchases().getSubscriptionType().isPaid());
    }

    @Test
    public void feedbackRowMailsTheDiagnostics() {
        openMore().findViewById(R.id.menu_row_feedback).performClick();
        Intent chooser = shadowOf(home).getNextStartedActivity();
        // The started intent is a chooser wrapping the mail intent.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);

        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        // For a mailto URI the scheme-specific part holds the address and the query carrying the
        // body.
        String body = mail.getData().getSchemeSpecificPart();
        assertTrue(body, body.contains(home.getAppComponent().getFeedbackHelper().getDiagnostics()));
    }

    @Test
    public void ratingRemindMeSetsTheReminderAWeekAhead() {
        openMore().findViewById(R.id.menu_row_enjoying_farfaria).performClick();
        Dialog rating = ShadowDialog.getLatestDialog();
        click(rating, "Yes, I Love It!");
        // Both buttons are clicked in the same dialog, one after the other.
        click(rating, "Remind Me in a Week");

        assertFalse(rating.isShowing());
        // The reminder time is kept in the session preferences under the key gi; 0 is returned if
        // none was stored.
        long remind = SessionManager.getPreferences(home).getLong("gi", 0);
        assertEquals(TimeUnit.DAYS.toMillis(7), remind - System.currentTimeMillis(), 60000);
    }

    @Test
    public void readingLevelsGuideShowsTheBundledPageOfEachGrade() {
        openMore().findViewById(R.id.menu_row_reading_levels).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        home.findViewById(R.id.button_faz_guide).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog guide = ShadowDialog.getLatestDialog();
        WebView page = guide.findViewById(R.id.faz_webview);
        // The guide opens on its pre-k page.
        assertEquals("file:///android_asset/faz/pre-k.html", shadowOf(page).getLastLoadedUrl());

        ((ViewGroup) guide.findViewById(R.id.rainbar_tab_container)).getChildAt(3).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("file:///android_asset/faz/grade-2.html", shadowOf(page).getLastLoadedUrl());
    }
}
