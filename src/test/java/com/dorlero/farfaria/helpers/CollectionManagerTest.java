package com.dorlero.farfaria.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.dorlero.farfaria.ApiConfig;
import com.dorlero.farfaria.AuthenticationActivity;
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
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/** The e-mail collection modal (ModalPresenter) that FarFariaActivity.openReader shows first. */
@RunWith(RobolectricTestRunner.class)
public class CollectionManagerTest {
    private static StubServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new StubServer().start();
        ApiConfig.BASE_URL = server.baseUrl();
        ApiConfig.ALT_URL = server.mediaUrl();
        ApiConfig.APP_ID = server.appId();
        ApiConfig.APP_SECRET = server.appSecret();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
        DateTimeUtils.setCurrentMillisSystem();
    }

    private static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    private static <T extends TextView> T find(View view, Class<T> type, String text) {
        if (type.isInstance(view) && (text == null || text.contentEquals(((TextView) view).getText()))) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type, text);
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void modalSendsTheAddressOrShowsTheServersMessageThenOpensTheStory() throws Exception {
        // A build that collects addresses (the one-book trial does not).
        BuildFlags.isFreeTrial = false;
        HomeActivity first = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // A subscriber (the test's own call) signs in; subscribers are not asked.
        server.setSubscriptionExpiration(first.getAppComponent().getApi().getDeviceId(), Instant.now().plusSeconds(3600));
        Intent auth = shadowOf(first).getNextStartedActivityForResult().intent;
        waitUntil(Robolectric.buildActivity(AuthenticationActivity.class, auth).setup().get()::isFinishing);
        CollectionManager collection = first.getAppComponent().getJobs();
        assertFalse(collection.isCollectionPending());

        // Two hours later the subscription has ended; the app is opened again and rechecks it.
        DateTimeUtils.setCurrentMillisOffset(2 * 3600 * 1000);
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        waitUntil(collection::isCollectionPending);
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("farfaria://openStory?id=fox")));
        HomeActivity home = controller.get();
        assertEquals(null, shadowOf(home).getNextStartedActivityForResult());
        Dialog modal = ShadowDialog.getLatestDialog();
        View page = modal.getWindow().getDecorView();

        find(page, EditText.class, null).setText("not an address");
        find(page, TextView.class, "Send").performClick();
        waitUntil(() -> find(page, TextView.class, "is invalid") != null);
        assertTrue(modal.isShowing());

        find(page, EditText.class, null).setText("parent@example.com");
        find(page, TextView.class, "Send").performClick();
        waitUntil(() -> !modal.isShowing());
        assertEquals(Collections.singletonList("parent@example.com"), server.newsletterAddresses());
        assertEquals("Collected", collection.getCollectionStatus());
        Intent reader = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(ReaderActivity.class.getName(), reader.getComponent().getClassName());
        assertEquals("fox", reader.getStringExtra("com.dorlero.farfaria.StoryId"));
    }
}
