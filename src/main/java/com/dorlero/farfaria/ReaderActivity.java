/*
 * Shows a single story. onCreate finds the story id, leaving through the escape activity if there
 * is none, and then passes the id through onNewIntent as a synthetic intent. onNewIntent resets
 * the screen to its loading state, decides whether the saved bundle still applies, and asks
 * loadStory for the story after 100 ms. The loader reports back through onSuccess or onFailure. A
 * story that arrives while paused is held until onResume, and showStory then builds a fresh
 * ReaderPresenter and paging fragment. The page audio player pauses and resumes with the lifecycle
 * and is released when a finishing activity is destroyed.
 */
package com.dorlero.farfaria;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Point;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.dorlero.farfaria.core.Analytics;
import com.dorlero.farfaria.core.ReaderPresenter;
import com.dorlero.farfaria.loader.ItemLoader;
import com.dorlero.farfaria.loader.ResultListener;
import com.dorlero.farfaria.catalog.model.Story;
import com.dorlero.farfaria.fragments.PagingFragment;
import com.dorlero.farfaria.helpers.BuildFlags;
import com.dorlero.farfaria.helpers.LayoutUtils;
import com.dorlero.farfaria.helpers.LevelBadges;
import com.dorlero.farfaria.helpers.ViewUtils;
import com.dorlero.farfaria.views.BadgeDialog;
import com.dorlero.farfaria.views.StoryInfoDialog;

