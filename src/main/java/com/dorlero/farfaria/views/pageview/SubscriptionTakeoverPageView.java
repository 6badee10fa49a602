package com.dorlero.farfaria.views.pageview;

import android.content.Context;

import com.dorlero.farfaria.R;
import com.dorlero.farfaria.bookshelf.ViewItem;
import com.dorlero.farfaria.fragments.PagingFragment;

/**
 * Uses the same layout for every side. item is not used by this class. The page is not turnable.
 */
public class SubscriptionTakeoverPageView extends AbstractPageView
{
	public SubscriptionTakeoverPageView(Context c, ViewItem item, PagingFragment.PageSide side)
	{
		super(c, side);
	}

	@Override
	protected int getLeftLayout()
	{
		return R.layout.pageview_subscription_takeover;
	}

	@Override
	protected int getPortraitLayout()
	{
		return R.layout.pageview_subscription_takeover;
	}

	@Override
	protected int getRightLayout ()
	{
		return R.layout.pageview_subscription_takeover;
	}

	@Override
	public boolean isPageTurnable()
	{
		return false;
	}
}
