package com.xk72.charles.gui.transaction.diff;

import java.util.Comparator;

/**
 * Matches the nodes of two trees by their labels (toString), e.g. a field's name; null comes
 * first.
 */
public class DiffComparator implements Comparator<Object> {

    @Override
    public int compare(Object o1, Object o2) {
        // Two nulls are equal, and null sorts before any other value.
        if (o1 == null || o2 == null) {
            return o1 == null ? (o2 == null ? 0 : -1) : 1;
        }
        // Case-sensitive. Equal labels make two nodes a matched pair even when their other columns
        // differ.
        return o1.toString().compareTo(o2.toString());
    }
}
