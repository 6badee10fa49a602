/*
 * Shows one story's cover tile. bindStory looks up the child views on first use, then sets the
 * 'new' decal and the level badge from a HistoryItem. loadArtwork and loadCover bind first and
 * then fill an image. loadArtwork hands a thumbnail URL to FadingNetworkImageView, fading it in
 * only when the image loader has no cached copy. loadCover subscribes to the cover through
 * RequestHelper and decodes the full image on a background AsyncTask, dropping results that arrive
 * after the view was bound to another story.
 */
package com.dorlero.farfaria.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.dorlero.farfaria.R;
import com.dorlero.farfaria.core.RequestHelper;
import com.dorlero.farfaria.bookshelf.GradeStyle;
import com.dorlero.farfaria.bookshelf.HistoryItem;
import com.dorlero.farfaria.cache.CacheChain;
import com.dorlero.farfaria.catalog.model.StoryRecord;
import com.dorlero.farfaria.loader.PageLoader;
import com.dorlero.farfaria.loader.ResultListener;
import com.dorlero.farfaria.helpers.LevelBadges;

/**
 * A view component for displaying high level information about a
 * particular story.
 */
public class BookView extends RelativeLayout {
	/** Subview showing the cover thumbnail. */
	private FadingNetworkImageView artwork;

	/** View showing the full-resolution cover art. */
	private ImageView fullImage;

	/** View showing the 'new' decal on top of the cover. */
	private ImageView newDecal;

	/** View showing the badge that identifies the reading level. */
	private ImageView badge;
	/**
	 * Text label shown on the badge when the level's style has a negative label color; otherwise
	 * badgeImage is shown instead.
	 */
	private TextView levelText;
	private ImageView badgeImage;

	/** Information about the story displayed by this view. */
	private HistoryItem storyInfo;

	/** The current task fetching the full-resolution artwork. */
	private CoverLoadTask loadTask;

	/** Holds the data passed to {@link CoverLoadTask#doInBackground}. */
	private class CoverRequest {
		/**
		 * The cache chain returned for the cover URI, and the index that is passed to its
		 * getBitmap.
		 */
		CacheChain source;
		int index;
	}

	/**
	 * Task that loads and displays the full cover artwork on a separate thread.
	 */
	private class CoverLoadTask extends AsyncTask<CoverRequest, Void, Bitmap> {
		@Override
		protected Bitmap doInBackground(CoverRequest... requests) {
			// Runs off the main thread, so reading the bitmap from the cache chain does not hold
			// up drawing.
			return requests[0].source.getBitmap(requests[0].index);
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			// Runs on the main thread; AsyncTask skips it for a task cancelled with cancel(true),
			// so a superseded cover is not drawn.
			fullImage.setImageDrawable(new BitmapDrawable(getContext().getResources(), result));
		}
	}

	public BookView(Context context) {
		super(context);
	}

	public BookView(Context context, AttributeSet attrs) {
		super(context, attrs);

	}

	public BookView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Subclasses can override this to use a different decal drawable.
	 */
	protected int getNewDecal() {
		return R.drawable.bookshelf_cover_overlay_new;
	}

	public HistoryItem getStoryInfo() {
		return storyInfo;
	}

	public ImageView getFullImage() {
		return fullImage;
	}

	public void bindStory(HistoryItem storyInfo) {
		// The views are searched only while neither cover view has been found, so the lookup
		// normally happens once per view.
		if (artwork == null && fullImage == null) {
			findViews();
		}

		// A layout without either cover view is rejected; the other children may be missing and
		// their steps are then skipped.
		if (artwork == null && fullImage == null) {
			throw new RuntimeException("Could not find child views in BookView.");
		}

		this.storyInfo = storyInfo;

		if (newDecal != null) {
			if (storyInfo.isNew()) {
				newDecal.setVisibility(View.VISIBLE);
				newDecal.setImageResource(getNewDecal());
			} else {
				newDecal.setVisibility(View.GONE);
			}
		}

		if (badge != null) {
			assert levelText != null;
			assert badgeImage != null;

			char marker = storyInfo.getLevelLetter();
			GradeStyle style = LevelBadges.getBadge(marker);
			badge.setColorFilter(style.getAccentColor(), PorterDuff.Mode.MULTIPLY);
			// A negative label color selects the text label, sized as the dimension times the
			// style's scale (for example 20 px × 1.5 = 30 px); any other value shows the badge
			// image tinted with the title color.
			if (style.getLabelColor() < 0) {
				badgeImage.setVisibility(GONE);
				levelText.setVisibility(VISIBLE);
				float textSize = getResources().getDimension(R.dimen.cover_badge_bookshelf_letter_size);
				levelText.setText(LevelBadges.getLabel(marker));
				levelText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize * style.getScale());
				levelText.setTextColor(style.getTitleColor());
			} else {
				levelText.setVisibility(GONE);
				badgeImage.setVisibility(VISIBLE);
				badgeImage.setColorFilter(style.getTitleColor(), PorterDuff.Mode.MULTIPLY);
			}
		}
	}

	private void findViews() {
		artwork = (FadingNetworkImageView) findViewById(R.id.cover_artwork);
		fullImage = (ImageView) findViewById(R.id.cover_full_artwork);
		newDecal = (ImageView) findViewById(R.id.cover_top_right_decal);
		badge = (ImageView) findViewById(R.id.cover_badge);
		levelText = (TextView) findViewById(R.id.cover_level);
		badgeImage = (ImageView) findViewById(R.id.cover_badge_image);
	}

	public void loadCover(final StoryRecord storyRecord, RequestHelper requestHelper, final int index) {
		bindStory(storyRecord);

		// Clears the previous full-resolution cover so it is not shown while this one loads.
		fullImage.setImageDrawable(null);
		// A cover still loading for a story bound earlier must not draw over this one.
		if (loadTask != null) loadTask.cancel(true);

		requestHelper.subscribeWithCallback(storyRecord.getCoverUri(), new ResultListener<PageLoader, CacheChain>() {
			@Override
			public void onSuccess(PageLoader sender, CacheChain cacheChain) {
				// The view may have been rebound to another story before the cover arrived;
				// comparing by identity drops such a late result.
				if (storyInfo != storyRecord) return;
				// One decode task runs per view; an earlier one is cancelled before the next is
				// started.
				if (loadTask != null) loadTask.cancel(true);

				CoverRequest request = new CoverRequest();
				request.source = cacheChain;
				request.index = index;
				loadTask = (CoverLoadTask) new CoverLoadTask().execute(request);
			}

			@Override
			public void onFailure(PageLoader sender, Exception e) {
			}
		});
	}

	public void loadArtwork(HistoryItem storyInfo, ImageLoader imageLoader) {
		bindStory(storyInfo);

		String url = artworkUrl(storyInfo);
		// Checking the cache first means an image already held by the loader appears at once
		// instead of fading in.
		boolean cached = imageLoader.isCached(url, 0, 0);
		artwork.setImageUrlAnimated(url, imageLoader, !cached);
	}

	/**
	 * Subclasses can override this to choose another URL; here it is the path of the item's media
	 * key.
	 */
	protected String artworkUrl(HistoryItem item) {
		return item.getMediaKey().getPath();
	}
}
