/*
 * Renders one story page: artwork and text for the chosen side, with the spoken passage
 * highlighted in step with the audio player. For an interactive (StoryPage) page on the left side
 * the view mirrors: it inflates the right layout but shows the page's left background and left
 * text. It listens to the player, so starting playback restarts the highlight loop and pausing
 * stops it and restores plain text. Pages without text show a repeat button that toggles playback,
 * and release unregisters the listener, cancels pending highlights and recycles the artwork.
 */
package com.dorlero.farfaria.views.pageview;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorlero.farfaria.R;
import com.dorlero.farfaria.bookshelf.MediaKey;
import com.dorlero.farfaria.bookshelf.MediaListItem;
import com.dorlero.farfaria.bookshelf.StoryPage;
import com.dorlero.farfaria.bookshelf.Pinspot;
import com.dorlero.farfaria.cache.CacheChain;
import com.dorlero.farfaria.catalog.model.BasePage;
import com.dorlero.farfaria.core.PageAudioPlayer;
import com.dorlero.farfaria.core.ReaderPresenter;
import com.dorlero.farfaria.core.RequestHelper;
import com.dorlero.farfaria.fragments.PagingFragment;
import com.dorlero.farfaria.helpers.LayoutUtils;
import com.dorlero.farfaria.helpers.ViewUtils;
import com.dorlero.farfaria.loader.PageLoader;
import com.dorlero.farfaria.loader.ResultListener;

public class StoryPageView extends AbstractPageView implements PageAudioPlayer.PlaybackListener, View.OnClickListener
{
	private static final int highlightColor = Color.argb(255, 241, 94, 34);

	private final PageAudioPlayer player;
	private final ReaderPresenter controller;
	private final BasePage page;
	private final String text;
	private final TextView pageText;
	private final View repeatButton;
	private final ImageView pageArtwork;

	private Runnable highlightRunnable;

	public static boolean isInteractivePage (BasePage page)
	{
		return page instanceof StoryPage;
	}

	/**
	 * A left-side interactive page is inflated with the right layout; every other case keeps its
	 * side.
	 */
	private static PagingFragment.PageSide resolveLayout(BasePage page, PagingFragment.PageSide side)
	{		
		if (shouldMirror(page, side))
			return PagingFragment.PageSide.RIGHT;
		else
			return side;
	}
	
	private static boolean shouldMirror (BasePage page, PagingFragment.PageSide side)
	{
		return isInteractivePage(page) && side == PagingFragment.PageSide.LEFT;
	}

	public StoryPageView(final Activity activity, BasePage page, RequestHelper requestHelper,
						 PageAudioPlayer player, float textScale, ReaderPresenter controller, PagingFragment.PageSide side)
	{
		// The layout side is resolved before super inflates, while the original side is still used
		// below for the text and artwork choices.
		super(activity, resolveLayout(page, side));
		this.page = page;
		this.player = player;
		this.controller = controller;

		pageArtwork = (ImageView)findViewById(R.id.page_artwork);
		if (pageArtwork != null)
		{
			// Mirrored pages take the StoryPage left background; the cast holds because
			// shouldMirror requires a StoryPage.
			MediaKey coverUri = shouldMirror(page, side) ?
					((StoryPage)page).getLeftBackgroundUri() : page.getBackgroundUri();

			requestHelper.subscribeWithCallback(coverUri,
				new ResultListener<PageLoader, CacheChain>()
				{
					@Override
					public void onSuccess(PageLoader data, CacheChain cache)
					{
						pageArtwork.setImageDrawable(new BitmapDrawable(
								activity.getResources(), cache.loadBitmapWithFallback()));
					}

					@Override
					public void onFailure(PageLoader loader, Exception exception)
					{
					}
				});
		}

		repeatButton = findViewById(R.id.button_repeat);

		pageText = (TextView)findViewById(R.id.page_text);
		if (pageText != null)
		{
			Resources resources = getResources();
			if (resources != null)
				pageText.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.pageview_page_text_overlay_textsize) * textScale);

			if (shouldMirror(page, side))
			{
				// Trailing whitespace is stripped from the mirrored page's text
				String leftText = ((StoryPage)page).getLeftText();
				text = leftText != null ? leftText.replaceAll("\\s+$", "") : null;
			}
			else
				text = page.getText();

			// Right-side text shows only for interactive pages; left and combined sides always
			// qualify.
			Boolean hasText = (side != PagingFragment.PageSide.RIGHT || isInteractivePage(page));

