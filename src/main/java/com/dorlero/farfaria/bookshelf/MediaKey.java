/*
 * Maps a path string to one shared MediaKey per hashed key, and defines base URIs for story and
 * page media. intern hashes the path, returns the cached instance for that hash, or creates and
 * caches a new one.
 */
package com.dorlero.farfaria.bookshelf;

import android.net.Uri;

import com.dorlero.farfaria.ApiConfig;
import com.dorlero.farfaria.helpers.KeyHasher;

import java.util.HashMap;

public class MediaKey {
    public String key;

    public String getPath() {
        return path;
    }

    public String path;

    private MediaKey(String path, String key) {
        this.key = key;
        this.path = path;
    }

    public static MediaKey fromUri(Uri source) {
        return intern(source.toString());
    }

    /**
     * Two paths that hash to the same key share the instance made for the first path, which keeps
     * that first path.
     */
    public static MediaKey intern(String path) {
        String pathKey = KeyHasher.hash(path);
        MediaKey instance = INSTANCES.get(pathKey);
        if (instance == null) {
            instance = new MediaKey(path, pathKey);
            INSTANCES.put(pathKey, instance);
        }

        return instance;
    }


    public static final Uri BASE_URI = Uri.parse(ApiConfig.ALT_URL);
    /**
     * appendEncodedPath adds the text as already-encoded segments, so its slash splits it into two
     * path segments.
     */
    public static final Uri COVER_ART_URI = BASE_URI.buildUpon().appendEncodedPath("story/cover_art").build();

    public static final Uri PAGE_BACKGROUND_URI = BASE_URI.buildUpon().appendEncodedPath("page/background_image").build();
    public static final Uri PAGE_VOICE_OVER_URI = BASE_URI.buildUpon().appendEncodedPath("page/voice_over").build();
    public static final Uri COVER_VOICE_OVER_URI = BASE_URI.buildUpon().appendEncodedPath("story/cover_voice_over").build();

    public String getKey() {
        return key;
    }

    /**
     * Static fields initialize in text order, so this map exists only after the URI constants
     * above; their initializers must not call intern.
     */
    public static HashMap<String, MediaKey> INSTANCES = new HashMap<>();
}
