/*
 * Holds a count and a sections array; only the sections array has a getter.
 */
package com.dorlero.farfaria.model;

import com.dorlero.farfaria.catalog.model.Section;

public class SectionList {
    private int count;
    private Section[] sections;

    public Section[] getSections() {
        return sections;
    }
}
