/*
 * One story page read from JSON. Its voice-over and background become media keys built from fixed
 * base URIs plus the page id and file name. Its space-separated pinspot text is turned into a
 * linked Pinspot array on first request and then kept.
 */
package com.dorlero.farfaria.catalog.model;

import com.dorlero.farfaria.bookshelf.MediaKey;
import com.dorlero.farfaria.bookshelf.Pinspot;
import com.dorlero.farfaria.helpers.ImageSelectionHelper;

public class Page extends BasePage {

    private String _id;
    private String background_image_filename;
    private String voice_over_filename;
    private String text;
    private String pinspot;
    private transient Pinspot[] hotspots;

    @Override
    public MediaKey getMediaKey() {
        // A page without a voice-over file is unavailable and yields no media key.
        if (!isAvailable()) return null;
        return MediaKey.fromUri(MediaKey.PAGE_VOICE_OVER_URI.buildUpon()
                .appendPath(_id)
                .appendPath(voice_over_filename)
                .build());
    }

    @Override
    public boolean isAvailable() {
        return voice_over_filename != null;
    }

    @Override
    public MediaKey getBackgroundUri() {
        // The background file name goes through ImageSelectionHelper.withPrefix, while the
        // voice-over name is used as stored.
        return MediaKey.fromUri(MediaKey.PAGE_BACKGROUND_URI.buildUpon()
                .appendPath(_id)
                .appendPath(ImageSelectionHelper.withPrefix(background_image_filename))
                .build());
    }

    @Override
    public Pinspot[] getHotspots() {
        if (hotspots == null) {
            if (pinspot == null) {
                // With no pinspot text the array is empty and gets no closing entry.
                hotspots = new Pinspot[0];
            } else {
                // Each entry is linked to the one before it. For example, "a b" yields three
                // entries: a, then b after a, then the closing entry after b.
                String[] pairs = pinspot.split(" ");
                hotspots = new Pinspot[pairs.length + 1];
                Pinspot predecessor = null;
                for (int i = 0; i < pairs.length; ++i) {
                    hotspots[i] = new Pinspot(pairs[i], predecessor);
                    predecessor = hotspots[i];
                }
                // a fixed closing entry follows the last pinspot
                hotspots[pairs.length] = new Pinspot("1000:0:0", predecessor);
            }
        }
        return hotspots;
    }

    @Override
    public String getText() {
        return text;
    }
}
