/*
 * Builds the page shown after a story ends: the finished book's cover, title and level badge, and
 * buttons for favourite, library, start over, close and info. BuildFlags decide which parts show:
 * free-trial builds show the info button and hide the button row, and builds without the trial
 * banner hide the footer. onAttach hands the favourite button to the controller as a mirror and
 * release takes it back, while onClick maps each view id to a controller or activity call. The
 * page reports itself as not turnable.
 */
package com.dorlero.farfaria.views.pageview;

import android.content.ComponentName;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.dorlero.farfaria.FarFariaActivity;
import com.dorlero.farfaria.R;
import com.dorlero.farfaria.ReaderActivity;
import com.dorlero.farfaria.bookshelf.HistoryItem;
import com.dorlero.farfaria.bookshelf.ModelItem;
import com.dorlero.farfaria.core.Analytics;
import com.dorlero.farfaria.core.ReaderPresenter;
import com.dorlero.farfaria.core.RequestHelper;
import com.dorlero.farfaria.fragments.PagingFragment;
import com.dorlero.farfaria.helpers.BuildFlags;
import com.dorlero.farfaria.helpers.DeepLinkHelper;
import com.dorlero.farfaria.helpers.LevelBadges;
import com.dorlero.farfaria.loader.ResultListener;
import com.dorlero.farfaria.loader.StoriesLoader;
import com.dorlero.farfaria.model.StoryList;
import com.dorlero.farfaria.views.BookView;

public class PostStoryPageView extends AbstractPageView implements ResultListener<StoriesLoader, StoryList>, View.OnClickListener
{
	private final FarFariaActivity activity;

	private final BookView bookView;
	private final ImageButton favoriteButton;
	private final ReaderPresenter controller;

