/*
 * Shows at most one welcome modal on the home screen, then sends the home activity on to a
 * destination. On resume, if the billing helper's session is active, the fragment registers as its
 * listener and waits for onChanged. Otherwise it shows the modal straight away. Either path passes
 * the session's previous product to showModal. getModalKind picks which modal to show, and
 * dispatchHomeAction opens a HomeActivity destination and dismisses the intro dialog. onPause
 * unregisters the listener and onDetach dismisses the dialog, so neither outlives the fragment.
 */
package com.dorlero.farfaria.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dorlero.farfaria.FarFariaActivity;
import com.dorlero.farfaria.HomeActivity;
import com.dorlero.farfaria.HomeActivity.HomeDestination;
import com.dorlero.farfaria.R;
import com.dorlero.farfaria.core.Analytics;
import com.dorlero.farfaria.core.SubscriptionManager.SubscriptionType;
import com.dorlero.farfaria.bookshelf.LabeledProduct;
import com.dorlero.farfaria.bookshelf.Session;
import com.dorlero.farfaria.helpers.BuildFlags;
import com.dorlero.farfaria.helpers.LevelBadges;
import com.dorlero.farfaria.helpers.RatingPrompt;
import com.dorlero.farfaria.helpers.RunOnceHelper;
import com.dorlero.farfaria.views.BadgeDialog;
import com.dorlero.farfaria.views.modal.ModalDialog;
import com.dorlero.farfaria.views.modal.WelcomeContentView;

public class WelcomeFragment extends FarFariaFragment implements Session.Listener {
	private ViewGroup container;
	/**
	 * Set only for the intro modal; while it is non-null, showModal returns early, so onResume and
	 * onChanged cannot stack a second intro.
	 */
	private ModalDialog dialog;

	public WelcomeFragment()
	{
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup detachedRoot, Bundle savedInstanceState)
	{
		assert getFarFariaApp() != null;
		container = (ViewGroup)inflater.inflate(R.layout.fragment_welcome, detachedRoot, false);
		return container;
	}

	@Override
	public void onDetach()
	{
		super.onDetach();
		if (dialog != null)
		{
			dialog.dismiss();
			dialog = null;
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();
		assert getFarFariaActivity() != null;
		Session session = getFarFariaActivity().getBillingHelper().getState();
		// The listener is cleared only if this fragment still holds it, so a listener set by
		// another object is left in place.
		if (session.getListener() == this)
		{
			session.setListener(null);
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
		assert getFarFariaActivity() != null;
		Session session = getFarFariaActivity().getBillingHelper().getState();
		if (session.isActive())
		{
			session.setListener(this);
		} else
		{
			showModal(session.getPrevious());
		}
	}

	private ModalKind getModalKind() {
		if (getFarFariaApp() == null) {
			return ModalKind.None;
		}

		SubscriptionType subtype = getFarFariaApp().getPurchases().getSubscriptionType();
		RunOnceHelper once = getFarFariaApp().getRunOnceHelper();

		// The two intros apply to users with no subscription or a free trial, and to every user in
		// beta or subscription-flavor builds.
		if (subtype == SubscriptionType.NO_SUBSCRIPTION || subtype == SubscriptionType.FREE_TRIAL || BuildFlags.isBetaBuild || BuildFlags.isSubscriptionFlavor) {
			// The intro is checked before the badge intro, so when both apply the intro wins.
			if (once.shouldRun("02E0006D-0D81-419C-9582-5CA332C6CA03")) {
				return ModalKind.OneBookPerDayOrEdu;
			}

			if (LevelBadges.markIntroSeen(getFarFariaApp())) {
				return ModalKind.FAZIntro;
			}
		}

		//show the rating reminder once its remind time is reached
		if (RatingPrompt.isRemindTimeReached(this.getActivity())) {
			return ModalKind.EnjoyingFarfariaReminder;
		}

		return ModalKind.None;
	}

	private void dispatchHomeAction(final HomeDestination destination) {
		FarFariaActivity activity = this.getFarFariaActivity();
		// Only HomeActivity can open a destination; under any other activity this just dismisses
		// the dialog.
		if (activity != null && activity instanceof HomeActivity) {
			((HomeActivity)this.getFarFariaActivity()).openDestination(destination);
		}
		if (this.dialog != null) {
			this.dialog.dismiss();
			// Clearing the field lets a later showModal run again.
			this.dialog = null;
		}
	}

	private void showModal(LabeledProduct subscription) {
		if (this.getActivity() == null) {
			return;
		}

		if (this.getFarFariaApp() == null) {
			return;
		}

		if (this.dialog != null) {
			return;
		}

		final ModalKind kind = getModalKind();
		if (kind == ModalKind.None) {
			// With no modal to show, the home activity is told to continue at once, passing a null
			// destination.
			this.dispatchHomeAction(null);
			return;
		}

		// The welcome layout is emptied and hidden before any modal appears.
		this.container.removeAllViews();
		this.container.setVisibility(View.GONE);

		if (kind == ModalKind.OneBookPerDayOrEdu) {
			this.dialog = new ModalDialog.ModalDialogBuilder(this.getActivity())
					.addContentView(WelcomeContentView.create((HomeActivity)getActivity(), subscription, new Runnable() {
						@Override
						public void run() {
							dispatchHomeAction(HomeDestination.SUBSCRIBE);
						}
					}))
					.setCancelable(false)
					.setOnCancel(new Runnable() {
						@Override
						public void run() {
							// Cancelling the intro sends the user to the map instead.
							dispatchHomeAction(HomeDestination.MAP);
						}
					})
					.build();
			Analytics.instance.trackIntroViewed();
		} else if (kind == ModalKind.FAZIntro) {
			// The badge dialog is chained to the guide dialog through dismiss listeners and is not
			// stored in the dialog field, so the early return in showModal does not guard this
			// path.
			Dialog d = new BadgeDialog(this.getActivity());
			d.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					// The badge dialog can be dismissed after the fragment has detached, so the
					// guide is shown only while an activity is still there.
					if (getActivity() != null)
					{
						Dialog d2 = new FazGuideDialog(getActivity());
						d2.setOnDismissListener(new DialogInterface.OnDismissListener() {
							@Override
							public void onDismiss(DialogInterface dialog) {
								dispatchHomeAction(null);
							}
						});
						d2.show();
					}
				}
			});
			d.show();
		} else if (kind == ModalKind.EnjoyingFarfariaReminder) {
			// The rating modal is shown, the remind-later setting is cleared and home dispatch
			// happens right away, without waiting for the rating modal to close.
			RatingPrompt.showRatingModal(this.getFarFariaActivity());
			RatingPrompt.clearRemindLater(this.getActivity());
			dispatchHomeAction(null);
		}
	}

	@Override
	public void onChanged(Session session)
	{
		// Each session change re-runs showModal; the dialog check keeps a second intro from
		// opening while one is showing.
		showModal(session.getPrevious());
	}

	/**
	 * None means no modal, so the home action is dispatched immediately.
	 */
	static enum ModalKind {
		None,
		OneBookPerDayOrEdu,
		FAZIntro,
		EnjoyingFarfariaReminder
	}
}
