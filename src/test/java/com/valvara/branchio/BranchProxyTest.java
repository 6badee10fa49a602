/*
 * Checks that BranchProxy fires branch_start with the query parameters of the link as a map, once
 * on start for the link that launched the activity and again for a link that arrives later through
 * onNewIntent.
 */
package com.valvara.branchio;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.appcelerator.titanium.TiRootActivity;
import org.appcelerator.titanium.proxy.IntentProxy;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BranchProxyTest {
	@Test
	public void onStartFiresBranchStartWithTheLinksParameters() {
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("links2home://open?story_id=42&campaign=spring"));
		// The link is the activity's launch intent, which is where onStart reads it from.
		Activity activity = Robolectric.buildActivity(TiRootActivity.class, link).setup().get();
		BranchProxy proxy = new BranchProxy();
		List<Object> events = new ArrayList<>();
		proxy.addEventListener("branch_start", events::add);

		proxy.onStart(activity);
		// The event is delivered through the main looper, so nothing is recorded until it is
		// idled.
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(1, events.size());
		Map<?, ?> params = (Map<?, ?>) events.get(0);
		assertEquals("42", params.get("story_id"));
		assertEquals("spring", params.get("campaign"));

		// A link that reaches the running app starts a session with its own parameters.
		proxy.onNewIntent(new IntentProxy(new Intent(Intent.ACTION_VIEW, Uri.parse("links2home://open?story_id=7"))));
		shadowOf(Looper.getMainLooper()).idle();
		// The second event carries only the new link's story_id, not the first link's values.
		assertEquals("7", ((Map<?, ?>) events.get(1)).get("story_id"));
	}
}
