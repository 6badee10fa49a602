/*
 * Keeps the set of Story records read from JSON files in the app's "stories" directory, together
 * with JSON scripts bundled under the assets folder "preload_library/scripts". The set is built
 * lazily on the first getStories call and then cached in a field, while countStories counts file
 * names instead of parsing the files. syncPendingStories fetches again every story whose level
 * letter is '?', stores each result, and sets the "MQ" preference once every pending fetch has
 * succeeded, or at once if none is pending. touchStory updates a story's file modification time
 * and its in-memory sync time together. Read stories are only tracked in memory.
 */
package com.dorlero.farfaria.core;

import android.content.res.AssetManager;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.dorlero.farfaria.AppContext;
import com.dorlero.farfaria.cache.CacheSource;
import com.dorlero.farfaria.loader.ItemLoader;
import com.dorlero.farfaria.loader.ResultListener;
import com.dorlero.farfaria.catalog.model.Story;
import com.dorlero.farfaria.model.Placeholder;
import com.dorlero.farfaria.helpers.CacheStoreCallback;
import com.dorlero.farfaria.helpers.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.joda.time.DateTime;

public class StoryCache implements Response.ErrorListener, Response.Listener<Placeholder> {

    private final AppContext context;

    private final TaskRegistry taskRegistry;

    private final CacheSource store;

    /**
     * This stays null until the first getStories call, and nothing in this class reloads it
     * afterwards.
     */
    private Set<Story> stories;

    private final Set<Story> readStories = new HashSet<>();

    public StoryCache(AppContext context) {

        new HashMap<>();

        this.context = context;

        store = context.getDataCache();

        context.getImageCache();

        taskRegistry = context.getAuth();

        // The directory is created up front so the later list and listFiles calls find it.
        getStoriesDir().mkdirs();
    }

    /**
     * Stored stories are added first; HashSet.addAll does not replace an equal element, so a
     * stored story wins over an equal preloaded one.
     */
    private Set<Story> loadAllStories() {
        // Local stories
        Set<Story> stories = loadStoredStories();
        // Assets
        stories.addAll(loadPreloadedStories());
        return stories;
    }

    /**
     * Load embedded stories
     */
    private Set<Story> loadPreloadedStories() {
        Set<Story> preloaded = new HashSet<>();
        // Any IOException ends the asset scan and returns the stories parsed so far.
        try {
            AssetManager assets = context.getAssets();
            for (String name : assets.list("preload_library/scripts")) {
                // Only names ending in ".json" are parsed.
                if (!name.endsWith(".json")) continue;
                preloaded.add(parseStory(FileUtils.readStream(assets.open("preload_library/scripts/" + name))));
            }
        } catch (IOException ignored) {}
        return preloaded;
    }

    /**
     * Load stories from local disk
     */
    private Set<Story> loadStoredStories() {
        Set<Story> stored = new HashSet<>();
        // listFiles returns null if the directory is missing or unreadable, which gives an empty
        // set.
        File[] storiesDir = getStoriesDir().listFiles();
        if (storiesDir == null) return stored;
        for (File file : storiesDir) {
            Story story = parseStory(FileUtils.readFile(file));
            // The sync time comes from the file's modification time, which touchStory updates.
            story.setLastSyncTime(file.lastModified());
            stored.add(story);
        }
        return stored;
    }

    public int countStories() {

        // Before the first load, the count is the number of file names plus asset names, without
        // parsing. That can differ from the loaded size: 3 files and 2 assets give 5, even if one
        // asset equals a stored story.
        if (stories == null) {
            int count = 0;
            String[] localFiles = getStoriesDir().list();
            if (localFiles != null) {
                count = localFiles.length;
            }
            try {
                count += context.getAssets().list("preload_library/scripts").length;
            } catch (IOException ignored) {}
            return count;
        } else {
            return stories.size();
        }
    }

    private Story parseStory(String json) {
        Gson gson = new Gson();
        // The raw JSON is kept on the parsed Story along with the fields Gson fills.
        Story story = gson.fromJson(json, Story.class);
        story.setRawJson(json);
        return story;
    }

    public File getStoryFile(Story story) {
        // Each story's file is named by its id inside the stories directory.
        return new File(getStoriesDir(), story.getId());
    }

    public File getStoriesDir() {
        return new File(context.getFilesDir(), "stories");
    }

    /**
     * This is a linear scan that loads every story on first use and returns null when no id
     * matches.
     */
    public Story findStory(String id) {
        for (Story story : getStories()) {
            if (story.getId().equals(id)) return story;
        }
        return null;
    }

    public Set<Story> getStories() {
        if (stories == null) stories = loadAllStories();
        return stories;
    }

    public void addReadStory(Story story) {
        readStories.add(story);
    }

    public Set<Story> getReadStories() {
        return readStories;
    }

    @Override
    public void onResponse(Placeholder response) {

    }

    @Override
    public void onErrorResponse(VolleyError error) {

    }

    /**
     * For stories with no level letter ('?'), loads the story again and stores the result.
     */
    public void syncPendingStories() {
        // Count outstanding requests, then set the MQ flag when the last one finishes
        final int[] requests = { 0 };
        // The single-element array lets the anonymous listener decrement the shared count. With
        // two pending stories the count starts at 2 and reaches 0 after both succeed, which sets
        // the flag. A failure never decrements it, so the flag then stays unset.
        for (final Story story : getStories()) {
            if (story.getLevelLetter() == '?') {
                requests[0]++;
                context.getAuth().subscribe(ItemLoader.class, ItemLoader.ofId(story.getId()), new ResultListener<ItemLoader, Story>() {

                    @Override
                    public void onSuccess(ItemLoader job, Story result) {
                        // Stores the fetched story while keeping its modified time.
                        new CacheStoreCallback(result, store, taskRegistry, StoryCache.this, null).preserveModifiedTime();
                        if (--requests[0] == 0) {
                            // Once all fetches are done, set flag
                            SessionManager.getPreferences(context).edit().putBoolean("MQ", true).apply();
                        }
                    }

                    @Override
                    public void onFailure(ItemLoader job, Exception e) {

                    }
                });
            }
        }
        // If there were no requests, set flag immediately
        if (requests[0] == 0) {
            // With no '?' stories, the flag is set without any fetch.
            SessionManager.getPreferences(context).edit().putBoolean("MQ", true).apply();
        }
    }

    public void touchStory(Story story) {
        long time = new DateTime().getMillis();
        File file = getStoryFile(story);
        // Only an existing file is touched; a preloaded story has no file here.
        if (file.exists()) file.setLastModified(time);
        // Find record in memory
        Set<Story> stories = getStories();
        // The cached set may hold a separate instance that is equal to the argument, so that
        // instance is updated too, and the argument itself is updated below.
        if (stories.contains(story)) {
            for (Story existing : stories) {
                if (existing.equals(story)) {
                    existing.setLastSyncTime(time);
                }
            }
        }
        story.setLastSyncTime(time);
    }
}
