/*
 * Inflates the controls drawn over the map and, when the settings ask for it, shows the map hint:
 * its container bounces in after 500 ms and its title and text fade in after 950 ms. Otherwise the
 * hint is hidden. Search button clicks push a SearchFragment onto the HomeActivity overlay stack,
 * and any other click goes to the base fragment's handler.
 */
package com.dorlero.farfaria.fragments;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dorlero.farfaria.HomeActivity;
import com.dorlero.farfaria.R;
import com.dorlero.farfaria.helpers.SettingsHelper;

/**
 * Buttons and UI controls for the map (see {@link MapFragment}).
 */
public class MapOverlayFragment extends FarFariaFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_map_overlay, container, false);

        View mapInstructionsView = view.findViewById(R.id.map_hint);

        // display the animated hint message when the settings ask for it.
        if (SettingsHelper.isMapHintShown(getFarFariaApp())) {
            // Starting fully transparent keeps the hint invisible during the start delay, until
            // the animator reveals it.
            mapInstructionsView.setAlpha(0.0f);
            Animator animator = AnimatorInflater.loadAnimator(getActivity(),
                    R.animator.map_instruction_bounce_in);
            animator.setTarget(mapInstructionsView);
            animator.setStartDelay(500);
            animator.start();

            int[] textIds = new int[] { R.id.map_hint_title, R.id.map_hint_text };
            for(int textId : textIds) {
                animator = AnimatorInflater.loadAnimator(getActivity(), R.animator.fast_fade_in);
                View textView = mapInstructionsView.findViewById(textId);
                textView.setAlpha(0.0f);
                animator.setTarget(textView);
                // The text fades start 450 ms after the container's bounce.
                animator.setStartDelay(950);
                animator.start();
            }
        } else {
            mapInstructionsView.setVisibility(View.GONE);
        }

        // forward button clicks to home activity.
        View searchButton = view.findViewById(R.id.button_search);
        searchButton.setOnClickListener(this);

        return view;
    }

    @Override
    public void onClick(View view) {
        // Casts to HomeActivity, so this fragment has to be shown inside that activity.
        if(view.getId() == R.id.button_search) {
            ((HomeActivity)getActivity()).pushOverlay(new SearchFragment());
        } else {
            super.onClick(view);
        }
    }
}
