/*
 * Reading level values that StoryRecord turns into labels and letters.
 */
package com.dorlero.farfaria.catalog.model;

class ReadingLevel {
    int lexile_measure;
    String lexile_code;
    String az_level;
}