			// Empty or missing text hides the text view and shows the repeat button instead,
			// selected unless the reading mode is READ_MYSELF.
			if (text != null && text.length() > 0 && hasText)
			{
				pageText.setVisibility(VISIBLE);
				pageText.setText(text);

				if (repeatButton != null)
					repeatButton.setVisibility(View.GONE);
			}
			else
			{
				pageText.setVisibility(View.GONE);

				if (repeatButton != null)
				{
					repeatButton.setVisibility(VISIBLE);
					repeatButton.setOnClickListener(this);
					repeatButton.setSelected(controller.getReadingMode() != ReaderPresenter.ReadingMode.READ_MYSELF);
				}
			}
		}
		else
		{
			text = null;
		}

		View background = findViewById(R.id.background);
		if (background != null)
		{
			Point displaySize = LayoutUtils.getDisplaySize(activity);			
			background.setBackgroundColor(Color.RED);
			ViewUtils.setBackground(background, LayoutUtils.createGradientDrawable(
					displaySize.x / 4, displaySize.y / 4));
		}

		// Registered before the first highlight so later onStarted and onPaused calls reach this
		// page; release removes it.
		player.addListener(this);

		// Starts highlighting at once if this is already the player's current page.
		startHighlighting();
	}

	@Override
	protected int getLeftLayout()
	{
		return R.layout.pageview_page_left;
	}

	@Override
	protected int getPortraitLayout()
	{
		return R.layout.pageview_page;
	}

	@Override
	protected int getRightLayout()
	{
		return R.layout.pageview_page_right;
	}

	/**
	 * Runs only for the player's current page, with a text view, text and at least one hotspot.
	 * Each run applies the latest hotspot whose startMillis has passed, then reposts itself for
	 * the next one.
	 */
	public void startHighlighting()
	{
		// Compared by identity, so only the exact page object the player is on gets highlighted.
		if (player.getCurrentPage() != page)
			return;

		if (pageText == null || text == null)
			return;

		final Pinspot[] hotspots = page.getHotspots();

		if (hotspots.length == 0)
			return;

		// A loop still pending, such as the constructor's, is replaced rather than doubled.
		stopHighlight(false);
		highlightRunnable = new Runnable()
		{
			// index is the next hotspot to apply. The catch-up loop relies on hotspots being
			// ordered by startMillis.
			int index = 0;

			public void run()
			{
				Pinspot thisHighlight = hotspots[index];
				long now = player.getPosition();

				// A negative position from the player stops the loop and restores plain text.
				if (now < 0)
				{
					stopHighlight(true);
					return;
				}

				if (now >= thisHighlight.startMillis)
				{
					// Catch-up: with hotspots starting at 0, 500 and 1200 ms and now at 700, index
					// moves to 1 and hotspot 1 is highlighted, then the wait below is 1200 - 700 =
					// 500 ms.
					while (index + 1 != hotspots.length &&
							now >= hotspots[index + 1].startMillis)
					{
						index++;
						thisHighlight = hotspots[index];
					}

					int begin = thisHighlight.begin;
					int length = thisHighlight.length;

					// The span is clamped to the text: with 10 characters, begin 8 and length 5
					// become the span 8 to 10.
					if (begin >= text.length())
						begin = text.length();
					if (begin + length >= text.length())
						length = text.length() - begin;

					Spannable highlighted = new SpannableString(text);
					highlighted.setSpan(
							new ForegroundColorSpan(highlightColor),
							begin, begin + length,
							0);

					pageText.setText(highlighted);

					index++;
					if (index >= hotspots.length)
					{
						// After the last hotspot the loop ends but leaves that highlight in place.
						stopHighlight(false);
						return;
					}
				}

				// If the current hotspot has not started yet, nothing is coloured and the run
				// waits exactly until it does.
				long wait = hotspots[index].startMillis - now;
				postDelayed(this, wait);
			}
		};

		post(highlightRunnable);
	}

	@Override
	public void onStarted(MediaListItem clip)
	{
		startHighlighting();
		// onStarted fires for any clip; the repeat button is selected only when the started clip
		// is this page.
		if (clip == page)
		{
			if (repeatButton != null)
				repeatButton.setSelected(true);
		}
	}

	@Override
	public void onPaused(MediaListItem clip)
	{
		stopHighlight(true);
	}

	@Override
	public void onCompleted(MediaListItem clip)
	{

	}

	public void stopHighlight(boolean resetText)
	{
		if (highlightRunnable != null)
		{
			removeCallbacks(highlightRunnable);
			highlightRunnable = null;
		}

		if (resetText)
		{
			if (pageText != null)
				pageText.setText(text);
		}
	}

	@Override
	public void onClick(View view)
	{
		if (view.getId() == R.id.button_repeat)
			controller.togglePlayback(true);
	}

	@Override
	public void release()
	{
		// Unregistering first keeps a later onStarted from reposting the loop that stopHighlight
		// cancels next.
		player.removeListener(this);
		stopHighlight(false);
		AbstractPageView.releaseImage(pageArtwork);

		super.release();
	}
}
