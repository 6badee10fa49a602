/*
 * Base for reader pages: the constructor inflates the subclass's layout for the requested page
 * side into this FrameLayout, or adds a plain white view when no layout applies. Subclasses hook
 * onAttach and release, and use releaseImage to free artwork bitmaps when released.
 */
package com.dorlero.farfaria.views.pageview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.dorlero.farfaria.fragments.PagingFragment;

public abstract class AbstractPageView extends FrameLayout
{
	/**
	 * Detaches the drawable before recycling so the ImageView never draws a recycled bitmap; other
	 * drawables are only detached, and a null image is ignored.
	 */
	protected static void releaseImage(ImageView image)
	{
		if (image != null)
		{
			Drawable drawable = image.getDrawable();
			image.setImageDrawable(null);

			if (drawable instanceof BitmapDrawable)
			{
				BitmapDrawable bitmapDrawable = (BitmapDrawable)drawable;
				if (bitmapDrawable.getBitmap() != null)
					bitmapDrawable.getBitmap().recycle();
			}
		}
	}

	public int pageIndex = -1;

	public AbstractPageView(Context context, PagingFragment.PageSide side)
	{
		super(context);

		// Stays 0 when side matches none of the three cases, which selects the white placeholder
		// below.
		int layout = 0;
		
		if (side == PagingFragment.PageSide.LEFT)
			layout = getLeftLayout();
		else if (side == PagingFragment.PageSide.RIGHT)
			layout = getRightLayout();
		else if (side == PagingFragment.PageSide.COMBINED)
			layout = getPortraitLayout();

		if (layout != 0)
		{
			LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = inflater.inflate(layout, null, false);
			assert view != null;
			addView(view);
		}
		else
		{
			View view = new View(context);
			view.setBackgroundColor(Color.WHITE);
			addView(view, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		}
	}

	protected abstract int getLeftLayout ();
	protected abstract int getPortraitLayout ();
	protected abstract int getRightLayout ();

	public void onAttach()
	{
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev)
	{
		// A page rotated about Y is mid-turn; returning false keeps touches from reaching its
		// children until it is flat again.
		if (this.getRotationY() != 0.0f)
			return false;

		return super.dispatchTouchEvent(ev);
	}

	public void release()
	{
	}

	public boolean isPageTurnable()
	{
		return true;
	}
}
