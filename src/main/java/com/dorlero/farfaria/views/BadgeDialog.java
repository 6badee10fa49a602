/*
 * Shows the badge intro layout inside a TransparentDialog. The OK button is the only control
 * wired, and it closes the dialog.
 */
package com.dorlero.farfaria.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.dorlero.farfaria.R;

/**
 * One-time introduction to the reading-level badges, shown before the first story info dialog.
 */
public class BadgeDialog extends TransparentDialog implements View.OnClickListener {

    public BadgeDialog(Context context) {
        super(context);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With a null parent, the root's layout_* attributes in the XML are not applied.
        View root = inflater.inflate(R.layout.popup_badge_intro, null);
        root.findViewById(R.id.faz_button_ok).setOnClickListener(this);

        setContentView(root);
    }

    @Override
    public void onClick(View view) {
        // Closing is all a click does; nothing here records that the intro was seen.
        dismiss();
    }
}
