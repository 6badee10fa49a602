/*
 * Holds a story's catalog entry as parsed from JSON and serves it as a HistoryItem with labels and
 * media keys derived from its metadata. Its fields are package-private so that Story and StoryCard
 * can read them. Identity rests on the id alone, for both equals and hashCode. The publish date is
 * parsed on demand and kept.
 */
package com.dorlero.farfaria.catalog.model;

import com.dorlero.farfaria.AppContext;
import com.dorlero.farfaria.core.Analytics;
import com.dorlero.farfaria.bookshelf.HistoryItem;
import com.dorlero.farfaria.bookshelf.MediaKey;
import com.dorlero.farfaria.helpers.DateUtils;
import com.dorlero.farfaria.helpers.ImageSelectionHelper;
import com.dorlero.farfaria.helpers.LevelBadges;

import java.util.HashMap;
import java.util.Locale;

import org.joda.time.DateTime;

/**
 * Catalog data of a story: id, cover art, metadata and publishing state.
 */
public class StoryRecord implements HistoryItem {
    Metadatum metadatum;
    String _id;
    String cover_art_filename;
    boolean published;
    boolean spotlight_approved;
    private String published_at;

    transient private DateTime cachedPublishedAt;

    /**
     * @return the reading level letter, or '?' when the story has none
     */
    @Override
    public char getLevelLetter() {
        // The az_level text is turned into the letter by LevelBadges.parseBadgeKey.
        if (metadatum != null && metadatum.reading_level != null && metadatum.reading_level.az_level != null) {
            return LevelBadges.parseBadgeKey(metadatum.reading_level.az_level);
        } else {
            return '?';
        }
    }

    @Override
    public MediaKey getMediaKey() {
        // This key points at the thumbnail file, "thumb_" plus the cover file name, while
        // getCoverUri uses the full cover name through withPrefix.
        return MediaKey.fromUri(MediaKey.COVER_ART_URI.buildUpon()
                .appendPath(_id)
                .appendPath("thumb_" + cover_art_filename)
                .build());
    }

    @Override
    public String getId() {
        return _id;
    }

    @Override
    public boolean isNew() {
        // New when the publish date is unknown or later than now minus TRIAL_DURATION. Older
        // stories are not new.
        DateTime deadline = new DateTime().minus(AppContext.TRIAL_DURATION);
        return getPublishedAt() == null || getPublishedAt().isAfter(deadline);
    }

    @Override
    public String getTitle() {
        return metadatum.title;
    }

    @Override
    public boolean equals(Object another) {
        if (this == another) return true;
        if (!(another instanceof StoryRecord)) return false;
        StoryRecord that = (StoryRecord) another;
        // Only ids are compared, so a Story and a plain StoryRecord with the same id are equal.
        if (!this._id.equals(that._id)) return false;
        return true;
    }

    public MediaKey getCoverUri() {
        return MediaKey.fromUri(MediaKey.COVER_ART_URI.buildUpon()
                .appendPath(_id)
                .appendPath(ImageSelectionHelper.withPrefix(cover_art_filename))
                .build());
    }

    public String getLexileLabel() {
        if (metadatum != null && metadatum.reading_level != null) {
            int measure = metadatum.reading_level.lexile_measure;
            // A zero or negative measure is dropped. For example, 650 with no code gives "650", 0
            // with code "AD" gives "AD", and neither gives an empty string.
            String number = measure > 0 ? Integer.toString(measure) : "";
            String code = metadatum.reading_level.lexile_code;
            return number + (code != null ? code : "");
        }
        return "?";
    }

    public DateTime getPublishedAt() {
        // Parsed once per instance. While the parser returns null, the parse is repeated on later
        // calls.
        if (cachedPublishedAt == null && published_at != null) {
            cachedPublishedAt = DateUtils.parseDateTime(published_at);
        }
        return cachedPublishedAt;
    }

    @Override
    public int hashCode() {
        return _id.hashCode();
    }

    public enum AgeGroup implements Analytics.Labeled {
        LEVEL_P, LEVEL_1, LEVEL_2, LEVEL_3, LEVEL_4;

        private static HashMap<String, AgeGroup> sReadingLevelMap = new HashMap<>();
        static {
            // Age range codes, keyed by the exact text stored in age_groups.
            sReadingLevelMap.put("2-4", LEVEL_P);
            sReadingLevelMap.put("4-5", LEVEL_1);
            sReadingLevelMap.put("5-6", LEVEL_2);
            sReadingLevelMap.put("6-7", LEVEL_3);
            sReadingLevelMap.put("7-9", LEVEL_4);
        }

        public static AgeGroup fromCode(String code) {
            return sReadingLevelMap.get(code);
        }

        @Override
        public String label() {
            String myName = toString();
            // The label is the last character of the constant name in lower case: LEVEL_P gives
            // "p" and LEVEL_3 gives "3".
            return myName.substring(myName.length() - 1).toLowerCase(Locale.US);
        }
    }

    @Deprecated
    public AgeGroup getAgeGroup() {
        if (metadatum.age_groups != null) {
            // Only the first listed age group is used, and an unmapped code gives null.
            if (metadatum.age_groups.length >= 1) {
                return AgeGroup.fromCode(metadatum.age_groups[0]);
            }
        }
        return null;
    }

    public String getWordCountLabel() {
        if (metadatum == null) {
            return "?";
        }
        int manual = metadatum.word_count_manual;
        if (manual > 0) {
            return Integer.toString(manual);
        } else {
            // A positive manual count wins. Otherwise the automatic count is used, floored at 0:
            // manual 0 with auto 312 gives "312", and auto -5 gives "0".
            return Integer.toString(Math.max(metadatum.word_count_auto, 0));
        }
    }

    public boolean isPublished() {
        return published;
    }
}
