package com.dorlero.farfaria;

import static com.dorlero.farfaria.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

/**
 * Read to me on the bundled story, offline: the media address is the one the bundle was made for,
 * which does not answer here, so the page's audio comes from the bundled assets (AssetCache). A
 * class of its own: MediaKey reads the media address once per JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderBundledAudioTest {

	@Test
	public void readToMePlaysTheBundledAudioOffline() throws Exception {
		startServer();
		ApiConfig.ALT_URL = "https://media.storybooks.example";
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		// No subscription: the device sign-up is refused and the reader opens the bundled library.
		AppContext app = new AppContext(RuntimeEnvironment.getApplication());
		ReflectionHelpers.setStaticField(FarFariaActivity.class, "appComponent", app);
		app.getPrefs().startAuthentication();
		waitFor(() -> app.getPrefs().isReady());
		assertFalse(app.getPrefs().isAuthenticated());

		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ReaderActivity.class)
				.putExtra("com.dorlero.farfaria.StoryId", "fox").putExtra("favorite", false);
		ReaderActivity reader = Robolectric.buildActivity(ReaderActivity.class, intent).setup().get();
		waitFor(() -> reader.getReader() != null && !reader.findViewById(R.id.loading_overlay).isShown());
		reader.findViewById(R.id.button_read_to_me).performClick();

		// A tap on the page's right edge turns to the first page and plays its audio.
		View pager = ((ViewGroup) reader.findViewById(R.id.paging_container)).getChildAt(0);
		long down = SystemClock.uptimeMillis();
		for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
			MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, pager.getWidth() - 5, 200, 0);
			pager.dispatchTouchEvent(event);
			event.recycle();
		}
		assertEquals(1, reader.getReader().getCurrentPageIndex());

		// The highlighted word, sampled every 20 ms while the page's audio plays.
		List<String> words = new ArrayList<>();
		for (int i = 0; i < 100 && (i < 40 || app.getPageAudioPlayer().isPlaying()); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			Thread.sleep(20);
			for (View view : views(pager)) {
				CharSequence text = view.getId() == R.id.page_text && view.isShown() ? ((TextView) view).getText() : "";
				ForegroundColorSpan[] spans = text instanceof Spanned ? ((Spanned) text).getSpans(0, text.length(), ForegroundColorSpan.class) : new ForegroundColorSpan[0];
				String word = spans.length == 0 ? null : text.subSequence(((Spanned) text).getSpanStart(spans[0]), ((Spanned) text).getSpanEnd(spans[0])).toString();
				if (word != null && !word.equals(words.isEmpty() ? null : words.get(words.size() - 1))) words.add(word);
			}
		}
		assertEquals("[The, little, red, fox, woke, up, early]", words.toString());
	}
}
