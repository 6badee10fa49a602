/*
 * Inflates the faz guide popup into a transparent dialog and hands its web view, progress bar and
 * RainBar to a GradePageLoader, which drives them from then on. The cancel and OK buttons both
 * dismiss the dialog.
 */
package com.dorlero.farfaria.fragments;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.dorlero.farfaria.R;
import com.dorlero.farfaria.views.TransparentDialog;
import com.dorlero.farfaria.views.rainbar.GradePageLoader;
import com.dorlero.farfaria.views.rainbar.RainBar;

/**
 * Dialog showing the faz guide page.
 */
public class FazGuideDialog extends TransparentDialog implements View.OnClickListener {

    public FazGuideDialog(Context context) {
        super(context);

        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewGroup root = (ViewGroup)inflater.inflate(R.layout.popup_faz_guide, null);
        WebView webView = (WebView)root.findViewById(R.id.faz_webview);
        ProgressBar progressBar = (ProgressBar) root.findViewById(R.id.faz_progress_bar);
        RainBar rainBar = (RainBar) root.findViewById(R.id.rainbar);

        root.findViewById(R.id.button_cancel).setOnClickListener(this);
        root.findViewById(R.id.faz_button_ok).setOnClickListener(this);

        // The GradePageLoader is not stored; the dialog keeps no handle to it.
        new GradePageLoader(rainBar, webView, progressBar);

        this.setContentView(root);
    }

    @Override
    public void onClick(View view) {
        // Cancel and OK share this handler, so both close the dialog the same way with no result
        // passed back.
        dismiss();
    }

}
