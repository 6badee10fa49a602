/*
 * Base for the app's fragments. onAttach picks up whichever of the three listener interfaces the
 * host activity implements, and the setClickListener helpers route view clicks to this fragment's
 * onClick. Because the base onClick throws, any subclass that registers click listeners must
 * override it. listenForGlobalLayout and onGlobalLayout share layoutListenView, which allows one
 * view at a time and unregisters after the first layout, calling onGlobalLayoutReady.
 */
package com.dorlero.farfaria.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.dorlero.farfaria.AppContext;
import com.dorlero.farfaria.FarFariaActivity;
import com.dorlero.farfaria.core.Analytics;
import com.dorlero.farfaria.bookshelf.HistoryItem;
import com.dorlero.farfaria.helpers.ViewUtils;

public abstract class FarFariaFragment extends Fragment implements ViewTreeObserver.OnGlobalLayoutListener, View.OnClickListener {

    /**
     * Used when this fragment needs to request removal from the view
     */
    public interface CloseListener {
        void onCloseRequested(Fragment fragment);
    }

    /**
     * Used to notify about a bookshelf fragment
     */
    public interface BookshelfListener {
        void onBookshelfChanged(BookshelfFragment fragment);
    }

    /**
     * Used to request the display of a book
     */
    public interface BookClickListener {
        void onBookSelected(HistoryItem item, Analytics.HomeSection section, String source, Boolean favorite);
    }

    protected CloseListener closeListener;
    protected BookClickListener bookClickListener;
    protected BookshelfListener bookshelfListener;

    /**
     * The view currently registered for the global layout callback; null when no view is
     * registered.
     */
    private View layoutListenView;

    /**
     * A missing view throws only when required; otherwise the id is skipped.
     */
    protected void setClickListener(ViewGroup viewGroup, int viewId, boolean required) {
        View view = viewGroup.findViewById(viewId);
        if (view == null) {
            if (required) {
                throw new RuntimeException("View does not exist. Id: " + viewId);
            }
        } else {
            setClickListener(view, required);
        }
    }

    /**
     * Calling again with the same view returns early; a different view while one is still pending
     * throws.
     */
    protected void listenForGlobalLayout(View view) {
        if (layoutListenView == view) {
            // Already listening
            return;
        } else if (layoutListenView != null) {
            // Can only listen to one at a time, because onGlobalLayout doesn't send the child
            throw new RuntimeException("listenForGlobalLayout was already called on another view");
        }
        layoutListenView = view;
        ViewTreeObserver viewTreeObserver = view.getViewTreeObserver();
        viewTreeObserver.addOnGlobalLayoutListener(this);
    }

    protected void requireClickListener(View view) {
        setClickListener(view, true);

    }

    /**
     * The cast throws ClassCastException if the host is some other activity type.
     */
    protected FarFariaActivity getFarFariaActivity() {
        return (FarFariaActivity) getActivity();
    }

    /**
     * Returns the application object, or null when not attached to an activity.
     */
    public AppContext getFarFariaApp() {
        if (getActivity() != null) {
            return getFarFariaActivity().getAppComponent();
        } else {
            return null;
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Each interface is optional; a field stays null when the activity does not implement its
        // interface, so callers check for null before use.
        if (activity instanceof CloseListener) {
            closeListener = (CloseListener) activity;
        }
        if (activity instanceof BookClickListener) {
            bookClickListener = (BookClickListener) activity;
        }
        if (activity instanceof BookshelfListener) {
            bookshelfListener = (BookshelfListener) activity;
        }
    }

    @Override
    public void onClick(View view) {
        throw new RuntimeException("Must override FarFariaFragment.onClick (and don't call super.onClick in the override method!)");
    }

    /**
     * Override the onGlobalLayoutReady method instead if you need to listen for layout measurements
     */
    @SuppressWarnings("deprecation")
    @Override
    public final void onGlobalLayout() {
        // The hook runs before the listener is removed, so it fires once per listenForGlobalLayout
        // call, and clearing layoutListenView afterwards lets a new view be registered.
        onGlobalLayoutReady();
        if (layoutListenView == null) {
            throw new RuntimeException("onGlobalLayout() was called even though mGlobalLayoutListenView is unset.");
        } else {
            ViewUtils.removeOnGlobalLayoutListener(this, layoutListenView);
            layoutListenView = null;
        }
    }

    protected void setClickListener(ViewGroup view, int viewId) {
        setClickListener(view, viewId, true);
    }

    protected void setClickListener(View view, boolean required) {
        if (view == null) {
            if (required) {
                throw new RuntimeException("Null view passed to makeThisOnClickListener.");
            }
        } else {
            view.setOnClickListener(this);
        }
    }

    protected void hideView(View child) {
        if (child != null) {
            child.setVisibility(View.GONE);
        }
    }

    /**
     * Opens the URL with an ACTION_VIEW intent so the system picks the handling app; an attached
     * activity is required.
     */
    protected void openUrl(String url) {
        Intent manage = new Intent(Intent.ACTION_VIEW);
        manage.setData(Uri.parse(url));

        Activity activity = getActivity();
        assert activity != null;

        activity.startActivity(manage);
    }
    /**
     * Called once after the registered view's first global layout; empty by default.
     */
    protected void onGlobalLayoutReady() {
        // Will be overridden
    }
}
