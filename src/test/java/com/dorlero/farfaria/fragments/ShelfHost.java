package com.dorlero.farfaria.fragments;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.GridView;

import com.dorlero.farfaria.ApiConfig;
import com.dorlero.farfaria.AuthenticationActivity;
import com.dorlero.farfaria.HomeActivity;

import java.time.Duration;
import java.time.Instant;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import stubserver.StubServer;

/** The shelves' host for the tests: HomeActivity signed in on the stub server (one server per JVM). */
final class ShelfHost {
    private ShelfHost() {
    }

    /** Device sign-up (the test's own call gives the device a subscription), then HomeActivity. */
    static HomeActivity signedInHome(StubServer server) throws InterruptedException {
        signUp(server);
        return Robolectric.buildActivity(HomeActivity.class).setup().get();
    }

    /** Device sign-up through AuthenticationActivity; returns the device id. */
    static String signUp(StubServer server) throws InterruptedException {
        ApiConfig.BASE_URL = server.baseUrl();
        ApiConfig.ALT_URL = server.mediaUrl();
        ApiConfig.APP_ID = server.appId();
        ApiConfig.APP_SECRET = server.appSecret();
        ActivityController<AuthenticationActivity> auth = Robolectric.buildActivity(AuthenticationActivity.class).create();
        String deviceId = auth.get().getAppComponent().getApi().getDeviceId();
        server.setSubscriptionExpiration(deviceId, Instant.now().plus(Duration.ofDays(30)));
        AuthenticationActivity activity = auth.start().resume().get();
        waitFor(activity::isFinishing);
        return deviceId;
    }

    /** Runs the main looper (its clock too) until condition holds, for at most 10 s. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
    }

    /** The number of books the shelf's grid shows, -1 before it has an adapter. */
    static int count(BookshelfFragment shelf) {
        GridView grid = shelf.getGridView();
        return grid == null || grid.getAdapter() == null ? -1 : grid.getAdapter().getCount();
    }
}
