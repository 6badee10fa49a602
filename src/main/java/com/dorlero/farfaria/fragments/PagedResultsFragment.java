/*
 * Base for bookshelf fragments that fetch stories page by page through a Volley request queue,
 * with the fragment itself as both success and error listener. loadPage asks the subclass's
 * createRequest for the page and queues it through the auth manager's runWhenAuthenticated.
 * onResponse derives the page count from the total result count and hands the stories to addBooks.
 * The first error shows a non-cancelable dialog and sets errorShown, which stops further page
 * loads. resetShelf clears that flag and the page count. onCreate must run before loadPage, since
 * it sets the queue and auth manager.
 */
package com.dorlero.farfaria.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dorlero.farfaria.AppContext;
import com.dorlero.farfaria.R;
import com.dorlero.farfaria.core.AuthenticationManager;
import com.dorlero.farfaria.core.Analytics.HomeSection;
import com.dorlero.farfaria.model.StoryList;
import com.dorlero.farfaria.requests.StoriesRequest;

public abstract class PagedResultsFragment extends BookshelfFragment implements Response.Listener<StoryList>, Response.ErrorListener {
	protected AuthenticationManager authManager;
	private RequestQueue requestQueue;
	private Request pendingRequest;

	/**
	 * Integer.MAX_VALUE means the count is still unknown, so getPageCount sets no limit until the
	 * first response; ThemeResultsFragment also reads this value as "nothing loaded yet".
	 */
	protected int totalPages = Integer.MAX_VALUE;
	protected boolean errorShown;

	// While paused, responses are stashed and processed in onResume.
	private boolean paused = false;
	/**
	 * Only one response is held, so a second one arriving while paused replaces the first.
	 */
	private StoryList pendingResponse = null;

	/**
	 * ThemeResultsFragment passes this fragment as both listeners of the request, which is how its
	 * results reach onResponse and onErrorResponse.
	 */
	protected abstract Request createRequest(int nextPage);

	@SuppressWarnings("unused")
	protected void onResultCountKnown(int totalResults) {
	}

	@Override
	protected void loadPage(int nextPage) {
		Log.d("SBF", "Loading page " + nextPage);

		// Once the error dialog has been shown, paging stops here and the indicator is hidden so
		// it does not keep spinning.
		if (errorShown) {
			hideLoadingIndicator();
			return;
		}

		// Only the most recent request is kept, so resetShelf can cancel only that one. A shelf
		// opened before the sign-in (a link at launch) asks once the session is signed in.
		this.authManager.runWhenAuthenticated(new Runnable() {
			@Override
			public void run() {
				pendingRequest = requestQueue.add(createRequest(nextPage));
			}
		});
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		AppContext app = getFarFariaApp();
		if (app == null) {
			throw new RuntimeException("Couldn't get FarFariaApplication in SBF#onCreate()");
		}

		// The authManager field is filled from getPrefs(). Subclasses read the request token from it.
		this.requestQueue = app.getSession().getRequestQueue();
		this.authManager = app.getPrefs();
	}

	@Override
	public void onErrorResponse(VolleyError error) {
		Log.e("SBF", "VolleyError: " + error);

		// Both indicators are hidden before the activity check, so a failure never leaves a
		// spinner behind.
		getProgressBar().setVisibility(View.GONE);
		hideLoadingIndicator();

		// Bail if our parent activity has been destroyed.
		if (getActivity() == null) {
			return;
		}

		// Show an error message if we haven't already.
		if (!this.errorShown) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setMessage(getString(R.string.bookshelf_load_failed_message));
			builder.setCancelable(false);
			builder.setNegativeButton(R.string.button_okay, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The only button closes the whole fragment through the close listener rather
					// than retrying.
					PagedResultsFragment.this.closeListener.onCloseRequested(PagedResultsFragment.this);
				}
			});
			builder.show();

			this.errorShown = true;
		}
	}

	@Override
	public void onPause() {
		this.paused = true;
		super.onPause();
	}

	@Override
	public void onResume() {
		this.paused = false;
		if (this.pendingResponse != null) {
			// paused is already false here, so onResponse processes the stashed list instead of
			// stashing it again; this happens before super.onResume.
			this.onResponse(this.pendingResponse);
			this.pendingResponse = null;
		}
		super.onResume();
	}

	@Override
	public void onResponse(StoryList response) {
		if (this.paused) {
			this.pendingResponse = response;
			return;
		}

		getProgressBar().setVisibility(View.GONE);
		hideLoadingIndicator();

		// Float division then ceiling, with 21 matching the page size ThemeResultsFragment
		// requests: a count of 45 gives 45 / 21.0 = 2.14, which rounds up to 3 pages; 0 gives 0;
		// integer division would have dropped the partial last page.
		totalPages = (int) Math.ceil(response.getCount() / 21.0F);
		onResultCountKnown(response.getCount());
		addBooks(response.getStories());
	}

	@Override
	protected HomeSection getBookSource() {
		return HomeSection.LAND;
	}

	@Override
	public int getPageCount() {
		return totalPages;
	}

	@Override
	public void resetShelf(StoriesRequest.SortOrder sortOrder) {
		if (this.pendingRequest != null) {
			// Volley does not deliver a cancelled request's response, so stories for the old sort
			// order are not added to the reset shelf.
			this.pendingRequest.cancel();
		}

		// Both values are reset before super.resetShelf, so any reload it starts is neither
		// blocked by errorShown nor capped by the old page count.
		this.totalPages = Integer.MAX_VALUE;
		this.errorShown = false;

		super.resetShelf(sortOrder);
	}
}
