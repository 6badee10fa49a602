/*
 * Shows the reading-levels screen, whose one guide button opens a dialog on the hosting activity.
 */
package com.dorlero.farfaria.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dorlero.farfaria.R;

public class ReadingLevelsFragment extends MenuFragment
{
    @Override
    public void onClick(View view)
    {
        int id = view.getId();

        // Only the guide button is handled. Any other id reaching onClick does nothing and gets no
        // fallback toast.
        if (id == R.id.button_faz_guide)
            new FazGuideDialog(getActivity()).show();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        ViewGroup view = (ViewGroup)inflater.inflate(R.layout.fragment_more_reading_levels, container, false);
        assert view != null;

        super.setupLayout(view);
        setClickListener(view, R.id.button_faz_guide);
        return view;
    }
}