	public PostStoryPageView(FarFariaActivity activity, ImageLoader imageLoader, RequestHelper requestHelper,
							 ModelItem book, ReaderPresenter controller, PagingFragment.PageSide side)
	{
		super(activity, side);

		this.activity = activity;
		this.controller = controller;

		View infoButton = findViewById(R.id.button_info);
		if (infoButton != null)
		{
			infoButton.setOnClickListener(this);
			// Info and the button row are exclusive: a free-trial build shows only the info
			// button, any other build only the row.
			infoButton.setVisibility(BuildFlags.isFreeTrial ? VISIBLE : GONE);
		}

		View buttonLayout = findViewById(R.id.post_story_page_buttons);
		if (buttonLayout != null)
			buttonLayout.setVisibility(BuildFlags.isFreeTrial ? GONE : VISIBLE);

		// Favorite
		favoriteButton = (ImageButton)findViewById(R.id.button_favorite);
		if (favoriteButton != null)
			favoriteButton.setOnClickListener(this);

		// Library
		ImageButton libraryButton = (ImageButton)findViewById(R.id.button_library);
		if (libraryButton != null)
			libraryButton.setOnClickListener(this);

		// Start Over
		View restartButton = findViewById(R.id.button_start_over);
		if (restartButton != null)
			restartButton.setOnClickListener(this);

		// Close
		View closeButton = findViewById(R.id.button_close);
		if (closeButton != null)
			closeButton.setOnClickListener(this);

		// Book Cover
		bookView = (BookView)findViewById(R.id.book);
		if (bookView != null)
		{
			bookView.loadCover(book.getModel(), requestHelper, 2);

			// Tapping the cover restarts the story only in sandbox builds; see onClick.
			bookView.setOnClickListener(this);
		}

		View badgeLayout = findViewById(R.id.cover_badge_layout);
		if (badgeLayout != null)
		{
			LevelBadges.applyBadge(badgeLayout, book.getModel().getLevelLetter(), getResources());
			badgeLayout.setOnClickListener(this);
		}

		View moreInfo = findViewById(R.id.faz_button_more_info);
		if (moreInfo != null)
			moreInfo.setOnClickListener(this);

		TextView bookTitle = (TextView)findViewById(R.id.book_title);
		if (bookTitle != null)
			bookTitle.setText(book.getModel().getTitle());

		if (!BuildFlags.showsTrialBanner())
		{
			View footerLayout = findViewById(R.id.footer);
			if (footerLayout != null)
				footerLayout.setVisibility(View.GONE);

			View footerBorder = findViewById(R.id.footer_border);
			if (footerBorder != null)
				footerBorder.setVisibility(View.GONE);

			if (side == PagingFragment.PageSide.LEFT)
			{
				if (buttonLayout != null && footerLayout != null)
				{
					// The bottom margin is reduced by the footer's layout height, so 40 with a
					// 60-pixel footer becomes -20; this needs a fixed footer height, and the
					// button row's parent must use margin layout params for the cast.
					ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams)buttonLayout.getLayoutParams();					
					mlp.setMargins(mlp.leftMargin, mlp.topMargin, mlp.rightMargin,
							mlp.bottomMargin - (footerLayout.getLayoutParams()).height);
				}
			}
		}
	}

	@Override
	public void onAttach()
	{
		super.onAttach();

		// The controller keeps this button in step with the favourite state while attached;
		// release clears it by passing null.
		if (favoriteButton != null)
			controller.setFavoriteMirrorButton(favoriteButton);
	}

	@Override
	protected int getLeftLayout()
	{
		return R.layout.pageview_post_story_page_left;
	}

	@Override
	protected int getPortraitLayout()
	{
		return R.layout.pageview_post_story_page;
	}

	@Override
	protected int getRightLayout()
	{
		return R.layout.pageview_post_story_page_right;
	}

	@Override
	public void onSuccess(StoriesLoader data, StoryList result)
	{
		activity.handleNoNetwork();
	}

	@Override
	public void onFailure(StoriesLoader loader, Exception exception)
	{
		Log.w("PSPV", "Couldn't get recommended books");
	}

	/**
	 * Free-trial builds open the story through a deep link; other builds select it in the activity
	 * under the end-of-book recommended section.
	 */
	public void showBookInfo(HistoryItem model)
	{
		if (BuildFlags.isFreeTrial)
			DeepLinkHelper.openStory(activity, model);
		else
			activity.onBookSelected(model, Analytics.HomeSection.EOB_RECOMMENDED, null, false);
	}

	@Override
	public void onClick(View view)
	{
		// Any BookView other than this page's own cover opens that book's info; the cover itself
		// is handled by the sandbox check below.
		if (view instanceof BookView && view.getId() != R.id.book)
			showBookInfo(((BookView)view).getStoryInfo());

		// The checks are independent ifs, so a view runs every branch whose id matches.
		if (view.getId() == R.id.button_favorite)
			controller.toggleFavorite();

		if (view.getId() == R.id.button_start_over)
			controller.restartStory();

		// The activity is cast to ReaderActivity, so the library and close buttons require this
		// page to be hosted by one.
		if (view.getId() == R.id.button_library)
			((ReaderActivity)activity).finishWithResult(this, true);

		if (view.getId() == R.id.button_close)
			((ReaderActivity)activity).onExitTouched(this);

		if (view.getId() == R.id.cover_badge_layout || view.getId() == R.id.faz_button_more_info)
			controller.goBack();

		if (view.getId() == R.id.book && BuildFlags.isSandbox)
			controller.restartStory();

		if (view.getId() == R.id.button_info)
		{
			Intent promoIntent = new Intent().setComponent(
				new ComponentName(activity.getPackageName(), "com.dorlero.farfaria.onebook.OneBookPromoActivity"));
			promoIntent.putExtra("fullscreen", true);
			activity.startActivity(promoIntent);
		}
	}

	@Override
	public boolean isPageTurnable()
	{
		return false;
	}

	@Override
	public void release()
	{
		super.release();

		if (bookView != null)
			AbstractPageView.releaseImage(bookView.getFullImage());

		if (favoriteButton != null)
			controller.setFavoriteMirrorButton(null);
	}
}
