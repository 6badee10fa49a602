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

import com.dorlero.farfaria.HomeActivity;
import com.dorlero.farfaria.ReaderActivity;

import org.joda.time.DateTimeUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Instant;
import java.util.Collections;

/** The e-mail collection modal (ModalPresenter) that FarFariaActivity.openReader shows first. */
@RunWith(RobolectricTestRunner.class)
public class CollectionManagerTest {
    @BeforeClass
    public static void setUp() throws Exception {
        startServer();
    }

    @AfterClass
    public static void tearDown() {
        DateTimeUtils.setCurrentMillisSystem();
    }

    @Test
    public void modalSendsTheAddressOrShowsTheServersMessageThenOpensTheStory() throws Exception {
        // A build that collects addresses (the one-book trial does not).
        BuildFlags.isFreeTrial = false;
        HomeActivity first = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // A subscriber (the test's own call) signs in; subscribers are not asked.
        server.setSubscriptionExpiration(first.getAppComponent().getApi().getDeviceId(), Instant.now().plusSeconds(3600));
        authenticate(shadowOf(first).getNextStartedActivityForResult().intent);
        CollectionManager collection = first.getAppComponent().getJobs();
        assertFalse(collection.isCollectionPending());

        // Two hours later the subscription has ended; the app is opened again and rechecks it.
        DateTimeUtils.setCurrentMillisOffset(2 * 3600 * 1000);
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        waitFor(collection::isCollectionPending);
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("farfaria://openStory?id=fox")));
        HomeActivity home = controller.get();
        assertEquals(null, shadowOf(home).getNextStartedActivityForResult());
        Dialog modal = ShadowDialog.getLatestDialog();
        View page = modal.getWindow().getDecorView();

        find(page, EditText.class, null).setText("not an address");
        find(page, TextView.class, "Send").performClick();
        waitFor(() -> find(page, TextView.class, "is invalid") != null);
        assertTrue(modal.isShowing());

        find(page, EditText.class, null).setText("parent@example.com");
        find(page, TextView.class, "Send").performClick();
        waitFor(() -> !modal.isShowing());
        assertEquals(Collections.singletonList("parent@example.com"), server.newsletterAddresses());
        assertEquals("Collected", collection.getCollectionStatus());
        Intent reader = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(ReaderActivity.class.getName(), reader.getComponent().getClassName());
        assertEquals("fox", reader.getStringExtra("com.dorlero.farfaria.StoryId"));
    }
}
