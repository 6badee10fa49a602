/*
 * Sections come either from parsed JSON or from create, which wraps local history items. The kind
 * text is turned into a SectionKind through a static table.
 */
package com.dorlero.farfaria.catalog.model;

import com.dorlero.farfaria.bookshelf.HistoryItem;

import java.util.HashMap;
import java.util.List;

/**
 * A catalog section of a given kind with its items.
 */
public class Section {
    private String kind;
    private String name;
    private String placeholder_id;
    private SectionItem[] section_items;

    public enum SectionKind {
        UNKNOWN,
        CAROUSEL,
        STORIES,
        RECTANGLES,
        SQUARES,
        PLACEHOLDER
    }

    private static final HashMap<String, SectionKind> sKindMap;
    static {
        sKindMap = new HashMap<>();
        sKindMap.put("carousel", SectionKind.CAROUSEL);
        sKindMap.put("stories", SectionKind.STORIES);
        sKindMap.put("rectangular", SectionKind.RECTANGLES);
        sKindMap.put("square", SectionKind.SQUARES);
        sKindMap.put("placeholder", SectionKind.PLACEHOLDER);
    }

    /**
     * A locally built section is of kind "stories", has no placeholder id and keeps the item
     * order, so three items give three story entries.
     */
    public static Section create(String name, List<HistoryItem> items) {
        Section section = new Section();
        section.kind = "stories";
        section.name = name;
        section.section_items = new SectionItem[items.size()];
        for (int i = 0; i < items.size(); ++i) {
            section.section_items[i] = SectionItem.forStory(items.get(i));
        }
        return section;
    }

    public SectionKind getKind() {
        // The table keys differ from the enum names: "rectangular" maps to RECTANGLES and "square"
        // to SQUARES. A null or any other kind yields UNKNOWN.
        SectionKind value = sKindMap.get(kind);
        return value != null ? value : SectionKind.UNKNOWN;
    }

    public String getName() {
        return name;
    }

    public String getPlaceholderId() {
        return placeholder_id;
    }

    public SectionItem[] getItems() {
        // A null item array comes back as a new empty array, so callers can loop without a null
        // check.
        return section_items != null ? section_items : new SectionItem[0];
    }
}
