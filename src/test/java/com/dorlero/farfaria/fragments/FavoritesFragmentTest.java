/*
 * Robolectric test of the favorites shelf. It copies two stories from the test server into the
 * app's story directory and gives each file a chosen modification time. It then opens the shelf
 * from the home screen and checks the grid's order, and that a tap starts the reader. The server
 * is started once for the class, and both stories are fetched with the token of one signed-up
 * device.
 */
package com.dorlero.farfaria.fragments;

import static com.dorlero.farfaria.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListAdapter;

import com.dorlero.farfaria.HomeActivity;
import com.dorlero.farfaria.R;
import com.dorlero.farfaria.ReaderActivity;
import com.dorlero.farfaria.catalog.model.StoryRecord;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FavoritesFragmentTest {
    @BeforeClass
    public static void setUp() throws Exception {
        startServer();
    }

    /** A story as the server sends it, stored where StoryCache keeps stories, stored at time. */
    private static void store(String id, String token, long time) throws Exception {
        // Each story is one file named by its id, so storing the same id again overwrites it.
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "stories/" + id);
        try (InputStream in = api("/stories/" + id + ".json?auth_token=" + token).getInputStream()) {
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        // The time is set after the copy, because writing the file would otherwise leave it
        // stamped with the moment it was written.
        file.setLastModified(time);
    }

    @Test
    public void listsTheStoredStoriesNewestFirst() throws Exception {
        String deviceId = signUp();
        store("owl", server.tokenOf(deviceId), 1_500_000_000_000L);
        // Bee is stored 100,000,000,000 ms later than owl, so it is expected first.
        store("bee", server.tokenOf(deviceId), 1_600_000_000_000L);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();

        home.findViewById(R.id.button_favorites).performClick();
        waitFor(() -> overlay(home) instanceof FavoritesFragment);
        FavoritesFragment shelf = (FavoritesFragment) overlay(home);
        // Three: the two stored stories plus the bundled one.
        waitFor(() -> count(shelf) == 3);
        ListAdapter books = shelf.getGridView().getAdapter();
        // The bundled story (preload_library) has no stored time and comes last.
        assertEquals("bee", ((StoryRecord) books.getItem(0)).getId());
        assertEquals("owl", ((StoryRecord) books.getItem(1)).getId());
        assertEquals("fox", ((StoryRecord) books.getItem(2)).getId());

        // A tap on a cover opens the reader on that story.
        shelf.getGridView().performItemClick(null, 1, 1);
        // Position 1 is owl, so the started intent must name owl.
        Intent reader = shadowOf(home).getNextStartedActivity();
        assertEquals(ReaderActivity.class.getName(), reader.getComponent().getClassName());
        assertEquals("owl", reader.getStringExtra("com.dorlero.farfaria.StoryId"));
    }
}
