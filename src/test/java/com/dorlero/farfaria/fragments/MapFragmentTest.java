/*
 * Robolectric test of taps on the explore map. It opens the map from the home screen and sends raw
 * touch events through the activity's window. A tap in empty map space must leave the overlay
 * alone, while a tap on a land's marker must open that land's shelf with its published stories.
 */
package com.dorlero.farfaria.fragments;

import static com.dorlero.farfaria.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.dorlero.farfaria.HomeActivity;
import com.dorlero.farfaria.R;
import com.dorlero.farfaria.catalog.model.Land;
import com.dorlero.farfaria.views.ReaderMapView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MapFragmentTest {
    @Before
    public void setUp() throws Exception {
        startServer();
    }

    /** A finger down and up at the map's view point (x, y), sent through the activity's window. */
    private static void tap(HomeActivity home, ReaderMapView map, int x, int y) {
        // The map's position in the window turns its view coordinates into window coordinates for
        // dispatch.
        int[] origin = new int[2];
        map.getLocationInWindow(origin);
        long now = SystemClock.uptimeMillis();
        for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP }) {
            // Down and up share one timestamp, so no time passes between them.
            home.dispatchTouchEvent(MotionEvent.obtain(now, now, action, origin[0] + x, origin[1] + y, 0));
        }
        // Idling the main looper runs the click handlers and fragment transactions the tap posts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aTapInsideALandOpensItsShelfAndOutsideEveryLandNothing() throws Exception {
        HomeActivity home = home(null).get();
        home.findViewById(R.id.button_explore).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(overlay(home) instanceof MapOverlayFragment);

        // The map shows under the overlay, zoomed out (MapFragment.onGlobalLayoutReady).
        ViewGroup mapRoot = (ViewGroup) ((ViewGroup) home.findViewById(R.id.map_container)).getChildAt(0);
        ReaderMapView map = (ReaderMapView) mapRoot.getChildAt(0);
        assertTrue(map.isShown() && map.getWidth() > 0);
        // Scale 0.1 is the zoomed-out level the map is expected to start at.
        assertEquals(0.1, map.getScale(), 0);

        // The map's top left corner is in no land.
        map.moveTo(0, 0);
        tap(home, map, 2, 2);
        assertNull(home.getFragmentManager().findFragmentById(R.id.bookshelf_container));
        assertTrue(overlay(home) instanceof MapOverlayFragment);

        // Markers are the lands' bounds doubled, in map pixels.
        Land science = home.getAppComponent().getLandRepository().getLand("science");
        // Left plus right is twice the horizontal center; for bounds 100 to 300 this gives 400 map
        // pixels.
        int landX = science.getLeft() + science.getRight(), landY = science.getTop() + science.getBottom();
        map.moveTo(landX, landY);
        // A marker's view position is its map pixels times the scale, less the scroll. With scale
        // 0.1, 400 map pixels and a scroll of 10, the tap lands at 30.
        tap(home, map, (int) (landX * map.getScale()) - map.getScrollX(), (int) (landY * map.getScale()) - map.getScrollY());

        Fragment shelf = home.getFragmentManager().findFragmentById(R.id.bookshelf_container);
        // The shelf receives the tapped land as its THEME argument.
        assertEquals(science, ((ThemeResultsFragment) shelf).getArguments().getParcelable("THEME"));
        waitFor(() -> count(shelf) > 0);
        // moonbear and rocket: the published science stories.
        assertEquals(2, count(shelf));
    }
}
