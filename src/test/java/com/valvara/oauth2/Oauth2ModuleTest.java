/*
 * Robolectric tests of Oauth2Module: its credential map, a gzip text round trip, Google sign-in
 * through its ProxyActivity, its screen-off receiver, and its relay activity. Sign-in results
 * depend on the static account given to the stub SignInActivity, where null plays a cancelled or
 * empty chooser. Results reach the test as maps fired on googleAuthComplete or googleAuthError.
 */
package com.valvara.oauth2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.SignInActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.appcelerator.titanium.TiRootActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Oauth2ModuleTest {
	private TiRootActivity root;
	private Oauth2Module module;
	private final List<Object> events = new ArrayList<>();

	@Before
	public void setUp() {
		// The module's sign-in starts ProxyActivity from this root activity, and that is where the
		// tests pick up the started intent.
		root = Robolectric.buildActivity(TiRootActivity.class).setup().get();
		module = new Oauth2Module();
	}

	@Test
	public void credentialsRoundTrip() {
		module.setCredentials("reader", "reader@example.com");
		// The second argument is stored under "password".
		HashMap credentials = module.getCredentials();
		assertEquals("reader", credentials.get("username"));
		assertEquals("reader@example.com", credentials.get("password"));
	}

	@Test
	public void decompressReturnsTheCompressedText() throws IOException {
		// Two-byte characters that straddle the 32-byte reads.
		String text = "Ünïcödé stöŕÿ — ça marche, ½ € ✓ ".repeat(4);
		// Repeating the text four times makes it span several reads during decompression.
		assertEquals(text, module.decompress(module.compress(text)));
	}

	@Test(expected = IOException.class)
	public void decompressRejectsNonGzipInput() throws IOException {
		// Input that is not gzip data must raise IOException rather than return text.
		module.decompress("bm90IGd6aXA=");
	}

	@Test
	public void authenticateGoogleFiresCompleteWithTheAccountsToken() {
		SignInActivity.setAccount(new GoogleSignInAccount("id-token-1"));
		module.addEventListener("googleAuthComplete", events::add);
		signInThroughProxy();
		assertEquals(1, events.size());
		// The account's ID token comes back under "code".
		assertEquals("id-token-1", ((Map) events.get(0)).get("code"));
	}

	@Test
	public void cancelledChooserFiresError13() {
		SignInActivity.setAccount(null);
		module.addEventListener("googleAuthError", events::add);
		signInThroughProxy();
		assertEquals(1, events.size());
		// A null account makes sign-in fail with error code 13.
		assertEquals(13, ((Map) events.get(0)).get("code"));
	}

	@Test
	public void silentSignInWithoutAnAccountShowsNoChooser() {
		SignInActivity.setAccount(null);
		module.addEventListener("googleAuthError", events::add);
		module.silentAuthenticateGoogle();
		Intent proxyIntent = shadowOf(root).getNextStartedActivityForResult().intent;
		Oauth2Module.ProxyActivity proxy = Robolectric.buildActivity(Oauth2Module.ProxyActivity.class, proxyIntent).setup().get();
		// Silent sign-in with no account finishes the proxy without showing a chooser, and still
		// fires error 13.
		assertNull(shadowOf(proxy).getNextStartedActivityForResult());
		assertTrue(proxy.isFinishing());
		assertEquals(13, ((Map) events.get(0)).get("code"));
	}

	@Test
	public void pausesKeepOneScreenReceiver() {
		// Pausing twice must not register a second screen-off receiver, and onDestroy removes the
		// one there is.
		module.onPause(root);
		module.onPause(root);
		assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(new Intent(Intent.ACTION_SCREEN_OFF)).size());
		module.onDestroy(root);
		assertEquals(0, shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(new Intent(Intent.ACTION_SCREEN_OFF)).size());
	}

	@Test
	public void relayStartsTargetAndFiresBrowseTo() {
		module.addEventListener("androidBrowseTo", events::add);
		Uri link = Uri.parse("mytsfamily://child/7?tab=stories");
		Oauth2Module.ResumeMyTSApplicationActivity relay = Robolectric.buildActivity(
				Oauth2Module.ResumeMyTSApplicationActivity.class, new Intent(Intent.ACTION_VIEW, link)).create().get();

		Intent started = shadowOf(relay).getNextStartedActivity();
		// The relay forwards the same link data to this activity and fires androidBrowseTo with
		// the link as "url".
		assertEquals("com.jalnorex.myts.family.TsFamilyActivity", started.getComponent().getClassName());
		assertEquals(link, started.getData());
		assertEquals(link.toString(), ((Map) events.get(0)).get("url"));
		assertTrue(relay.isFinishing());
	}

	// As the app runs it: root activity -> ProxyActivity -> sign-in screen -> result back to the proxy.
	private void signInThroughProxy() {
		// Each step's intent is taken from the previous screen's started-for-result record. The
		// sign-in screen's result code and intent are then fed back to the proxy, which must
		// finish.
		module.authenticateGoogle();
		Intent proxyIntent = shadowOf(root).getNextStartedActivityForResult().intent;
		Oauth2Module.ProxyActivity proxy = Robolectric.buildActivity(Oauth2Module.ProxyActivity.class, proxyIntent).setup().get();
		Intent chooser = shadowOf(proxy).getNextStartedActivityForResult().intent;
		SignInActivity screen = Robolectric.buildActivity(SignInActivity.class, chooser).setup().get();
		shadowOf(proxy).receiveResult(chooser, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		assertTrue(proxy.isFinishing());
	}
}
