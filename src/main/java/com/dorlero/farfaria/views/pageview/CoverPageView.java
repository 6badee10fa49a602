/*
 * Builds the cover page of a story: it inflates the cover layout for its side, loads the cover
 * image through requestHelper into the artwork view, fills the byline and level badge, and paints
 * a gradient background sized from the display. Each view is looked up and skipped if the inflated
 * layout lacks it. Tapping the badge or its hitbox calls controller.goBack(), and release recycles
 * the artwork bitmap.
 */
package com.dorlero.farfaria.views.pageview;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorlero.farfaria.R;
import com.dorlero.farfaria.catalog.model.StoryCard;
import com.dorlero.farfaria.cache.CacheChain;
import com.dorlero.farfaria.core.ReaderPresenter;
import com.dorlero.farfaria.core.RequestHelper;
import com.dorlero.farfaria.fragments.PagingFragment;
import com.dorlero.farfaria.helpers.LayoutUtils;
import com.dorlero.farfaria.helpers.LevelBadges;
import com.dorlero.farfaria.helpers.ViewUtils;
import com.dorlero.farfaria.loader.PageLoader;
import com.dorlero.farfaria.loader.ResultListener;

public class CoverPageView extends AbstractPageView implements View.OnClickListener
{
	private final ReaderPresenter controller;
	private final ImageView coverArtwork;

	public CoverPageView(final Activity activity, final RequestHelper requestHelper,
						 final StoryCard coverPage, ReaderPresenter controller, PagingFragment.PageSide side)
	{
		super(activity, side);

		this.controller = controller;

		coverArtwork = (ImageView)findViewById(R.id.cover_artwork);
		if (coverArtwork != null)
		{
			requestHelper.subscribeWithCallback(coverPage.getCoverUri(), new ResultListener<PageLoader, CacheChain>()
			{
				@Override
				public void onSuccess(PageLoader data, CacheChain cache)
				{
					// The image appears only once the cover request succeeds; on failure the
					// artwork is left as the layout set it.
					coverArtwork.setImageDrawable(new BitmapDrawable(
							activity.getResources(), cache.loadBitmapWithFallback()));
				}

				@Override
				public void onFailure(PageLoader loader, Exception exception)
				{
				}
			});
		}

		TextView coverAttrib = (TextView)findViewById(R.id.cover_attrib);
		if (coverAttrib != null)
			coverAttrib.setText(coverPage.getByline().trim());

		View badgeLayout = findViewById(R.id.cover_badge_layout);
		if (badgeLayout != null)
		{
			badgeLayout.setOnClickListener(this);
			LevelBadges.applyBadge(badgeLayout, coverPage.getLevelLetter(), getResources());
		}

		View badgeHitbox = findViewById(R.id.cover_badge_hitbox);
		if (badgeHitbox != null)
			badgeHitbox.setOnClickListener(this);

		View background = findViewById(R.id.background);
		if (background != null)
		{
			Point displaySize = LayoutUtils.getDisplaySize(activity);
			background.setBackgroundColor(Color.RED);
			// The gradient is built at a quarter of the display's width and height, so 1280x800
			// gives 320x200, and as the new background it replaces the red colour set just above.
			ViewUtils.setBackground(background, LayoutUtils.createGradientDrawable(
					displaySize.x / 4, displaySize.y / 4));
		}
	}

	@Override
	protected int getLeftLayout()
	{
		return R.layout.pageview_cover_left;
	}

	@Override
	protected int getPortraitLayout()
	{
		return R.layout.pageview_cover;
	}

	@Override
	protected int getRightLayout ()
	{
		// Right and combined sides share one layout; only the left side differs.
		return R.layout.pageview_cover;
	}

	@Override
	public void release()
	{
		super.release();
		AbstractPageView.releaseImage(coverArtwork);
	}

	@Override
	public void onClick(View view)
	{
		// The badge and its separate hitbox both lead back to the previous screen through the
		// controller.
		if (view.getId() == R.id.cover_badge_layout || view.getId() == R.id.cover_badge_hitbox)
			controller.goBack();
	}
}
