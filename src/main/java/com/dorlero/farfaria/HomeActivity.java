/*
 * Runs the home screen, which stacks a map container, an overlay container and a bookshelf
 * container. The bottom tab handlers build overlay fragments and commit them through
 * replaceOverlay. The tab buttons' selected state follows the overlay: updateTabSelection runs
 * directly in the subscription flavor, and otherwise runs from the back-stack listener.
 * onNewIntent routes deep-link hosts to the subscribe promo, the reader, theme shelves or
 * promo-code redemption. The sort order is read from preferences in onCreate and written back by
 * setSortOrder. The purchases listener is attached only between onResume and onPause, and
 * subscription changes decide whether Subscribe or Favorites is visible.
 */
package com.dorlero.farfaria;

import android.animation.ObjectAnimator;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.dorlero.farfaria.core.Analytics;
import com.dorlero.farfaria.core.PromoCodeManager;
import com.dorlero.farfaria.core.SessionManager;
import com.dorlero.farfaria.core.SubscriptionManager;
import com.dorlero.farfaria.bookshelf.IntentShelf;
import com.dorlero.farfaria.bookshelf.ShelfEntry;
import com.dorlero.farfaria.session.ShelfHost;
import com.dorlero.farfaria.fragments.BookshelfFragment;
import com.dorlero.farfaria.fragments.FarFariaFragment;
import com.dorlero.farfaria.fragments.FavoritesFragment;
import com.dorlero.farfaria.fragments.HomeFragment;
import com.dorlero.farfaria.fragments.MapFragment;
import com.dorlero.farfaria.fragments.MapOverlayFragment;
import com.dorlero.farfaria.fragments.MenuFragment;
import com.dorlero.farfaria.fragments.MoreFragment;
import com.dorlero.farfaria.fragments.PromoFragment;
import com.dorlero.farfaria.fragments.SortFragment;
import com.dorlero.farfaria.fragments.ThemeResultsFragment;
import com.dorlero.farfaria.fragments.WelcomeFragment;
import com.dorlero.farfaria.helpers.BuildFlags;
import com.dorlero.farfaria.helpers.LayoutUtils;
import com.dorlero.farfaria.helpers.ProgressSyncer;
import com.dorlero.farfaria.requests.StoriesRequest;
import com.dorlero.farfaria.views.modal.ModalContentView;
import com.dorlero.farfaria.views.modal.ModalDialog;
import com.dorlero.farfaria.views.modal.ModalStep;
import com.dorlero.farfaria.views.modal.ParentalDialogs;

/**
 * Acts as the shelf host, the close and bookshelf listener for fragments, the back-stack observer
 * and the subscription listener for this screen.
 */
