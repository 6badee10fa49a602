/*
 * A person credited on a story. The type string maps to a PersonRole through a fixed table, and
 * the role is worked out once per instance.
 */
package com.dorlero.farfaria.catalog.model;

import java.util.HashMap;

public class Person {
    private String type;
    private String name;

    public enum PersonRole {
        ILLUSTRATOR,
        AUTHOR,
        UNKNOWN
    }

    private static final HashMap<String, PersonRole> sPersonTypeMap = new HashMap<>();

    static {
        sPersonTypeMap.put("illustrator", PersonRole.ILLUSTRATOR);
        sPersonTypeMap.put("author", PersonRole.AUTHOR);
    }

    private transient PersonRole cachedRole = null;

    public String getName() {
        return name;
    }

    public PersonRole getRole() {
        // The lookup is case-sensitive, and any type other than "illustrator" or "author",
        // including null, becomes UNKNOWN.
        if (cachedRole == null) {
            cachedRole = sPersonTypeMap.get(type);
            if (cachedRole == null) {
                cachedRole = PersonRole.UNKNOWN;
            }
        }
        return cachedRole;
    }

    public String getType() {
        return type;
    }
}
