/*
 * Builds the "more" menu screen and routes taps on its rows. onCreateView inflates the layout,
 * registers the rows, hides rows and headers according to build flags, and fills the version
 * placeholder in the footer. onClick then maps the tapped view id to feedback, an overlay
 * fragment, a promo code dialog, a web page, a share chooser or a rating modal.
 */
package com.dorlero.farfaria.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.dorlero.farfaria.FarFariaActivity;
import com.dorlero.farfaria.R;
import com.dorlero.farfaria.helpers.BuildFlags;
import com.dorlero.farfaria.helpers.RatingPrompt;
import com.dorlero.farfaria.core.Analytics;
import com.dorlero.farfaria.core.PromoCodeManager;

public class MoreFragment extends MenuFragment implements View.OnClickListener
{
    @Override
    public void onClick(View view)
    {
        FarFariaActivity activity = getFarFariaActivity();
        // The handler returns when the fragment is detached, since several branches need the
        // activity.
        if (activity == null)
            return;

        int id = view.getId();

        if (id == R.id.menu_row_feedback)
        {
            getFarFariaApp().getFeedbackHelper().sendFeedback(getActivity(), this.getString(R.string.feedback_email_subject));
        }

        else if (id == R.id.menu_row_reading_levels)
        {
            Analytics.instance.trackPmReadingLevelsViewed();
            // The analytics event is logged before the overlay is pushed. Overlays go onto the
            // home activity and sit on top of this screen rather than replacing it.
            getHomeActivity().pushOverlay(new ReadingLevelsFragment());
        }

        else if (id == R.id.menu_row_enter_promo_code)
            new PromoCodeManager(activity).showPromoCodeDialog();

        else if (id == R.id.menu_row_login)
            getHomeActivity().pushOverlay(new LoginFragment());

        else if (id == R.id.menu_banner_title)
        { } // No action.

        else if (id == R.id.menu_row_farfaria_blog)
        {
            Analytics.instance.trackPmBlogViewed();
            // Both web rows log an analytics event, then open their page through openUrl.
            openUrl("http://blog.storyapp.example/");
        }

        else if (id == R.id.menu_row_legal_and_privacy)
        {
            Analytics.instance.trackPmPrivacyViewed();
            openUrl("http://www.storyapp.example/privacy.html");
        }
        else if (id == R.id.menu_row_share)
            shareApp();

        else if (id == R.id.menu_row_enjoying_farfaria)
        {
            Analytics.instance.trackPmEnjoyingViewed();
            RatingPrompt.showRatingModal(getFarFariaActivity());
        }

        else
        {
            // Fallback for buttons without an action.
            assert getActivity() != null;

            // The toast text is a fixed literal, not a string resource.
            Toast.makeText(getActivity(), "No action for this button.", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        ViewGroup view = (ViewGroup)inflater.inflate(R.layout.fragment_more, container, false);
        assert view != null;

        // These ids line up with the branches in onClick. A new row needs both a registration here
        // and a branch there. A row that is not registered does nothing, and a registered row
        // without a branch shows the toast.
        setClickListener(view, R.id.menu_row_feedback);
        setClickListener(view, R.id.menu_row_reading_levels);
        setClickListener(view, R.id.menu_row_enter_promo_code);
        setClickListener(view, R.id.menu_row_login);
        setClickListener(view, R.id.menu_row_farfaria_blog);
        setClickListener(view, R.id.menu_row_legal_and_privacy);
        setClickListener(view, R.id.menu_row_share);
        setClickListener(view, R.id.menu_row_enjoying_farfaria);

        // Hide share unless this is a free build.
        if (!BuildFlags.isFreeBuild())
        {
            hideView(view.findViewById(R.id.menu_row_share));
            hideView(view.findViewById(R.id.menu_separator_share));
        }

        // Hide promo code for non-restore builds.
        if (!BuildFlags.allowsRestore())
        {
            hideView(view.findViewById(R.id.menu_row_enter_promo_code));
            hideView(view.findViewById(R.id.menu_separator_enter_promo_code));
        }

        // The rating prompt is only available for the Google Play distribution.
        if (!BuildFlags.isGooglePlayBuild())
            hideView(view.findViewById(R.id.menu_row_enjoying_farfaria));

        // Hide "Settings" section header for no-purchase apps
        if (BuildFlags.noPurchases)
            hideView(view.findViewById(R.id.menu_section_header_settings));

        // Hide the non-edu options for the beta app.
        if (BuildFlags.isBetaBuild)
            hideView(view.findViewById(R.id.menu_non_edu_options));

        // Update the version string.
        TextView versionStringLabel = (TextView)view.findViewById(R.id.menu_footer_version_string);
        assert versionStringLabel != null;

        // Every "[VER]" in the layout text is replaced with the version name from the feedback
        // helper. If the label has no text, it is left unchanged.
        CharSequence currentText = versionStringLabel.getText();
        if (currentText != null)
        {
            String versionName = getFarFariaApp().getFeedbackHelper().getVersionName();
            currentText = currentText.toString().replace("[VER]", versionName);
            versionStringLabel.setText(currentText);
        }

        super.setupLayout(view);
        return view;
    }

    private void shareApp()
    {
        // The share start is tracked before the chooser appears, so it is counted even when the
        // user cancels.
        Analytics.instance.trackShareStarted(Analytics.ShareType.APP, null, 0);

        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, "FarFaria has turned my kid into a bookworm! Get unlimited reading with FarFaria today. ".concat("https://www.storyapp.example"));
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Have you tried FarFaria?");
        // The chooser lets the user pick the receiving app each time instead of falling back to a
        // default.
        startActivity(Intent.createChooser(sendIntent, "Share FarFaria using"));
    }
}
