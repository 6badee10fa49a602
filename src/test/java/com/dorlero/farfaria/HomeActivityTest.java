package com.dorlero.farfaria;

import static com.dorlero.farfaria.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorlero.farfaria.bookshelf.ShelfEntry;
import com.dorlero.farfaria.catalog.model.Land;
import com.dorlero.farfaria.catalog.model.SectionItem;
import com.dorlero.farfaria.fragments.HomeFragment;
import com.dorlero.farfaria.fragments.PromoFragment;
import com.dorlero.farfaria.fragments.ThemeResultsFragment;
import com.dorlero.farfaria.views.BookView;
import com.dorlero.farfaria.views.CarouselView;
import com.google.gson.Gson;

import java.time.Duration;
import java.time.Instant;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
    @Before
    public void setUp() throws Exception {
        // Clears the shared app component and device id, so each test starts as a new device.
        startServer();
    }

    /** A link delivered as Android delivers it to a running activity: paused, onNewIntent, resumed. */
    private static void open(ActivityController<HomeActivity> controller, String link) {
        // The Intent carries only the link's URI, so the activity must read the host and query
        // from the data.
        controller.pause().newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(link))).resume();
    }

    @Test
    public void showsTheSectionsFromTheServer() throws Exception {
        // home() signs up a subscribed device first, then waits until a fragment fills the overlay
        // container.
        ActivityController<HomeActivity> controller = home(null);
        HomeActivity home = controller.get();
        assertTrue(overlay(home) instanceof HomeFragment);
        ViewGroup sections = home.findViewById(R.id.sections_container);
        // Sections arrive from the server on other threads, so the test waits until at least one
        // has been added.
        waitFor(() -> sections.getChildCount() > 0);

        int carousels = 0, storyRows = 0;
        for (int i = 0; i < sections.getChildCount(); i++) {
            View section = sections.getChildAt(i);
            if (section instanceof CarouselView) carousels++;
            ViewGroup stories = section.findViewById(R.id.stories_container);
            // A section counts as a story row only when its stories container exists and starts
            // with a BookView; carousels have no such container or start with something else.
            if (stories != null && stories.getChildAt(0) instanceof BookView) {
                storyRows++;
                assertEquals("New and Popular", ((TextView) section.findViewById(R.id.section_title)).getText().toString());
                // The seven stories of sections.json but comet, not yet published; a space between two books.
                assertEquals(6 * 2 - 1, stories.getChildCount());
            }
        }
        assertEquals(1, carousels);
        assertEquals(1, storyRows);

        // The reload on resume replaces the carousel, and the fragment keeps no earlier one.
        HomeFragment fragment = (HomeFragment) overlay(home);
        // Pausing and resuming starts a reload; the 600 ms of looper time lets the rebuilt
        // sections settle before the count is read.
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        // The private field is read by name through reflection, so renaming it breaks this test at
        // run time, not at compile time.
        assertEquals(1, ((List<?>) ReflectionHelpers.getField(fragment, "carousels")).size());

        // A link without a scheme goes to the parental gate, as other outside links do.
        fragment.openSectionItem(new Gson().fromJson("{\"url\": \"stories/fox\"}", SectionItem.class));
        // The parental gate is shown as a dialog.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void openStoryOpensTheReaderOnThatId() throws Exception {
        ActivityController<HomeActivity> controller = home(null);
        open(controller, "farfaria://openStory?id=moonbear");

        // The reader is started for a result, so it appears in the started-for-result queue and
        // not the plain started-activities queue.
        Intent started = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
        assertEquals(ReaderActivity.class.getName(), started.getComponent().getClassName());
        // The story id travels under this full extra key.
        assertEquals("moonbear", started.getStringExtra("com.dorlero.farfaria.StoryId"));
    }

    @Test
    public void openThemeShowsThatThemesShelfFromTheServer() throws Exception {
        ActivityController<HomeActivity> controller = home(null);
        open(controller, "farfaria://openTheme?theme=science");

        // The cast fails if the link opened some other fragment in the overlay.
        ThemeResultsFragment shelf = (ThemeResultsFragment) overlay(controller.get());
        assertEquals("science", ((Land) shelf.getArguments().getParcelable("THEME")).getTheme());
        // count() is -1 until the grid has an adapter, so waiting for a positive count waits for
        // the server's answer.
        waitFor(() -> count(shelf) > 0);
        // moonbear and rocket: the published science stories.
        assertEquals(2, count(shelf));
        // The theme is sent to the server as a query parameter, not only used locally.
        assertTrue(server.requests().stream().anyMatch(r -> r.startsWith("GET /api/stories.json") && r.contains("theme=science")));

        // An unknown theme gets a shelf built from the link; an empty accent is no colour.
        open(controller, "farfaria://openTheme?theme=dinosaurs&name=Dinosaurs&accent=");
        // The new shelf replaces the overlay, so the wait needs both a created view and the new
        // theme argument.
        waitFor(() -> overlay(controller.get()).getView() != null && "dinosaurs".equals(theme(overlay(controller.get()))));
    }

    /** HomeActivity started by this link on a new device, with a test-given subscription or none. */
    private static ActivityController<HomeActivity> coldStart(String link, boolean subscribed) {
        // The activity goes through its whole lifecycle with the link before any subscription
        // exists. The device id it creates is what the subscription below is keyed by.
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup();
        if (subscribed) {
            // Set before signIn builds the sign-in activity, so that sign-in already sees the
            // subscription.
            server.setSubscriptionExpiration(controller.get().getAppComponent().getApi().getDeviceId(), Instant.now().plus(Duration.ofDays(30)));
        }
        return controller;
    }

    /** The sign-in that home started, its result handed back. */
    private static void signIn(HomeActivity home) throws Exception {
        // next() idles the looper and asserts that home started something, so this fails if no
        // sign-in was started.
        Activity auth = next(home);
        waitFor(auth::isFinishing);
        // The result goes back to home through onActivityResult, and the sign-in activity is then
        // destroyed.
        giveResult(auth, home);
    }

    private static String theme(Fragment shelf) {
        return ((ShelfEntry) shelf.getArguments().getParcelable("THEME")).getTheme();
    }

    @Test
    public void openThemeAtLaunchAsksForTheShelfOnceSignedIn() throws Exception {
        HomeActivity home = coldStart("farfaria://openTheme?theme=science", true).get();
        // The shelf is already in place at launch, before sign-in, even though its contents need
        // the token.
        assertEquals("science", theme(overlay(home)));
        signIn(home);
        // The token the server issued to this device during sign-in.
        String token = server.tokenOf(home.getAppComponent().getApi().getDeviceId());
        // The surrounding ampersands pin whole parameters. For example, a request with page=10
        // does not contain "&page=1&", and a longer token does not match "auth_token=" + token +
        // "&".
        waitFor(() -> server.requests().stream().anyMatch(r -> r.startsWith("GET /api/stories.json")
                && r.contains("theme=science") && r.contains("auth_token=" + token + "&") && r.contains("&page=1&")));
    }

    @Test
    public void openThemeWithoutSubscriptionShowsTheOfflineDialog() throws Exception {
        // Without a subscription, sign-in ends offline, and the test expects the offline dialog
        // afterwards.
        ActivityController<HomeActivity> controller = coldStart("farfaria://openTheme?theme=science", false);
        signIn(controller.get());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());

        // Offline, a link to the running activity shows the dialog again and no other shelf.
        dialog.dismiss();
        open(controller, "farfaria://openTheme?theme=animals");
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // The overlay still holds the science shelf: offline, the animals link built no new shelf.
        assertEquals("science", theme(overlay(controller.get())));
    }

    @Test
    public void redeemSendsTheLinksCode() throws Exception {
        open(home(null), "farfaria://redeem?code=YEARPASS");
        // The promo code is sent as part of the request path.
        waitFor(() -> server.requests().stream().anyMatch(r -> r.contains("/promo_codes/YEARPASS/redeem.json")));
    }

    @Test
    public void openSubAtLaunchShowsTheSubscribePage() throws Exception {
        // The link is part of the launch intent here, not delivered through onNewIntent.
        HomeActivity home = home(new Intent(Intent.ACTION_VIEW, Uri.parse("farfaria://openSub"))).get();
        assertTrue(overlay(home) instanceof PromoFragment);
    }

    @Test
    public void offlineDialogWhenTheNetworkIsDown() throws Exception {
        // Signing up first means the missing network is the only obstacle.
        signUp();
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network info, ConnectivityManager reports the device as offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);

        // No waitFor follows: the dialog is expected during the lifecycle calls that setup() runs.
        Robolectric.buildActivity(HomeActivity.class).setup();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertNotNull(find(dialog.getWindow().getDecorView(), TextView.class, "It looks like you are offline!"));
    }
}
