/*
 * Shows a section's items in a ViewPager that seems endless, plus a row of page indicators, and
 * advances one page every six seconds. bind must run before use: it finds the pager and indicator
 * container and sizes them from HomeFragment.Dimensions. It also builds one indicator per item,
 * installs the repeating adapter at its middle position and sets the page margin. Page changes
 * come back through onPageSelected, which maps the pager position to an indicator.
 */
package com.dorlero.farfaria.views;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.Space;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.dorlero.farfaria.AppContext;
import com.dorlero.farfaria.R;
import com.dorlero.farfaria.catalog.model.Section;
import com.dorlero.farfaria.catalog.model.SectionItem;
import com.dorlero.farfaria.fragments.HomeFragment;
import com.dorlero.farfaria.fragments.HomeFragment.Dimensions;

import java.util.ArrayList;
import java.util.List;

public class CarouselView extends LinearLayout implements ViewPager.OnPageChangeListener {
	/**
	 * A pager adapter that infinitely repeats every item in the provided
	 * list of {@link SectionItem}s.
	 */
	private class CarouselPagerAdapter extends PagerAdapter {
		/**
		 * Stored as given; each page shows items[position % items.length].
		 */
		private final SectionItem[] items;

		CarouselPagerAdapter(SectionItem[] items) {
			this.items = items;
		}

		@Override
		public int getCount() {
			// Repeats the list 100000 times, so 4 items give 400000 pages and an empty array gives
			// 0 pages.
			return items.length * 100000;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the page view itself as its key, so an identity comparison
			// is enough.
			return view == object;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// Each page is a new BookCoverView bound to the item at position modulo the item
			// count, loading images through the owning fragment's session image loader.
			BookCoverView bookCoverView = new BookCoverView(getContext(), owner);

			AppContext app = owner.getFarFariaApp();
			assert app != null;
			bookCoverView.bind(items[position % items.length],
					   app.getSession().getImageLoader());

			container.addView(bookCoverView);

			return bookCoverView;
		}

		/**
		 * @return The position in the middle of the repeated items to start at.
		 */
		int getStartPosition() {
			// Starting in the middle leaves a long run of pages in both directions; with 4 items
			// it is 200000, and 200000 % 4 = 0, so the first item shows first.
			return items.length * 100000 / 2;
		}
	}

	/** The view pager that displays the individual items. */
	public ViewPager pager;

	/**
	 * The container to place little indicators in.
	 */
	public ViewGroup indicatorContainer;

	/**
	 * Set by bind and used by instantiateItem to reach the app session.
	 */
	public HomeFragment owner;
	/**
	 * One indicator per section item, in order, so a position modulo its size is the indicator
	 * index.
	 */
	public List<View> pageIndicators = new ArrayList<>();

	public CarouselView(Context context) {
		super(context);
	}

	public CarouselView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CarouselView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void onPageScrolled(int i, float v, int i2) {
	}

	@Override
	public void onPageSelected(int i) {
		// The pager position modulo the indicator count gives the item index; position 200005 with
		// 4 indicators selects indicator 1, and Math.max keeps the divisor at least 1 when there
		// are no indicators.
		selectIndicator(i % Math.max(pageIndicators.size(), 1));
	}

	@Override
	public void onPageScrollStateChanged(int i) {
	}

	public void bind(Section sectionInfo, HomeFragment fragment, Dimensions scrollDimensions) {
		owner = fragment;

		pager = (ViewPager) findViewById(R.id.carousel);
		indicatorContainer = (ViewGroup) findViewById(R.id.carousel_page_indicators);

		// Size the pager to the carousel height.
		pager.getLayoutParams().height = scrollDimensions.carouselHeight;
		indicatorContainer.removeAllViews();

		// Registered before the adapter and start position are set, so the page changes that
		// follow update the indicators.
		pager.setOnPageChangeListener(this);
		scheduleAutoScroll();

		// Set indicators
		indicatorContainer.removeAllViews();
		pageIndicators.clear();
		for (int i = 0; i < sectionInfo.getItems().length; i++) {
			// A square spacer goes only between indicators, never before the first one, and only
			// when the spacing is positive.
			if (i != 0 && scrollDimensions.indicatorSpacing > 0) {
				indicatorContainer.addView(
						new Space(getContext()),
						scrollDimensions.indicatorSpacing,
						scrollDimensions.indicatorSpacing);
			}
			final View indicator = new View(getContext());
			indicator.setBackgroundResource(R.drawable.home_carousel_page_indicator);
			indicatorContainer.addView(
					indicator,
					scrollDimensions.indicatorSize,
					scrollDimensions.indicatorSize);
			pageIndicators.add(indicator);
		}

		// Set adapter
		CarouselPagerAdapter adapter = new CarouselPagerAdapter(sectionInfo.getItems());
		pager.setAdapter(adapter);
		pager.setCurrentItem(adapter.getStartPosition());
		// Keeps three pages on each side of the current one alive, so neighbouring covers already
		// exist when they slide in.
		pager.setOffscreenPageLimit(3);

		if (scrollDimensions.width == scrollDimensions.minSide) {
			pager.setPageMargin(0);
		} else {
			// Pull the pages together by the difference between width and minSide.
			DisplayMetrics metrics = new DisplayMetrics();
			((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE))
					.getDefaultDisplay().getMetrics(metrics);

			// A negative margin makes neighbouring pages overlap by the width excess minus a small
			// gap; width 600, minSide 400 and density 2 give 10 - 200 = -190 px.
			int adjust = scrollDimensions.width - scrollDimensions.minSide;
			int offset = (int) (5 * metrics.density);	//pad a little
			pager.setPageMargin(offset - adjust);
		}
	}

	/**
	 * Marks only indicator i as selected; an index outside the list clears all of them.
	 */
	public void selectIndicator(int i) {
		for (int j = 0; j < pageIndicators.size(); j++) {
			pageIndicators.get(j).setSelected(j == i);
		}
	}

	private void scheduleAutoScroll() {
		// The runnable re-posts itself after each step, so the pager moves one page right every
		// 6000 ms with no stop condition.
		pager.postDelayed(new Runnable() {
			@Override
			public void run() {
				pager.arrowScroll(View.FOCUS_RIGHT);
				scheduleAutoScroll();
			}
		}, 6 * 1000);
	}
}
