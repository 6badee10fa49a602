/*
 * Base for dialogs that show only their content: no title, a transparent background, no dimming
 * behind, full-screen flags and the modal animation style. In onCreate the window is stretched to
 * fill its parent in both directions.
 */
package com.dorlero.farfaria.views;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.dorlero.farfaria.R;

public abstract class TransparentDialog extends Dialog {
    public TransparentDialog(final Context context) {
        super(context);
        // Window features must be requested before any content is added, so this runs here, ahead
        // of a subclass's setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window window = getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        window.getAttributes().windowAnimations = R.style.ModalDialogAnimations;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get the current window attributes
        Window window = getWindow();
        // The attributes are copied, changed and set back through setAttributes, since the window
        // applies a new width and height only when they are set that way.
        WindowManager.LayoutParams windowParams = new WindowManager.LayoutParams();
        windowParams.copyFrom(window.getAttributes());

        // Set the width and height:
        windowParams.width = ViewGroup.LayoutParams.FILL_PARENT;
        windowParams.height = ViewGroup.LayoutParams.FILL_PARENT;

        window.setAttributes(windowParams);
    }
}
