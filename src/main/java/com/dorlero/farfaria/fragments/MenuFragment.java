package com.dorlero.farfaria.fragments;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import com.dorlero.farfaria.HomeActivity;
import com.dorlero.farfaria.R;

/**
 * Fragment that can be displayed in the HomeActivity's overlay stack. These
 * fragments handle the navigation behavior between the different overlay pages.
 */
public abstract class MenuFragment extends FarFariaFragment {

    /**
     * Set in onAttach, which guarantees it is a HomeActivity.
     */
    private HomeActivity activity;
    private boolean contentReady = false;

    protected HomeActivity getHomeActivity() {
        return activity;
    }

    protected void hideKeyboard() {
        // Does nothing without an activity or when no view has focus.
        if(getActivity() == null) {
            return;
        }
        InputMethodManager inputManager = (InputMethodManager)
                getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

        // check if no view has focus:
        View view = getActivity().getCurrentFocus();
        if (view != null) {
            inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        if(!(activity instanceof HomeActivity)) {
            // This fails fast at attach time rather than on the first navigation call.
            throw new RuntimeException("MenuFragments can only be attached to the HomeActivity "+
                    "(because MenuFragments call goToOverlayFragment() to manage transitions).");
        }
        // Stored before super.onAttach, so the base class's attach work already sees it.
        this.activity = (HomeActivity)activity;
        super.onAttach(activity);
    }

    @Override
    public void onResume() {
        super.onResume();
        // contentReady is set only by setupLayout. A subclass that never calls it fails on its
        // first resume.
        if(!contentReady) {
            throw new RuntimeException("MenuFragment subclasses must call " +
                    "super.onCreateView(layout) in their onCreateView() override method.");
        }
    }

    /**
     * Must be called at some point in onCreateView in any subclass.
     * @param view the fragment's root layout
     */
    public void setupLayout(ViewGroup view) {
        contentReady = true;

        // When clicking outside of the text field to hide the keyboard
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
            }
        });

        // The back button is optional in the layout.
        View backButton = view.findViewById(R.id.button_back);
        if (backButton != null) {
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The keyboard is hidden before going back so that it does not stay open over
                    // the previous page.
                    hideKeyboard();

                    activity.onBackPressed();
                }
            });
        }
    }
}
