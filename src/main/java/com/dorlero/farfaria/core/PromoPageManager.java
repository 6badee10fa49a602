package com.dorlero.farfaria.core;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.dorlero.farfaria.helpers.BuildFlags;
import com.dorlero.farfaria.helpers.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Downloads the subscription options page including the assets it references, caches them in the
 * application's cache directory, and provides a URI to the cached copy when complete, falling back
 * to the online page otherwise.
 */
public class PromoPageManager {

    private static final Uri OPTIONS_URI = Uri.parse("https://www.storybooks.example/subscriptions/options_neue");

    private final NetworkManager networkManager;

    private final Context context;

    /**
     * Set only after the index has been written and assetPaths assigned. isCached reads assetPaths
     * only when this is true, so it never iterates a null list.
     */
    private boolean indexLoaded = false;

    private List<String> assetPaths = null;

    public PromoPageManager(NetworkManager networkManager, Context context) {
        this.networkManager = networkManager;
        this.context = context;
        // The download starts as soon as the manager is created; isCached stays false until it
        // completes.
        preloadIndex();
    }

    /**
     * Download the page, parse it for asset references, then download each asset and cache them immediately.
     */
    private void preloadIndex() {
        // Nothing to preload when the build targets no store
        if (BuildFlags.getStore() == BuildFlags.Store.NONE) return;
        // Download promotional landing
        Request<byte[]> index = new PromoAssetRequest(OPTIONS_URI.toString(), new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("PPM", "Error preloading index: " + error);
            }
        }, new AssetCallback() {
            @Override
            public void onData(byte[] response) {
                // Collect asset references
                String content = new String(response);
                // Paths are collected before the rewrite below, so they keep their leading '/'.
                // That form is used both for the remote URL and for getAssetFile.
                assetPaths = extractAssetPaths(content);
                // Make absolute asset references relative for use offline
                content = content.replace("src=\"/", "src=\"").replace("url(/", "url(");
                // The saved HTML now points to assets relative to its own directory, which is
                // where getAssetFile stores them.
                File target = getIndexFile();
                target.getParentFile().mkdirs();
                FileUtils.writeString(target, content);
                indexLoaded = true;

                for (final String path : assetPaths) {
                    // A path containing ".." is skipped, so nothing is written outside the cache;
                    // the page then stays uncached and the online page is used.
                    if (path.contains("..")) continue;
                    // A relative path is only logged and still requested. getAssetFile joins by
                    // plain concatenation, so only a leading '/' places the file inside the promo
                    // directory.
                    if (!path.startsWith("/")) Log.e("PPM", "Asset path is relative instead of absolute");
                    // path() replaces the path of the options URI and keeps its scheme and host.
                    Request<byte[]> asset = new PromoAssetRequest(OPTIONS_URI.buildUpon().path(path).toString(), new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Log.e("PPM", "Error preloading asset " + path + ": " + error);
                        }
                    }, new AssetCallback() {
                        @Override
                        public void onData(byte[] response) {
                            File assetFile = getAssetFile(path);
                            assetFile.getParentFile().mkdirs();
                            FileUtils.writeBytes(assetFile, response);
                        }
                    });
                    networkManager.getRequestQueue().add(asset);
                }
            }
        });
        networkManager.getRequestQueue().add(index);
    }

    public Uri resolveIndexUri() {
        // The local copy is used only when the index and every listed asset exist on disk;
        // otherwise the online page is returned.
        if (isCached()) {
            return getIndexFileUri();
        }
        return OPTIONS_URI;
    }

    /**
     * <code>assetPaths</code> is populated during preload operation, and used here to determine if all resources in index necessary for rendering already exists on disk.
     */
    public boolean isCached() {
        if (!indexLoaded) return false;
        if (!getIndexFile().exists()) return false;
        for (String path : assetPaths) {
            File asset = getAssetFile(path);
            if (!asset.exists()) return false;
        }
        return true;
    }

    private List<String> extractAssetPaths(String content) {
        List<String> assetRelPaths = new ArrayList<>();

        Pattern pattern;
        Matcher matcher;
        // The lazy match stops at the first ')'. Quotes inside url('...') stay part of the path,
        // and data: URIs are skipped.
        pattern = Pattern.compile("url\\((.*?)\\)");

        matcher = pattern.matcher(content);

        while (matcher.find()) {
            String url = matcher.group(1);
            if (url.startsWith("data:")) continue;
            assetRelPaths.add(url);
        }

        // Only double-quoted src attributes are matched. Duplicates from either pattern are kept
        // and checked twice.
        pattern = Pattern.compile("src=\"(.*?)\"");
        matcher = pattern.matcher(content);

        while (matcher.find()) {
            String url = matcher.group(1);
            assetRelPaths.add(url);
        }

        return assetRelPaths;
    }

    public File getIndexFile() {
        return new File(context.getCacheDir() + File.separator + "promo/index.html");
    }

    public File getAssetFile(String path) {
        return new File(getIndexFile().getParentFile() + path);
    }

    public Uri getIndexFileUri() {
        return Uri.fromFile(getIndexFile());
    }

    class PromoAssetRequest extends Request<byte[]> {

        private final AssetCallback callback;

        public PromoAssetRequest(String url, Response.ErrorListener listener, AssetCallback callback) {
            super(Method.GET, url, listener);
            this.callback = callback;
        }

        @Override
        protected void deliverResponse(byte[] response) {
            callback.onData(response);
        }

        @Override
        protected Response<byte[]> parseNetworkResponse(NetworkResponse response) {
            // Returns the raw body bytes. The parsed cache headers let Volley's cache honor the
            // server's caching rules.
            return Response.success(response.data, HttpHeaderParser.parseCacheHeaders(response));
        }
    }

    interface AssetCallback {

        void onData(byte[] data);
    }
}
