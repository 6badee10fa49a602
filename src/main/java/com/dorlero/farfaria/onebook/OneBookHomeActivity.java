/*
 * Hosts a single-story flow: a launch with the EXIT extra set closes at once with a result, and
 * any other launch copies endpoint and credential extras into ApiConfig and loads the story named
 * by the story_id extra. Loading goes through the app component's auth subscription with this
 * activity as the ResultListener. onSuccess opens the book through onBookSelected, while onFailure
 * either finishes or offers a retry. getStory falls back to the first cached story when nothing
 * has been loaded yet.
 */
package com.dorlero.farfaria.onebook;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;

import com.dorlero.farfaria.ApiConfig;
import com.dorlero.farfaria.FarFariaActivity;
import com.dorlero.farfaria.R;
import com.dorlero.farfaria.core.Analytics;
import com.dorlero.farfaria.catalog.model.Story;
import com.dorlero.farfaria.loader.ItemLoader;
import com.dorlero.farfaria.loader.ResultListener;

import java.util.Set;

public class OneBookHomeActivity extends FarFariaActivity implements ResultListener<ItemLoader, Story>, View.OnClickListener {
    /**
     * Set by onSuccess; while still null, getStory fills it from the story cache.
     */
    private Story currentStory;
    /**
     * Copied from the "favorite" extra in onCreate (false when absent) and passed unchanged to
     * every onBookSelected call.
     */
    private Boolean favorite;

    @Override
    public void onClick(View view) {
        // Both the cover and the read button open the current story; getStory() throws if no story
        // is loaded and the cache is empty.
        switch (view.getId()){
            case R.id.book:
            case R.id.button_read_book:
                onBookSelected(getStory(), Analytics.HomeSection.ONEBOOK_HOME, null, favorite);
                break;
            case R.id.button_info:
                startActivity(new Intent(this, OneBookPromoActivity.class));
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.e("OneBookHomeActivity", "onCreate(exit:" + getIntent().getBooleanExtra("EXIT", false) + ")");

        // An EXIT launch returns RESULT_OK with the caller's toLibrary flag (default false) and
        // finishes before any config is touched or story loaded, so the rest of onCreate never
        // runs for it.
        if (getIntent().getBooleanExtra("EXIT", false)) {
            Log.e("OneBookHomeActivity", "finishing");

            Intent result = new Intent();
            result.putExtra("toLibrary", getIntent().getBooleanExtra("toLibrary", false));
            Log.e("intent URI", result.toUri(0));

            setResult(RESULT_OK, result);
            finish();
            return;
        } else {
            Log.e("OneBookHomeActivity", "not finishing");
        }

        final String storyId = getIntent().getStringExtra("story_id");
        favorite = getIntent().getBooleanExtra("favorite", false);
        // These static fields are overwritten on every normal launch, and an absent extra sets its
        // field to null.
        ApiConfig.BASE_URL = getIntent().getStringExtra("hostname");
		ApiConfig.APP_ID = getIntent().getStringExtra("appId");
		ApiConfig.APP_SECRET = getIntent().getStringExtra("appSecret");
        ApiConfig.ALT_URL = getIntent().getStringExtra("cdn");

        // Posting with a 100 ms delay makes the load run after onCreate has returned and after
        // ensureAuthenticated() below has been called.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                loadStory(storyId);
            }
        }, 100);

        ensureAuthenticated();
    }

    /**
     * Returns the loaded story if there is one, otherwise the first element the story cache's set
     * iterator yields, and keeps it in currentStory so later calls return the same object.
     */
    public Story getStory() {
        if (currentStory == null) {
            Set<Story> stories = getAppComponent().getStoryCache().getStories();
            // An empty cache is an error rather than a null return, so callers never receive null
            // from here.
            if(stories.size() == 0) throw new RuntimeException("No stories available");

            currentStory = stories.iterator().next();
        }
        return currentStory;
    }

    @Override
    public void onSuccess(ItemLoader loader, Story data) {
        // Storing the result first makes getStory() return it; a null result would make getStory
        // fall back to the cache.
        currentStory = data;
        Log.e("OneBookHomeActivity", "on live data ready: "+favorite);
        onBookSelected(getStory(), Analytics.HomeSection.ONEBOOK_HOME, null, favorite);
    }

    @Override
    public void onFailure(ItemLoader loader, Exception e) {
        if (isPaused()) {
            // If we are paused, don't interact with the UI. If we aren't already
            // finishing, we should stop this activity now.
            if (!isFinishing()) finish();
            return;
        }
        // If we are not paused and there is nothing to display, inform the user.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.error_loading_story_message))
            .setPositiveButton(getString(R.string.button_retry), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // Retry reads story_id again from the launch extras and issues a fresh load,
                    // which reports back through onSuccess or onFailure once more.
                    loadStory(getIntent().getExtras().getString("story_id"));
                }
            })
            .setNegativeButton(getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    finish();
                }
            })
            .show();
    }

    private void loadStory(String storyId) {
        // Registers this activity as the listener, so the result arrives in onSuccess or
        // onFailure.
        getAppComponent().getAuth().subscribe(ItemLoader.class, ItemLoader.ofId(storyId), OneBookHomeActivity.this);
    }

}
