/*
 * Presents a story's cover as a playable media item and builds its byline from the story's people
 * and source metadata. It reads the story's package-private fields directly, so the title, source
 * and author getters need the story's metadatum, and the author getter also needs its source
 * author. The byline is built on first request and then reused.
 */
package com.dorlero.farfaria.catalog.model;

import com.dorlero.farfaria.bookshelf.MediaKey;
import com.dorlero.farfaria.bookshelf.MediaListItem;

/**
 * Cover entry of a story: cover voice-over, cover art and the byline text.
 */
public class StoryCard extends MediaListItem {

    private Story story;
    private String bylineText;

    StoryCard(Story story) {
        this.story = story;
    }

    /**
     * Sorts people by role. A later person with the same role replaces an earlier one, and a
     * person with an UNKNOWN role goes into art.
     */
    private String buildByline() {
        Person illustrator = null;
        Person author = null;
        Person art = null;
        if (story.people != null) {
            for (Person person : story.people) {
                if (person.getRole() == Person.PersonRole.AUTHOR) {
                    author = person;
                } else if (person.getRole() == Person.PersonRole.ILLUSTRATOR) {
                    illustrator = person;
                } else {
                    art = person;
                }
            }
        }
        // A source title counts only when it is non-empty and differs from the title, ignoring
        // case.
        boolean hasSourceTitle = getSourceTitle() != null && getSourceTitle().length() > 0
                && !getSourceTitle().equalsIgnoreCase(getTitle());
        boolean hasSourceAuthor = getAuthorName() != null && getAuthorName().length() > 0;
        StringBuilder sb = new StringBuilder();
        // The first line names the source: collections get "From", other stories get "A Retelling
        // of" or "Written by", depending on what is known.
        if (isCollection()) {
            sb.append("From ").append(getSourceTitle()).append("\n");
        } else if (hasSourceTitle && hasSourceAuthor) {
            sb.append("A Retelling of ").append(getSourceTitle())
                    .append(" by ").append(getAuthorName()).append("\n");
        } else if (hasSourceTitle) {
            sb.append("A Retelling of ").append(getSourceTitle()).append("\n");
        } else if (hasSourceAuthor) {
            sb.append("Written by ").append(getAuthorName()).append("\n");
        }
        // The author is credited as "Retold by" for collections, when the source title equals the
        // title, or when only a source author is known, and as "Written by" otherwise. For
        // example, title "Ash Girl" with source title "Cinderella" and no source author gives "A
        // Retelling of Cinderella" and then "Written by" the author.
        if (isCollection()
                || (getSourceTitle() != null && getSourceTitle().equalsIgnoreCase(getTitle()))
                || (hasSourceAuthor && !hasSourceTitle)) {
            if (author != null) {
                sb.append("Retold by ").append(author.getName()).append("\n");
            }
        } else {
            if (author != null) {
                sb.append("Written by ").append(author.getName()).append("\n");
            }
        }
        if (illustrator != null) {
            sb.append("Illustrated by ").append(illustrator.getName()).append("\n");
        }
        if (art != null) {
            // The art line uses the raw type text and has no trailing newline.
            sb.append(art.getType()).append(" ").append(art.getName());
        }

        return sb.toString();
    }

    @Override
    public MediaKey getMediaKey() {
        return MediaKey.fromUri(MediaKey.COVER_VOICE_OVER_URI.buildUpon()
                .appendPath(story._id)
                .appendPath(story.cover_voice_over_filename)
                .build());
    }

    @Override
    public boolean isAvailable() {
        return story.cover_voice_over_filename != null;
    }

    public MediaKey getCoverUri() {
        return story.getCoverUri();
    }

    public String getByline() {
        if (bylineText == null) {
            bylineText = buildByline();
        }
        return bylineText;
    }

    public char getLevelLetter() {
        return story.getLevelLetter();
    }

    public String getAuthorName() {
        return story.metadatum.source_author.name;
    }

    public String getSourceTitle() {
        return story.metadatum.source_title;
    }

    public String getTitle() {
        return story.metadatum.title;
    }

    public boolean isCollection() {
        return story.metadatum.source_is_collection;
    }
}
