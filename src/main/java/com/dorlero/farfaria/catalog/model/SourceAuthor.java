/*
 * Holds the source author's name, which StoryCard reads for its byline.
 */
package com.dorlero.farfaria.catalog.model;

public class SourceAuthor {
    String name;
}
