/*
 * Robolectric tests that open ReaderActivity on stories from the stub server, or from the bundled
 * library when offline. Each test first signs up, which installs a fresh AppContext in
 * FarFariaActivity's static field. It then opens the reader and waits until loading ends. Pages
 * are turned with MotionEvents sent to the pager view, with key events, or with taps on the
 * end-card buttons, and main-looper time is advanced by hand so animations and audio progress. The
 * event listener, the media-player info provider and the free-trial flag are static, so setUp and
 * tearDown reset them around each test.
 */
package com.dorlero.farfaria;

import static com.dorlero.farfaria.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.android.vending.billing.InAppBillingService;
import com.dorlero.farfaria.bookshelf.Product2;
import com.dorlero.farfaria.helpers.BuildFlags;
import com.dorlero.farfaria.helpers.FarFariaEventListener;
import com.dorlero.farfaria.views.BadgeDialog;
import com.dorlero.farfaria.views.StoryInfoDialog;
import com.dorlero.farfaria.views.SubscriptionPromoView;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

/**
 * The reader's screens through ReaderActivity on a story from the stub server.
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderActivityTest {
	/**
	 * The AppContext installed by signUp; tests read its preferences and its page audio player.
	 */
	private AppContext app;
	/**
	 * The reader most recently opened or recreated; open and recreate both replace it.
	 */
	private ReaderActivity reader;

	@Before
	public void setUp() throws Exception {
		startServer();
		// The listener is static, so one left by an earlier test would receive this test's events.
		FarFariaActivity.setFarFariaEventListener(null);
		// Every media source the shadow player opens reports a 1000 ms duration and no preparation
		// delay, so each page's audio finishes after one second of looper time.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
	}

	@After
	public void tearDown() {
		FarFariaActivity.setFarFariaEventListener(null);
		// Restores the flag that endCardStartsOverAndLeavesForTheLibrary turns off.
		BuildFlags.isFreeTrial = true;
	}

	/**
	 * A device sign-up on the stub server, as AuthenticationActivity starts it, with a fresh shared
	 * AppContext for this test's application. Subscribed: the stories come from the server; else
	 * the sign-up is refused and the reader is offline (the bundled library).
	 */
	private void signUp(boolean subscribed) throws Exception {
		app = new AppContext(RuntimeEnvironment.getApplication());
		// Activities take their AppContext from this static field, so setting it makes the reader
		// use this test's instance.
		ReflectionHelpers.setStaticField(FarFariaActivity.class, "appComponent", app);
		// A null expiration leaves the device with no subscription; otherwise it expires 86400 s,
		// one day, from now.
		server.setSubscriptionExpiration(app.getApi().getDeviceId(), subscribed ? Instant.now().plusSeconds(86400) : null);
		app.getPrefs().startAuthentication();
		waitFor(() -> app.getPrefs().isReady());
		// The sign-up's outcome must match the subscription given, or the rest of the test would
		// run in the wrong mode.
		assertEquals(subscribed, app.getPrefs().isAuthenticated());
	}

	/** Opens the reader on a story and waits until its artwork is loaded. */
	private ActivityController<ReaderActivity> open(String id) throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ReaderActivity.class)
				.putExtra("com.dorlero.farfaria.StoryId", id).putExtra("favorite", false);
		// setup() runs the full lifecycle, so the reader starts loading the story at once.
		ActivityController<ReaderActivity> controller = Robolectric.buildActivity(ReaderActivity.class, intent).setup();
		reader = controller.get();
		// The reader object exists before its artwork is loaded, so both conditions are needed.
		waitFor(() -> reader.getReader() != null && !reader.findViewById(R.id.loading_overlay).isShown());
		return controller;
	}

	private View pager() {
		// The paging container's first child receives the touches and holds the page views.
		return ((ViewGroup) reader.findViewById(R.id.paging_container)).getChildAt(0);
	}

	private void touch(int action, long down, float x) {
		// All events of one gesture share the same down time and use y = 200 with no meta state,
		// so the pager treats them as a single gesture.
		MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, 200, 0);
		pager().dispatchTouchEvent(event);
		event.recycle();
	}

	private void tapRightEdge(int thenIdleMillis) throws Exception {
		long down = SystemClock.uptimeMillis();
		// A down and an up at the same x, 5 px from the right edge, with no move between them.
		touch(MotionEvent.ACTION_DOWN, down, pager().getWidth() - 5);
		touch(MotionEvent.ACTION_UP, down, pager().getWidth() - 5);
		// 0 ms still runs tasks that are already due but leaves animations unfinished.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(thenIdleMillis));
	}

	/** A drag of 10 px every 100 ms, too slow to fling, then a release. */
	private void slowDrag(int from, int to) {
		long down = SystemClock.uptimeMillis();
		touch(MotionEvent.ACTION_DOWN, down, from);
		// The loop ends only when x equals to exactly, so to minus from must be a multiple of 10.
		// For example, 310 to 10 makes 30 moves over 3 s, and 100 to 130 makes 3 moves.
		for (int x = from; x != to; ) {
			x += Integer.signum(to - from) * 10;
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			touch(MotionEvent.ACTION_MOVE, down, x);
		}
		touch(MotionEvent.ACTION_UP, down, to);
		// Lets the turn or the spring-back animation finish before the page index is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
	}

	private <T extends View> T shown(View root, int id) {
		// Several views can share an id; only one that is shown counts, and null means none is
		// shown.
		for (View view : views(root)) if (view.getId() == id && view.isShown()) return (T) view;
		return null;
	}

	private String pageText() {
		TextView text = shown(pager(), R.id.page_text);
		// Null on pages with no shown text view, such as the lock page.
		return text == null ? null : text.getText().toString();
	}

	@Test
	public void pagesTurnByDragEdgeTapAndKeys() throws Exception {
		signUp(true);
		open("moonbear");
		// Index 0 is the cover, which carries the attribution line checked next.
		assertEquals(4, reader.getReader().getPageCount());
		assertEquals("Written by Dev Shah\nIllustrated by Finn Cole", ((TextView) shown(pager(), R.id.cover_attrib)).getText().toString());

		// A quick drag to the left turns to the first page.
		long down = SystemClock.uptimeMillis();
		// Five moves of 30 px, 10 ms apart (220, 190, 160, 130, 100), are fast enough to count as
		// a fling.
		touch(MotionEvent.ACTION_DOWN, down, 250);
		for (int x = 220; x >= 100; x -= 30) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			touch(MotionEvent.ACTION_MOVE, down, x);
		}
		touch(MotionEvent.ACTION_UP, down, 100);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		// Dragging left turns forward, from the cover at 0 to page 1.
		assertEquals(1, reader.getReader().getCurrentPageIndex());
		assertEquals("Moon Bear looks up at the moon.", pageText());

		tapRightEdge(600);
		assertEquals(2, reader.getReader().getCurrentPageIndex());
		assertEquals("Goodnight moon, says Moon Bear.", pageText());

		// This build (free trial) also turns pages with the arrow keys.
		reader.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		assertEquals("Moon Bear looks up at the moon.", pageText());

		// Slow drags in portrait: one past half the page turns it, a short one springs back.
		slowDrag(310, 10);
		assertEquals(2, reader.getReader().getCurrentPageIndex());
		slowDrag(100, 130);
		assertEquals(2, reader.getReader().getCurrentPageIndex());
	}

	@Test
	public void readToMePlaysPageAudioAndHighlightsWords() throws Exception {
		signUp(true);
		open("fox");
		reader.findViewById(R.id.button_read_to_me).performClick();
		// Choosing the mode starts the audio preload; the page turn then plays the first page.
		waitFor(() -> ShadowLog.getLogsForTag("REM").stream().anyMatch(item -> item.msg.equals("3/3 audio clips preloaded")));
		// No idle after the tap, so sampling starts as soon as the page begins playing.
		tapRightEdge(0);
		// The highlighted word, sampled every 20 ms while the page's audio plays (the wall clock,
		// which the player's latency estimate reads, kept in step with the looper's).
		List<String> words = new ArrayList<>();
		// At least 40 samples (800 ms), at most 100 (2 s). After the 40th sample, the loop stops
		// as soon as the audio is no longer playing.
		for (int i = 0; i < 100 && (i < 40 || app.getPageAudioPlayer().isPlaying()); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			Thread.sleep(20);
			// While audio plays, it must belong to the page on screen.
			assertTrue(!app.getPageAudioPlayer().isPlaying() || app.getPageAudioPlayer().getCurrentPage() == reader.getReader().getCurrentPage());
			CharSequence text = ((TextView) shown(pager(), R.id.page_text)).getText();
			ForegroundColorSpan[] spans = text instanceof Spanned ? ((Spanned) text).getSpans(0, text.length(), ForegroundColorSpan.class) : new ForegroundColorSpan[0];
			String word = spans.length == 0 ? null : text.subSequence(((Spanned) text).getSpanStart(spans[0]), ((Spanned) text).getSpanEnd(spans[0])).toString();
			// A word is recorded only when it differs from the last one recorded, so repeated
			// samples of the same word collapse. The same word highlighted again later would be
			// recorded twice.
			if (word != null && !word.equals(words.isEmpty() ? null : words.get(words.size() - 1))) words.add(word);
		}
		assertEquals("[The, little, red, fox, woke, up, early]", words.toString());
	}

	@Test
	public void favouriteToggleFiresOnFavorite() throws Exception {
		// As the Titanium module does; without a listener the reader sends no events (the other tests).
		List<String> events = new ArrayList<>();
		FarFariaActivity.setFarFariaEventListener(new FarFariaEventListener() {
			@Override public void onRead(String storyId, String percent, String type) {
				events.add("read " + storyId + " " + percent + " " + type);
			}
			@Override public void onFavorite(String storyId) {
				events.add("favorite " + storyId);
			}
		});
		// The listener is set before sign-up and opening, so the read event sent on opening is
		// captured too.
		signUp(true);
		open("fox");
		View favorite = reader.findViewById(R.id.button_favorite);
		favorite.performClick();
		assertTrue(favorite.isActivated());
		favorite.performClick();
		assertFalse(favorite.isActivated());
		// Opening sends one read event with percent 0 and type 0; each click then sends the same
		// favorite event, whether it adds or removes.
		assertEquals("[read fox 0 0, favorite fox, favorite fox]", events.toString());
	}

	@Test
	public void endCardStartsOverAndLeavesForTheLibrary() throws Exception {
		// With the free trial off, the story is read in full and the end card is reached.
		BuildFlags.isFreeTrial = false;
		signUp(true);
		open("moonbear");
		// Three taps from the cover at 0 reach the end card at index 3.
		for (int i = 0; i < 3; i++) tapRightEdge(600);
		assertEquals(3, reader.getReader().getCurrentPageIndex());
		shown(pager(), R.id.button_start_over).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		assertEquals(0, reader.getReader().getCurrentPageIndex());
		// Starting over shows the reading-mode choice again.
		assertTrue(reader.findViewById(R.id.reading_mode_overlay).isShown());

		reader.findViewById(R.id.button_read_myself).performClick();
		for (int i = 0; i < 3; i++) tapRightEdge(600);
		shown(pager(), R.id.button_library).performClick();
		assertTrue(reader.isFinishing());
		assertEquals(13107, shadowOf(reader).getResultCode());
		assertTrue(shadowOf(reader).getResultIntent().getBooleanExtra("toLibrary", false));
	}

	@Test
	public void storyInfoDialogFollowsTheBadgeIntro() throws Exception {
		signUp(true);
		open("fox");
		shown(pager(), R.id.cover_badge_layout).performClick();
		Dialog intro = ShadowDialog.getLatestDialog();
		assertTrue(intro instanceof BadgeDialog);
		// Confirming the badge intro is what leads on to the story info dialog.
		intro.findViewById(R.id.faz_button_ok).performClick();
		// Lets the info dialog, shown after the intro closes, be created.
		shadowOf(Looper.getMainLooper()).idle();
		Dialog info = ShadowDialog.getLatestDialog();
		assertTrue(info instanceof StoryInfoDialog && info.isShowing());
		assertEquals("100AD", ((TextView) info.findViewById(R.id.faz_detail_score_value)).getText().toString());
		assertEquals("20", ((TextView) info.findViewById(R.id.faz_detail_word_count_value)).getText().toString());
	}

	@Test
	public void secondReadOfTheDayShowsThePreviewAndTheLockPage() throws Exception {
		// Offline (no subscription): the bundled story; the first read of the day is whole.
		signUp(false);
		open("fox");
		// The first read of the day shows all 5 pages of the bundled story.
		assertEquals(5, reader.getReader().getPageCount());
		reader.onBackPressed();

		open("fox");
		// The second read of the day gets a shorter, 3-page version: the cover, a preview page and
		// the lock page.
		assertEquals(3, reader.getReader().getPageCount());
		tapRightEdge(600);
		assertEquals("The little red fox woke up early.", pageText());
		tapRightEdge(600);
		// On the lock page no page text is shown, and the loading overlay stays visible behind the
		// takeover.
		assertTrue(shown(pager(), R.id.page_text) == null && reader.findViewById(R.id.loading_overlay).isShown());
		View close = reader.findViewById(R.id.button_close_takeover);
		assertTrue(((ViewGroup) close.getParent()).getChildAt(1) instanceof SubscriptionPromoView && close.isShown());
		close.performClick();
		assertTrue(reader.isFinishing());
		assertEquals(13107, shadowOf(reader).getResultCode());
		// The default here is true, so a false result means the extra is present and set to false.
		assertFalse(shadowOf(reader).getResultIntent().getBooleanExtra("toLibrary", true));
	}

	@Test
	public void purchaseOnTheLockPageOfARecreatedReaderUnlocksTheStory() throws Exception {
		// Registers the monthly subscription product and its price with the test billing service.
		InAppBillingService.addProduct(Product2.MONTHLY.getSku(), "subs", "$4.99");
		// Binding to the store's billing action in its package returns this service's binder, so
		// the reader's billing helper connects to it.
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
				new Intent(InAppBillingService.ACTION_BIND).setPackage("com.android.vending"),
				new ComponentName("com.android.vending", InAppBillingService.class.getName()),
				Robolectric.setupService(InAppBillingService.class).onBind(null));
		// What AuthenticationActivity does as it finishes: the store's products may load.
		Product2.loadedLatch.countDown();
		// Offline, so the first open uses up the day's full read and the second open ends at the
		// lock page.
		signUp(false);
		open("fox");
		reader.onBackPressed();
		ActivityController<ReaderActivity> controller = open("fox");
		tapRightEdge(600);
		// Two taps move from the cover through the preview to the lock page.
		tapRightEdge(600);

		// Recreated (as by a rotation) on the lock page, with the locked story's saved state; then paid.
		reader = controller.recreate().get();
		// The recreated reader must restore the billing state it saved before the purchase can be
		// replayed.
		waitFor(() -> reader.getReader() != null && reader.getBillingHelper().getState().getPrevious() != null);
		WebView web = reader.findViewById(R.id.web_view);
		// Sends the purchase link the lock page's web view would load, as if the monthly option
		// had been chosen there.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "subscription:##sendToApp##monthly");
		// completePurchase supplies the result intent the store would return for the finished
		// purchase.
		shadowOf(reader).callOnActivityResult(22405, Activity.RESULT_OK, InAppBillingService.completePurchase());
		shadowOf(Looper.getMainLooper()).idle();

		// Unlocked, the story again has all 5 pages, as on the first read.
		assertEquals(5, reader.getReader().getPageCount());
	}
}
