/*
 * Paged shelf of the stories for one theme, which is read from the fragment arguments under the
 * key "THEME". Each page requests 21 stories using the current sort order and the auth token.
 */
package com.dorlero.farfaria.fragments;

import android.os.Bundle;
import android.view.View;

import com.android.volley.Request;
import com.dorlero.farfaria.core.Analytics;
import com.dorlero.farfaria.bookshelf.ShelfEntry;
import com.dorlero.farfaria.requests.StoriesRequest;

public class ThemeResultsFragment extends PagedResultsFragment {
	private ShelfEntry theme;

	@Override
	protected Request createRequest(int nextPage) {
		return new StoriesRequest(getTheme(), getSortOrder(), this.authManager.getToken(), 21, nextPage, this, this);
	}

	@Override
	public void onResume() {
		super.onResume();

		// MAX_VALUE with no error means no response has arrived yet, so the progress bar is shown;
		// once a page is loaded or an error is shown, it stays hidden.
		if (totalPages == Integer.MAX_VALUE && !errorShown) {
			getProgressBar().setVisibility(View.VISIBLE);
		}
		else {
			getProgressBar().setVisibility(View.GONE);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		Analytics.instance.trackBookshelfViewed(getTheme().getTheme());
	}

	@Override
	protected ShelfEntry getTheme() {
		// The theme is read once and cached, and a missing arguments bundle or missing theme fails
		// immediately.
		if (this.theme == null) {
			Bundle bundle = this.getArguments();
			if (bundle == null) {
				throw new RuntimeException("SBF created without arguments.");
			}

			this.theme = bundle.getParcelable("THEME");
			if (this.theme == null) {
				throw new RuntimeException("SBF created without parceled theme.");
			}
		}
		return this.theme;
	}
}
