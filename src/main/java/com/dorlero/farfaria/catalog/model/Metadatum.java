/*
 * Story metadata read from JSON, used by StoryRecord and StoryCard.
 */
package com.dorlero.farfaria.catalog.model;

class Metadatum {
    String title;
    String[] age_groups;
    ReadingLevel reading_level;
    boolean source_is_collection;
    int word_count_auto;
    int word_count_manual;
    String source_title;
    SourceAuthor source_author;
}