public class HomeActivity extends FarFariaActivity implements
		FarFariaFragment.BookshelfListener, FarFariaFragment.CloseListener,
		FragmentManager.OnBackStackChangedListener,
		SubscriptionManager.SubscriptionListener, ShelfHost {
	/**
	 * Targets for openDestination; passing null there uses defaultDestination instead.
	 */
	public static enum HomeDestination {
		HOME,
		MAP,
		SUBSCRIBE;
	}

	private Button homeButton;
	private Button exploreButton;
	private Button subscribeButton;
	private Button favoritesButton;
	private Button moreButton;
	private BookshelfFragment activeShelf;
	private View rootLayout;
	/**
	 * The offline dialog currently kept, so that later calls can check isShowing and
	 * onSessionStopped can dismiss it.
	 */
	private ModalDialog modalDialog;
	/**
	 * Changed only by an openSub deep link while billing is ready, and read by
	 * openDestination(null).
	 */
	private HomeDestination defaultDestination = HomeDestination.HOME;

	/**
	 * Starts at TITLE, then onCreate overwrites it from the persisted ordinal when that ordinal is
	 * in range.
	 */
	private StoriesRequest.SortOrder sortOrder = StoriesRequest.SortOrder.TITLE;

	/**
	 * Each button is selected only when the overlay is of its fragment type. A null overlay, or
	 * the plain Fragment that onBookshelfChanged installs, leaves every button unselected.
	 */
	private void updateTabSelection(Fragment overlayFragment) {
		homeButton.setSelected(overlayFragment instanceof HomeFragment);
		exploreButton.setSelected(overlayFragment instanceof MapOverlayFragment);
		subscribeButton.setSelected(overlayFragment instanceof PromoFragment);
		favoritesButton.setSelected(overlayFragment instanceof FavoritesFragment);
		moreButton.setSelected(overlayFragment instanceof MenuFragment);
	}

	private Fragment getOverlayFragment() {
		return getFragmentManager().findFragmentById(R.id.overlay_container);
	}

	private void showOfflineDialog() {
		// While the dialog is already showing, a second call does nothing, so repeated offline
		// events never stack dialogs.
		if (this.modalDialog != null && this.modalDialog.isShowing()) return;

		ModalContentView.ModalContentBuilder contentBuilder = new ModalContentView.ModalContentBuilder()
				.setImage(R.drawable.pop_up_image_offline).setTitle(
						"It looks like you are offline!");
		// Paid users also get a button that dismisses the dialog and opens Favorites; everyone
		// else sees only the explanatory text.
		if (getAppComponent().getPurchases().hasPaidAccess()) {
			contentBuilder.addText(
					"While offline, you can only access stories in your Favorites.");
			contentBuilder.addButton("Go to Favorites", ModalStep.ButtonStyle.NORMAL,
					ModalStep.ButtonAction.DISMISS, new Runnable() {
						@Override
						public void run() {
							onFavoritesTouched(null);
						}
					});
		} else
			contentBuilder.addText("Sorry, only subscribers can read their favorites while offline.");
		// The connect step is added whatever the paid state, and its action calls
		// relaunchAuthentication.
		contentBuilder.addStep(new ModalStep("Connect to FarFaria",
				ModalStep.ButtonStyle.NORMAL, ModalStep.ButtonAction.NONE, new Runnable() {
			@Override
			public void run() {
				relaunchAuthentication();
			}
		}));

		modalDialog = new ModalDialog.ModalDialogBuilder(this).setCancelable(true)
				.addContent(contentBuilder).build();
	}

	/**
	 * While paused, this returns without committing unless forceWhileBackground is true; deep
	 * links set that flag. With add, the overlay fades in quickly when leaving the map overlay and
	 * instantly otherwise. The subscription flavor selects tabs at once and adds no back-stack
	 * entry. Other flavors push an entry, and onBackStackChanged then updates the tabs. With add
	 * false, this is a plain replace with no animation or tab update.
	 */
	public void replaceOverlay(Fragment overlayFragment, boolean add,
			boolean forceWhileBackground) {
		if (isPaused() && !forceWhileBackground)
			return;

		FragmentManager fm = getFragmentManager();
		Fragment previous = getOverlayFragment();

		FragmentTransaction trans = fm.beginTransaction();

		if (add) {
			int enter = previous instanceof MapOverlayFragment ? R.animator.fast_fade_in
					: R.animator.instant_fade_in;
			trans.setCustomAnimations(enter, R.animator.fast_fade_out, enter,
					R.animator.fast_fade_out);
			if (BuildFlags.isSubscriptionFlavor)
				updateTabSelection(overlayFragment);
			else
				trans.addToBackStack(null);
		}

		trans.replace(R.id.overlay_container, overlayFragment);
		trans.commit();
	}

	/**
	 * The normal tab path: animated, and skipped while paused.
	 */
	public void pushOverlay(Fragment overlayFragment) {
		replaceOverlay(overlayFragment, true, false);
	}

	@Override
	public StoriesRequest.SortOrder getSortOrder() {
		return sortOrder;
	}

	/**
	 * Runs after back-stack pushes and pops, so the tab highlight stays in step with whatever
	 * overlay the pop restored.
	 */
	@Override
	public void onBackStackChanged() {
		Fragment overlay = getFragmentManager().findFragmentById(
				R.id.overlay_container);
		updateTabSelection(overlay);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// super receives null instead of savedInstanceState, so the saved bundle is not passed on;
		// the map and overlays are rebuilt below.
		super.onCreate(null);

		initialiseBillingServiceConnection();


        // Kept until the end, where it decides whether any session path runs at all.
        boolean authenticated = ensureAuthenticated();

		setContentView(R.layout.activity_home);
		rootLayout = findViewById(R.id.layout);
		homeButton = (Button) findViewById(R.id.button_home);
		exploreButton = (Button) findViewById(R.id.button_explore);
		subscribeButton = (Button) findViewById(R.id.button_subscribe);
		favoritesButton = (Button) findViewById(R.id.button_favorites);
		moreButton = (Button) findViewById(R.id.button_more);

		// The Home tab appears only in builds that show the upgrade banner; onHomeTouched sends
		// the other builds to Explore.
		homeButton.setVisibility(BuildFlags.showsUpgradeBanner() ? View.VISIBLE
				: View.GONE);

		moreButton.setVisibility(!BuildFlags.showsSubscriptionPrompt() ? View.GONE
				: View.VISIBLE);

		// restore the sort mode (according to persistent settings)
		int savedIndex = SessionManager.getPreferences(getAppComponent()).getInt(
				"jQ", sortOrder.ordinal());
		// An ordinal at or above the enum's size keeps the default; for example, a stored 5 with
		// three sort orders leaves TITLE.
		StoriesRequest.SortOrder[] values = StoriesRequest.SortOrder.values();
		if (savedIndex < values.length) {
			sortOrder = values[savedIndex];
		}

		// Registered before any transaction, so every later back-stack change updates the tabs.
		getFragmentManager().addOnBackStackChangedListener(this);

		// captureFadedScreenshot later draws this container into its bitmap.
		MapFragment mapFragment = new MapFragment();
		getFragmentManager().beginTransaction()
				.replace(R.id.map_container, mapFragment).commit();

		// The launch intent goes through the same deep-link routing as later intents. This happens
		// after the buttons are found, because the handlers may reach updateTabSelection.
		onNewIntent(getIntent());

		// If handleNoNetwork returns true, the started path runs and ends in showOfflineDialog.
		// Otherwise onSessionStopped installs the welcome shelf and fades the layout in.
		if (authenticated) {
			if (handleNoNetwork())
				onSessionStarted();
			else
				onSessionStopped();
		}
	}

	@SuppressWarnings("unused")
	public void onExploreTouched(View unusedView) {
		// A second tap while the map overlay is already up does nothing, so no duplicate fragment
		// is committed.
		if (exploreButton.isSelected() && getOverlayFragment() instanceof MapOverlayFragment)
			return;
		pushOverlay(new MapOverlayFragment());
	}

	@SuppressWarnings("unused")
	public void onFavoritesTouched(View unusedView) {
		if (favoritesButton.isSelected()) return;

		// With no cached stories, a dialog explains how to add favorites and its button leads to
		// Explore; no overlay is pushed and nothing is tracked.
		if (getAppComponent().getStoryCache().countStories() == 0) {
			new ModalDialog.ModalDialogBuilder(this)
					.setCancelable(true)
					.addContent(
							new ModalContentView.ModalContentBuilder()
									.setTitle("Start Reading Your Favorites Offline")
									.addText("Simply tap the \"Favorite\" button at the top of any story and it will be saved to \"My Favorites\" for easy access.")
									.setImage(R.drawable.pop_up_image_my_favorites_empty)
									.addButton("Explore FarFaria",
											ModalStep.ButtonStyle.EXPLORE,
											ModalStep.ButtonAction.DISMISS,
											new Runnable() {
												@Override
												public void run() {
													onExploreTouched(null);
												}
											})).build();
		} else {
			Analytics.instance.trackFavoritesViewed();
			pushOverlay(new FavoritesFragment());
		}
	}

	@SuppressWarnings("unused")
	public void onHomeTouched(View unusedView) {
		// on the free edition, Explore is the same as Home
		if (!BuildFlags.showsUpgradeBanner()) {
			onExploreTouched(unusedView);
			return;
		}
		
		// Reached only in upgrade-banner builds. When offline, the offline dialog appears instead
		// of the Home overlay.
		if (homeButton.isSelected()) return;
		
		if (handleNoNetwork())
			showOfflineDialog();
		else {
			pushOverlay(new HomeFragment());
		}
	}

	@SuppressWarnings("unused")
	public void onMoreTouched(View unusedView) {
		if (moreButton.isSelected() && getOverlayFragment() instanceof MoreFragment) return;
		
		// MoreFragment is pushed only from the runnable handed to the parental dialog, so it
		// appears only if that dialog runs the runnable.
		ParentalDialogs.createParentalDialog(this, new Runnable() {
			@Override
			public void run() {
				pushOverlay(new MoreFragment());
			}
		});
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		// Notification taps are tracked with the whole intent serialised to a URI.
		boolean isNotification = intent.getBooleanExtra("is_notification", false);
		if (isNotification)
			Analytics.instance.trackPushTapped(intent.toUri(0));
		
		Log.d("HomeActivity", "New intent: " + intent);
		// Only intents whose data URI has a host are routed. Every such host, including an unknown
		// one, is first tracked as a deep-link subscribe click, and hosts are compared ignoring
		// case.
		if (intent.getData() != null) {
			String host = intent.getData().getHost();
			if (host != null) {
				Analytics.instance
						.trackSubscribeButtonClicked(Analytics.SubscribeButtonLocation.DEEP_LINK);

				if (host.equalsIgnoreCase("openSub")) {
					// When billing is ready, only the default destination changes, and a later
					// openDestination(null) acts on it. Otherwise the promo overlay is forced in,
					// even while paused.
					if (this.isBillingReady()) {
						this.defaultDestination = HomeDestination.SUBSCRIBE;
					} else {
						replaceOverlay(new PromoFragment(), true, true);
					}
				} else if (host.equalsIgnoreCase("openStory")) {
					String idParam = intent.getData().getQueryParameter("id");
					openReader(idParam, null,
							isNotification ? Analytics.HomeSection.NOTIFICATION : Analytics.HomeSection.URL,
									null, false);
				} else if (host.equalsIgnoreCase("openTheme")) {
					// Offline, the dialog instead of the shelf, as for a tap on a land.
					if (handleNoNetwork()) {
						showOfflineDialog();
						return;
					}
					String themeParam = intent.getData().getQueryParameter("theme");
					// A theme not known to the land repository falls back to a shelf built from
					// the intent itself.
					ShelfEntry entry = getAppComponent().getLandRepository().getLand(themeParam);
					if (entry == null)
						entry = new IntentShelf(intent);
					
					ThemeResultsFragment themeResults = new ThemeResultsFragment();
					Bundle args = new Bundle();
					args.putParcelable("THEME", entry);
					themeResults.setArguments(args);
					replaceOverlay(themeResults, true, true);
				} else if (host.equalsIgnoreCase("redeem")) {
					new PromoCodeManager(this).validateCode(intent.getData().getQueryParameter("code"));
				} else {
					Log.w("HomeActivity", "Don't know how to handle host: " + host);
				}
			}
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Paired with the addListener call in onResume, so subscription callbacks arrive only
		// while the buttons are on screen.
		getAppComponent().getPurchases().removeListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		getAppComponent().getPurchases().addListener(this);
		// Applies the current type at once, because changes made while paused were not delivered.
		onSubscriptionChanged(getAppComponent().getPurchases().getSubscriptionType());
	}

	@SuppressWarnings("unused")
	public void onSubscribeTouched(View unusedView) {
		// The offline check comes before the selected check, so a tap while offline always shows
		// the dialog, even when the promo tab is already selected.
		if (handleNoNetwork()) {
			showOfflineDialog();
			return;
		}
		
		if (subscribeButton.isSelected())
			return;

		Analytics.instance
				.trackSubscribeButtonClicked(Analytics.SubscribeButtonLocation.MAP_FOOTER);
		pushOverlay(new PromoFragment());
	}

	@SuppressWarnings("unused")
	public void onWelcomeTryOneFreeBookTouched(View unusedView) {
		// Removing the shelf with a back-stack entry lets Back bring the welcome shelf back.
		removeBookshelf(true);
	}

	@Override
	protected void onSessionStarted() {
		super.onSessionStarted();
		onSubscriptionChanged(getAppComponent().getPurchases().getSubscriptionType());
		showOfflineDialog();		
	}

	@Override
	protected void onSessionStopped() {
		// Swaps in the welcome shelf, dismisses any offline dialog and fades the root layout from
		// alpha 0 to 1 over 500 ms. Pending stories are synced unless the stored MQ flag is true,
		// and then the progress sync check runs.
		getFragmentManager().beginTransaction()
				.replace(R.id.bookshelf_container, new WelcomeFragment())
				.commit();
		if (this.modalDialog != null && this.modalDialog.isShowing()) {
			this.modalDialog.dismiss();
			this.modalDialog = null;
		}
		
		final long SHOW_DURATION = 500;
		ObjectAnimator.ofFloat(rootLayout, "alpha", 0, 1).setDuration(
				SHOW_DURATION).start();

		if (!SessionManager.getPreferences(this).getBoolean("MQ",
				false))
			getAppComponent().getStoryCache().syncPendingStories();

		new ProgressSyncer(this).checkSync();
	}

	/**
	 * Needs rootLayout already laid out, because Bitmap.createBitmap rejects a zero width or
	 * height. The method draws the map container, lays a full-size radial gradient over it, fades
	 * a strip under the search banner, and returns only the top tallHeight rows, so tallHeight
	 * must not exceed the layout height.
	 */
	public Bitmap captureFadedScreenshot() {
		int width = rootLayout.getWidth();
		int height = rootLayout.getHeight();

		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		View mapContainer = rootLayout.findViewById(R.id.map_container);

		mapContainer.draw(canvas);
		final GradientDrawable gradient = LayoutUtils.createRadialGradient(
				width, height, 1.0f);
		gradient.setShape(GradientDrawable.RECTANGLE);
		gradient.setBounds(0, 0, width, height);
		gradient.draw(canvas);

		// fade the strip below the search banner from opaque to transparent
		int shortHeight = getResources().getDimensionPixelOffset(
				R.dimen.fragment_search_banner_height);
		// For example, a 90 px banner gives fadeHeight 30 and tallHeight 120, so rows 90 to 119
		// fade.
		int fadeHeight = shortHeight / 3;
		int tallHeight = shortHeight + fadeHeight;
		
		for(int y = shortHeight; y < tallHeight; y++) {
			// The alpha falls linearly into the top byte: at y=90 it is 30/30*255=255, at y=105 it
			// is 127, and at y=119 it is 8. The mask then keeps each pixel's RGB and replaces only
			// its alpha.
			int alpha = ((int) ((tallHeight - y) / ((float) fadeHeight) * 255f)) << 24;
			for(int x = 0; x < width; x++) 
				bitmap.setPixel(x, y, (bitmap.getPixel(x, y) & 0x00FFFFFF) | alpha);
		}

		return Bitmap.createBitmap(bitmap, 0, 0, width, tallHeight);
	}

	/**
	 * When offline, only the offline dialog appears. Otherwise the shelf slides up while the
	 * overlay is swapped for an empty Fragment in the same back-stack entry, so one Back pops both
	 * together and restores the earlier overlay.
	 */
	@Override
	public void onBookshelfChanged(BookshelfFragment shelf) {
		if (handleNoNetwork()) {
			showOfflineDialog();
			return;
		}
		
		FragmentManager fm = getFragmentManager();
		FragmentTransaction trans = fm.beginTransaction().setCustomAnimations(
				R.animator.slide_in_from_bottom,
				R.animator.slide_out_to_bottom,
				R.animator.slide_in_from_bottom,
				R.animator.slide_out_to_bottom);

		trans.replace(R.id.bookshelf_container, shelf);

		// wipe the overlay when the shelf is shown
		trans.replace(R.id.overlay_container, new Fragment());

		trans.addToBackStack(null);
		trans.commit();
	}

	@Override
	public void showSortPanel() {
		FragmentManager fm = getFragmentManager();
		FragmentTransaction trans = fm.beginTransaction().setCustomAnimations(
				R.animator.instant_fade_in, R.animator.fast_fade_out,
				R.animator.instant_fade_in, R.animator.fast_fade_out);

		// Uses add rather than replace, so the shelf stays underneath the sort panel and Back
		// removes only the panel.
		trans.add(R.id.bookshelf_container, new SortFragment());

		trans.addToBackStack(null);
		trans.commit();
	}

	/**
	 * Writes the ordinal under the same key onCreate reads, then redraws the shelf currently
	 * registered through setActiveShelf, if there is one.
	 */
	@Override
	public void setSortOrder(StoriesRequest.SortOrder order) {
		sortOrder = order;

		// persist the order setting
		SessionManager.getPreferences(getAppComponent()).edit()
				.putInt("jQ", order.ordinal()).apply();

		if (activeShelf != null) {
			activeShelf.showShelf(order);
		}
	}

	@Override
	public void setActiveShelf(BookshelfFragment b) {
		this.activeShelf = b;
	}

	/**
	 * Fades out whatever fragment is in the bookshelf container. Only when addToBackStack is true
	 * can Back restore it, as it can after the welcome button but not after openDestination.
	 */
	private void removeBookshelf(boolean addToBackStack) {
		FragmentTransaction trans = getFragmentManager()
				.beginTransaction()
				.setCustomAnimations(R.animator.fast_fade_in,
						R.animator.fast_fade_out, R.animator.fast_fade_in,
						R.animator.fast_fade_out)
				.remove(getFragmentManager().findFragmentById(
						R.id.bookshelf_container));

		if (addToBackStack) {
			trans.addToBackStack(null);
		}

		trans.commit();
	}

	@Override
	public void onCloseRequested(Fragment requester) {
		// Fragments that ask to close are handled exactly like the system Back key.
		onBackPressed();
	}

	@Override
	public void onSubscriptionChanged(SubscriptionManager.SubscriptionType subscriptionType) {
		Log.i("HomeActivity", "Subscription type changed to " + subscriptionType);
		// Exactly one of Subscribe and Favorites is visible after each call: paid types show
		// Favorites, all others show Subscribe.
		if (subscriptionType.isPaid()) {
			subscribeButton.setVisibility(View.GONE);
			favoritesButton.setVisibility(View.VISIBLE);
		} else {
			subscribeButton.setVisibility(View.VISIBLE);
			favoritesButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Clears the shelf without a back-stack entry and then goes through the matching tab handler,
	 * so that handler's offline and already-selected checks still apply.
	 */
	public void openDestination(HomeDestination destination) {
		removeBookshelf(false);
		
		if (destination == null)
			destination = defaultDestination;
		
		switch (destination) {
		case HOME:
			onHomeTouched(null);
			break;
		
		case MAP:
			onExploreTouched(null);
			break;
			
		case SUBSCRIBE:
			onSubscribeTouched(null);
			break;
		}
	}
}
