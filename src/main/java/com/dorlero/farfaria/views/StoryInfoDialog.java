/*
 * Shows a story's details in a full-screen transparent dialog. It fills in the Lexile and
 * word-count labels, hands the web view, progress bar and rain bar to a GradePageLoader, and loads
 * the cover image asynchronously. It also styles a level badge from the story's level letter.
 * Everything is wired in the constructor after setContentView, so the dialog's own findViewById
 * calls reach the inflated views. Only the cancel button is handled, and it closes the dialog.
 */
package com.dorlero.farfaria.views;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dorlero.farfaria.R;
import com.dorlero.farfaria.core.RequestHelper;
import com.dorlero.farfaria.bookshelf.GradeStyle;
import com.dorlero.farfaria.cache.CacheChain;
import com.dorlero.farfaria.loader.PageLoader;
import com.dorlero.farfaria.loader.ResultListener;
import com.dorlero.farfaria.catalog.model.Story;
import com.dorlero.farfaria.helpers.LevelBadges;
import com.dorlero.farfaria.views.rainbar.GradePageLoader;
import com.dorlero.farfaria.views.rainbar.RainBar;

public class StoryInfoDialog extends TransparentDialog implements View.OnClickListener {
    @Override
    public void onClick(View v) {
        // Clicks from any other view id are ignored.
        switch (v.getId()) {
            case R.id.button_cancel:
                dismiss();
        }
    }

    public StoryInfoDialog(final Context context, Story publication, RequestHelper requestHelper) {
        super(context);

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The layout is inflated without a parent and becomes the dialog's whole content in the
        // next step.
        View dialog = inflater.inflate(R.layout.popup_faz_story_info, null);
        setContentView(dialog);

        dialog.findViewById(R.id.button_cancel).setOnClickListener(this);

        WebView webView = (WebView) dialog.findViewById(R.id.faz_webview);
        final ProgressBar progressBar = (ProgressBar) dialog.findViewById(R.id.faz_progress_bar);
        final RainBar mRainbar = (RainBar) dialog.findViewById(R.id.rainbar);

        // The GradePageLoader instance is not kept. It is given the rain bar, web view, progress
        // bar and level badge when constructed.
        new GradePageLoader(mRainbar, webView, progressBar, LevelBadges.getBadge(publication.getLevelLetter()));

        TextView faz_detail_score_textview = (TextView) dialog.findViewById(R.id.faz_detail_score_value);
        TextView faz_word_count_textview = (TextView) dialog.findViewById(R.id.faz_detail_word_count_value);

        faz_detail_score_textview.setText(publication.getLexileLabel());
        faz_word_count_textview.setText(publication.getWordCountLabel());

        final ImageView bookCover = (ImageView) dialog.findViewById(R.id.faz_book_cover);

        // The cover is fetched through the request helper. On success the bitmap from the cache
        // chain is wrapped in a drawable; on failure the cover keeps what the layout shows.
        requestHelper.subscribeWithCallback(publication.getCoverUri(), new ResultListener<PageLoader, CacheChain>() {
            @Override
            public void onSuccess(PageLoader key, CacheChain response) {
                bookCover.setImageDrawable(new BitmapDrawable(getContext().getResources(), response.loadBitmapWithFallback()));
            }

            @Override
            public void onFailure(PageLoader key, Exception exception) {

            }
        });

        char level = publication.getLevelLetter();
        GradeStyle levelStyle = LevelBadges.getBadge(level);

        // These lookups go through the dialog itself and work only because the content view is
        // already set.
        ImageView mBadge = (ImageView) findViewById(R.id.cover_badge);
        TextView mLevelView = (TextView) findViewById(R.id.cover_level);
        ImageView badgeImage = (ImageView) findViewById(R.id.cover_badge_image);
        // Multiply tinting colours the badge shape with the level's accent colour.
        mBadge.setColorFilter(levelStyle.getAccentColor(), PorterDuff.Mode.MULTIPLY);

        // A negative label colour selects the text badge, so the badge image is hidden and the
        // letter label is shown. Otherwise the letter is hidden and the badge image is tinted with
        // the title colour.
        if (levelStyle.getLabelColor() < 0) {
            badgeImage.setVisibility(View.GONE);
            // getDimension returns pixels, hence COMPLEX_UNIT_PX below; a 20 px base size with
            // scale 1.5 gives 30 px text.
            float textSize = context.getResources().getDimension(R.dimen.cover_badge_bookshelf_letter_size);
            mLevelView.setText(LevelBadges.getLabel(level));
            mLevelView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize * levelStyle.getScale());
            mLevelView.setTextColor(levelStyle.getTitleColor());
        } else {
            mLevelView.setVisibility(View.GONE);
            badgeImage.setColorFilter(levelStyle.getTitleColor(), PorterDuff.Mode.MULTIPLY);
        }
    }
}