public class ReaderActivity extends FarFariaActivity implements
		ReaderPresenter.ReaderProvider, ResultListener<ItemLoader, Story>, View.OnClickListener {
	/**
	 * The id being shown; it is saved as "story_id" and compared with the saved bundle when a new
	 * intent arrives.
	 */
	private String storyId;
	private Story story;
	private ReaderPresenter storyReader;
	private boolean readerPaused = true;
	/**
	 * Set by onSuccess while paused, and consumed by onResume, which then calls showStory.
	 */
	private boolean pendingShow = false;
	/**
	 * Dropped when the intent names a different story, on sandbox re-entry, and once the first
	 * presenter has been built.
	 */
	private Bundle savedState;
	private Boolean favorite;
	private View tipOverlay;
	
	/**
	 * Compares used heap with the maximum heap. For example, 140 MB used of 256 MB gives 0.55,
	 * which is over 0.5, so the image cache is cleared; 100 MB gives 0.39 and nothing happens.
	 */
	private void purgeImageCacheIfLow() {
		long maxMem = Runtime.getRuntime().maxMemory();
		long allocatedMem = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
		double percentUsed = (double) allocatedMem / maxMem;
		
		if (percentUsed > 0.5) {
			Log.w("RA", "Memory low - purging image cache.");
			getAppComponent().getSession().clearImageCache();
		}
	}

	/**
	 * The escape activity is started only when the resource names a class under the app's package;
	 * in every case this activity then finishes.
	 */
	private void finishToEscapeActivity() {
		String className = getString(R.string.escape_activity);
		if (className.startsWith("com.dorlero.farfaria")) {
			Intent escapeIntent = new Intent();
			escapeIntent.setClassName(this, className);
			escapeIntent.putExtra("EXIT", true);
			startActivity(escapeIntent);
		}
		
		finish();
	}
	
	@Override
	public ReaderPresenter getReader() {
		return storyReader;
	}

	@Override
	public void onBackPressed() {
		Log.e("ReaderActivity", "onBackPressed()");
		Intent intent = new Intent();
		intent.putExtra("toLibrary", false);
		setResult(13107, intent);
		finish();
	}

	@Override
	public void onClick(View v) {
		// Both checks run on every click: a tap on the tip overlay hides it, and a tap on the
		// cover badge also hides it and opens the reader dialog.
		if (v == tipOverlay) tipOverlay.setVisibility(View.GONE);

		if (v.getId() == R.id.cover_badge_layout || v.getId() ==  R.id.cover_badge_hitbox){
			tipOverlay.setVisibility(View.GONE);
			showReaderDialog();
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		purgeImageCacheIfLow();

		// super receives null instead of savedInstanceState; that bundle is kept in savedState
		// below for the presenter.
		super.onCreate(null);

		initialiseBillingServiceConnection();

		Bundle params = getIntent().getExtras();
		String storyId = getFixedStoryId();
		// Defaults to false when the intent has no extras.
		Boolean favorite = false;
	
		if (params != null) {
			favorite = params.getBoolean("favorite");
		}

		// A missing extras bundle or a missing id finishes before any layout is set.
		if (storyId == null) {
			if (params == null) {
				finishToEscapeActivity();
				return;
			}
			storyId = params.getString("com.dorlero.farfaria.StoryId");
			if (storyId == null) {
				finishToEscapeActivity();
				return;
			}
		}

		ensureAuthenticated();
		
		this.savedState = savedInstanceState;

		setContentView(R.layout.activity_reader);

		// On recreation, the saved id wins over the intent's id, and a bundle without one escapes.
		if (savedInstanceState != null) {
			String restoredId = savedInstanceState.getString("story_id");
			if (restoredId == null) {
				finishToEscapeActivity();
				return;
			}
			storyId = restoredId;
		}

		// Placed after setContentView because onNewIntent looks up views. FROM_ONCREATE stops the
		// sandbox reset from discarding the state just restored.
		onNewIntent(new Intent().putExtra("com.dorlero.farfaria.StoryId", storyId)
				.putExtra("FROM_ONCREATE", true).putExtra("favorite", favorite));
		
		Point displaySize = LayoutUtils.getDisplaySize(this);

		tipOverlay = findViewById(R.id.faz_tip_overlay);
		tipOverlay.setOnClickListener(this);

		// One gradient drawable serves as the background of all three overlays.
		final GradientDrawable gradient = LayoutUtils.createRadialGradient(
				displaySize.x, displaySize.y, 0.75f);

		ViewUtils.setBackground(findViewById(R.id.reading_mode_overlay), gradient);
		ViewUtils.setBackground(findViewById(R.id.loading_overlay), gradient);
		ViewUtils.setBackground(tipOverlay, gradient);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Always drops the loader subscription; the story is exited and audio released only when
		// finishing, not on a configuration recreate.
		getAppComponent().getAuth().unsubscribe(this);
		if (isFinishing()) {
			if (storyReader != null) 
				storyReader.exitStory();
			getAppComponent().getPageAudioPlayer().release();
		}
	}

	@SuppressWarnings("unused")
	public void onExitTouched(View unusedView) {
		finishWithResult(unusedView, false);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Keys are handled here only in free-trial builds, and every key still reaches super
		// afterwards.
		if (!BuildFlags.isFreeTrial || storyReader == null)
			return super.onKeyDown(keyCode, event);

		Log.e("KEY", "Code:" + keyCode);
		switch (keyCode) {
		case KeyEvent.KEYCODE_DPAD_LEFT:
			storyReader.getViewListener().onStopped();
			break;
		case KeyEvent.KEYCODE_COMMA:
			storyReader.getViewListener().onStopped();
			break;
		case KeyEvent.KEYCODE_PERIOD:
			storyReader.getViewListener().onPlayNext();
			break;
		case KeyEvent.KEYCODE_NUMPAD_0:
			storyReader.getViewListener().onProgressChanged(1);
			break;
		case KeyEvent.KEYCODE_NUMPAD_1:
			storyReader.getViewListener().onProgressChanged(0);
			storyReader.toggleReadingChrome();
			break;
		case KeyEvent.KEYCODE_NUMPAD_2:
			// story info
			storyReader.toggleReadingChrome();
			new StoryInfoDialog(this, story, getAppComponent().getRequestHelper()).show();
			break;

		case KeyEvent.KEYCODE_DPAD_RIGHT:
			storyReader.getViewListener().onPlayNext();
			break;
		case KeyEvent.KEYCODE_SPACE:
			storyReader.togglePlayback(false);
			break;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		
		// Moves the toolbar up by its own height, above the top edge, while the new story loads.
		findViewById(R.id.toolbar).setY(-(getResources().getDimension(R.dimen.reader_toolbar_height)));
		
		findViewById(R.id.reading_mode_overlay).setVisibility(View.GONE);
		findViewById(R.id.loading_overlay).setVisibility(View.VISIBLE);
		((TextView) findViewById(R.id.loading_text))
				.setText(getString(R.string.loading_story));

		Bundle extras = intent.getExtras();
		String storyId = null;
		if (extras != null) {
			storyId = extras.getString("com.dorlero.farfaria.StoryId");
			favorite = extras.getBoolean("favorite");
		}
		
		//  if there is no story ID as an intent extra, 
		//  then a fixed story ID is required
		
		if (storyId == null) {
			if (getFixedStoryId() == null) 
				throw new RuntimeException(
						"ReaderActivity intent doesn't contain a story ID and the app has no fixed story ID");
			else
				storyId = getFixedStoryId();
		}

		// A fixed id, when present, overrides any id from the extras.
		String fixedId = getFixedStoryId();
		if (fixedId != null)
			storyId = fixedId;
		
		// if this intent refers to a different story, do not restore
		// the saved state bundle
		if (savedState != null
				&& !storyId.equals(savedState.getString("story_id"))) {
			savedState = null;
		}

		// if we're a sandbox build, always reset the story state
		// unless we've just been created
		if (BuildFlags.isSandbox
				&& !intent.getBooleanExtra("FROM_ONCREATE", false)) {
			savedState = null;
			getAppComponent().getPageAudioPlayer().release();
		}

		this.storyId = storyId;
		
		// The load runs 100 ms later and reads the field at that moment, so an intent arriving
		// within that window makes both pending runs load the newest id.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				loadStory(ReaderActivity.this.storyId);
			}
		}, 100);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// readerPaused starts true, so a load that finishes before the first resume is held in
		// pendingShow.
		readerPaused = true;
		// Audio pauses only for a real pause, not for rotation or finishing.
		if (!isChangingConfigurations() && !isFinishing())
			getAppComponent().getPageAudioPlayer().pause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		readerPaused = false;
		// A story loaded while paused is shown now; otherwise audio resumes from the presenter's
		// current page.
		if (pendingShow) {
			pendingShow = false;
			showStory();
		} else {
			if (getReader() != null)
				getAppComponent().getPageAudioPlayer().resume(getReader().getCurrentPage());
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		if (this.storyId != null)
			savedInstanceState.putString("story_id", this.storyId);

		// Before any presenter exists, the unconsumed saved bundle is carried forward, so an early
		// rotation does not lose it.
		if (storyReader != null) {
			storyReader.saveState(savedInstanceState);
		} else if (savedState != null) {
			savedInstanceState.putAll(savedState);
			Log.w("RA", "State rescued from SIS");
		}
	}
		
	/**
	 * Expects a presenter to exist. When markIntroSeen returns true, the badge intro appears first
	 * and the story info dialog opens once it is dismissed.
	 */
	public void showReaderDialog() {
		getReader().stopAudio();
		
		if (LevelBadges.markIntroSeen(getAppComponent())) {
			Dialog badgeIntroDialog = new BadgeDialog(this);
			badgeIntroDialog
					.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface arg0) {
							// show after badge dialog is closed
							new StoryInfoDialog(ReaderActivity.this, story,
									getAppComponent().getRequestHelper()).show();
						}
					});
			badgeIntroDialog.show();
		} else {
			// otherwise show immediately
			new StoryInfoDialog(ReaderActivity.this, story,
					getAppComponent().getRequestHelper()).show();
		}
		LevelBadges.markIntroSeen(this);
	}

	@SuppressWarnings("deprecation")
	public void showStory() {
		purgeImageCacheIfLow();
		
		if (story == null)
			throw new RuntimeException("Story must not be null when showStory is called.");
		
		// Spread layouts force sensor landscape, small screens force portrait, and everything else
		// is unspecified; orientation is requested only when it differs from the current one.
		int orientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
		if (story.isSpreadLayout())
			orientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
		else if (LayoutUtils.isSmallScreen(this))
			orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
		if (orientation != getRequestedOrientation())
			setRequestedOrientation(orientation);

		// Any earlier presenter exits before its replacement is built.
		if (storyReader != null)
			storyReader.exitStory();
		storyReader = new ReaderPresenter(this, story,
				findViewById(R.id.layout), savedState, favorite);
		// The saved bundle restores only this first presenter; a later one (after a purchase) asks
		// the purchases.
		savedState = null;

		// The audio button is refreshed only when the player reports that it resumed on the
		// current page.
		if (getAppComponent().getPageAudioPlayer().resume(getReader().getCurrentPage())) {
			storyReader.updateAudioButton();
		}	
		
		getFragmentManager().beginTransaction()
				.setCustomAnimations(R.animator.fast_fade_in, R.animator.fast_fade_out)
				.replace(R.id.paging_container, new PagingFragment()).commit();
	}

	/**
	 * The activity subscribes itself, so results come back to onSuccess or onFailure until
	 * onDestroy unsubscribes it.
	 */
	private void loadStory(String storyId) {
		getAppComponent().getAuth().subscribe(ItemLoader.class, ItemLoader.ofId(storyId), this);
	}

	/**
	 * Returns toLibrary to the caller; a close from the subscription takeover is also tracked.
	 */
	public void finishWithResult(View sourceView, Boolean toLibrary) {
		Log.e("ReaderActivity", "onExitTouched()");
		
		Intent intent = new Intent();
		intent.putExtra("toLibrary", toLibrary);
		if(sourceView.getId() == R.id.button_close_takeover) {
			Analytics.instance.trackCloseSubscriptionPromo();
			setResult(13107, intent);
		}
		setResult(13107, intent);
		finish();
	}
	
	@Override
	public void onSuccess(ItemLoader request, Story story) {
		this.story = story;
		if (readerPaused)
			pendingShow = true;
		else
			showStory();
	}

	@Override
	public void onFailure(ItemLoader request, Exception exception) {
		if (isPaused()) {
			if (!isFinishing()) 
				finish();
		} else {
			new AlertDialog.Builder(this)
					.setMessage(getString(R.string.error_loading_story_message))
					.setPositiveButton(getString(R.string.button_retry),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									loadStory(getIntent().getExtras()
											.getString(
													"com.dorlero.farfaria.StoryId"));
								}
							})
					.setNegativeButton(getString(R.string.button_cancel),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									finish();
								}
							}).show();
		}
	}
	
	/**
	 * Returns null here, so the story id always comes from the intent extras or the saved bundle.
	 */
	private String getFixedStoryId() {
        return null;
    }
}
