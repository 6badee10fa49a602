package com.dorlero.farfaria.helpers;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

public class WeakSets {

    /**
     * A set that holds its members weakly: a member nothing else refers to drops out.
     */
    public static <T> Set<T> newWeakSet(Class<T> type) {
        return Collections.newSetFromMap(new WeakHashMap<T, Boolean>());
    }
}
