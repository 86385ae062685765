package com.xk72.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Copy-on-write list operations: the list passed in is never changed, a new list is returned.
 */
public final class ListUtils {

    private ListUtils() {
    }

    public static <T> List<T> add(List<T> list, T element) {
        // Sized for exactly one more element than the source.
        List<T> copy = new ArrayList<>(list.size() + 1);
        copy.addAll(list);
        copy.add(element);
        return copy;
    }

    public static <T> List<T> remove(List<T> list, T element) {
        List<T> copy = new ArrayList<>(list);
        // Only the first equal element is removed. An absent element gives an unchanged copy.
        copy.remove(element);
        return copy;
    }
}
