package com.xk72.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Collection helpers and a null-safe equals.
 */
public final class CollectionUtil {

    private CollectionUtil() {
    }

    /**
     * A new list holding the collection's elements, or an empty list for null. Elements that are
     * PublicCloneable are cloned, so a table can edit the copy without touching the original
     * configuration.
     */
    @SuppressWarnings("unchecked")
    public static <T> List<T> copyList(Collection<? extends T> source) {
        // Null gives an empty, modifiable list, never null.
        List<T> copy = new ArrayList<>(source == null ? 0 : source.size());
        if (source != null) {
            for (T element : source) {
                // Elements that are not PublicCloneable are shared with the source.
                copy.add(element instanceof PublicCloneable ? (T) ((PublicCloneable) element).clone() : element);
            }
        }
        return copy;
    }

    /**
     * True when both are null or a.equals(b).
     */
    public static boolean equal(Object a, Object b) {
        // The equals of a decides, so an asymmetric equals can answer differently with the
        // arguments swapped.
        return a == null ? b == null : a.equals(b);
    }

    /**
     * False for a null array. A null value matches a null element.
     */
    public static <T> boolean contains(T[] array, T value) {
        if (array != null) {
            for (T element : array) {
                if (equal(element, value)) {
                    return true;
                }
            }
        }
        return false;
    }
}
