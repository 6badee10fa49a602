/*
 * A button whose constructors all apply the Roboto Black typeface through the Fonts helper.
 */
package com.dorlero.farfaria.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import com.dorlero.farfaria.helpers.Fonts;

public class RobotoBlackButton extends Button {
    private void applyTypeface() {
        // In the layout editor preview isInEditMode is true, so the font lookup is skipped and the
        // default typeface is shown there.
        if (isInEditMode()) {
            return;
        }
        setTypeface(Fonts.getRobotoBlack(getContext()));
    }

    public RobotoBlackButton(Context context) {
        super(context);
        applyTypeface();
    }

    public RobotoBlackButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyTypeface();
    }

    public RobotoBlackButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyTypeface();
    }
}
