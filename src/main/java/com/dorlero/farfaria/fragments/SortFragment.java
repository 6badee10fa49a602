/*
 * Lets the user pick the shelf sort order from a fixed set of buttons. A static map ties each
 * button id to a SortOrder. onCreateView marks the button of the host's current order as selected
 * and bold. It then hooks every mapped button and the back button to onClick. A click sets the
 * host's order, closes the fragment and logs the choice. The host is taken in onAttach, and
 * onCreateView reads it, so the activity must implement ShelfHost.
 */
package com.dorlero.farfaria.fragments;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.dorlero.farfaria.R;
import com.dorlero.farfaria.core.Analytics;
import com.dorlero.farfaria.session.ShelfHost;
import com.dorlero.farfaria.requests.StoriesRequest;

public class SortFragment extends FarFariaFragment {

	/**
	 * Filled once by the static block when the class loads, before any view exists; SparseArray
	 * keeps the int view ids unboxed.
	 */
	private static final SparseArray<StoriesRequest.SortOrder> sortOrdersById = new SparseArray<StoriesRequest.SortOrder>();
	private ShelfHost listener;

	public SortFragment()
	{

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		ViewGroup root = (ViewGroup)inflater.inflate(R.layout.fragment_sort, container, false);
		assert root != null;
		setClickListener(root, R.id.button_back);
		int id;
		Button b;
		for (int i = 0; i < sortOrdersById.size(); i++)
		{
			id = sortOrdersById.keyAt(i);
			b = (Button)root.findViewById(id);
			// Marks the current order's button as selected.
			if (sortOrdersById.get(id) == listener.getSortOrder())
			{
				b.setSelected(true);
				b.setTypeface(null, Typeface.BOLD);
			}
			requireClickListener(b);
		}
		return root;
	}

	static
	{
		sortOrdersById.put(R.id.sort_row_most_popular, StoriesRequest.SortOrder.POPULARITY);
		sortOrdersById.put(R.id.sort_row_newest, StoriesRequest.SortOrder.PUBLISHED);
		sortOrdersById.put(R.id.sort_row_reading_level, StoriesRequest.SortOrder.READING_LEVEL);
		sortOrdersById.put(R.id.sort_row_title_a_z, StoriesRequest.SortOrder.TITLE);
	}

	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.button_back) {
			this.closeListener.onCloseRequested(this);
		} else {
			// get returns null for any id not in the map, so clicks on other views are ignored.
			StoriesRequest.SortOrder sortOrder = sortOrdersById.get(view.getId());
			if (sortOrder != null) {
				// The host gets the new order before the fragment asks to be closed.
				listener.setSortOrder(sortOrder);
				this.closeListener.onCloseRequested(this);
				Analytics.instance.trackSortOrderChosen(sortOrder);
			}
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// listener is set only when the activity implements ShelfHost.
		if (activity instanceof ShelfHost) {
			this.listener = (ShelfHost)activity;
		}
	}
}
