/*
 * Robolectric test of the e-mail collection modal. It starts the home screen in a build that
 * collects addresses and lets the sign-up fall back to offline mode. It then opens a story by deep
 * link and checks that the modal comes before the reader. Two rejected addresses must each show
 * the server's error while the modal stays open. A valid address must reach the server, mark
 * collection done and start the reader on the linked story.
 */
package com.dorlero.farfaria.helpers;

import static com.dorlero.farfaria.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dorlero.farfaria.AuthenticationActivity;
import com.dorlero.farfaria.HomeActivity;
import com.dorlero.farfaria.ReaderActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;

/** The e-mail collection modal (ModalPresenter) that FarFariaActivity.openReader shows first. */
@RunWith(RobolectricTestRunner.class)
public class CollectionManagerTest {
    @BeforeClass
    public static void setUp() throws Exception {
        startServer();
    }

    @Test
    public void modalSendsTheAddressOrShowsTheServersMessageThenOpensTheStory() throws Exception {
        // A build that collects addresses (the one-book trial does not).
        BuildFlags.isFreeTrial = false;
        // Setup starts the authentication activity for result, which the test then runs itself.
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity home = controller.get();
        // No subscription: the sign-up is refused and the device goes on offline, never signed in.
        AuthenticationActivity auth = Robolectric.buildActivity(AuthenticationActivity.class,
                shadowOf(home).getNextStartedActivityForResult().intent).setup().get();
        // Offline mode is offered once the sign-up is refused.
        waitFor(() -> find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), TextView.class, "Offline mode") != null);
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), TextView.class, "Offline mode").performClick();
        waitFor(auth::isFinishing);
        CollectionManager collection = home.getAppComponent().getCollectionManager();
        assertFalse(home.getAppComponent().getPrefs().isAuthenticated());
        // With the device offline and unauthenticated, collection is still pending, so the modal
        // is due.
        assertTrue(collection.isCollectionPending());

        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("farfaria://openStory?id=fox")));
        // No reader yet: the modal stands in front of it.
        assertEquals(null, shadowOf(home).getNextStartedActivityForResult());
        Dialog modal = ShadowDialog.getLatestDialog();
        View page = modal.getWindow().getDecorView();

        // Each pair is an input and the error text the server's reply must put on the page.
        for (String[] wrong : new String[][] {{"", "can't be blank"}, {"parent-at-example", "is invalid"}}) {
            find(page, EditText.class, null).setText(wrong[0]);
            find(page, TextView.class, "Send").performClick();
            waitFor(() -> find(page, TextView.class, wrong[1]) != null);
            assertTrue(modal.isShowing());
        }

        find(page, EditText.class, null).setText("parent@example.com");
        find(page, TextView.class, "Send").performClick();
        waitFor(() -> !modal.isShowing());
        // Only the valid address reached the server's newsletter list.
        assertEquals(Collections.singletonList("parent@example.com"), server.newsletterAddresses());
        assertEquals("Collected", collection.getCollectionStatus());
        // The reader is started for result on the deep link's story once the modal closes.
        Intent reader = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(ReaderActivity.class.getName(), reader.getComponent().getClassName());
        assertEquals("fox", reader.getStringExtra("com.dorlero.farfaria.StoryId"));
    }
}
