/*
 * Orders model nodes ascending by their summed duration, so shorter nodes sort first; arguments
 * that are not ModelNode fail with ClassCastException.
 */
package com.xk72.charles.model;

import java.util.Comparator;

final class DurationComparator implements Comparator {

    @Override
    public final int compare(final Object obj1, final Object obj2) {
        final ModelNode node1alias = (ModelNode)obj1;
        final ModelNode node2alias = (ModelNode)obj2;
        final long duration1 = node1alias.getDuration();
        final long duration2 = node2alias.getDuration();
        // The explicit three-way comparison avoids subtracting two longs, which could overflow and
        // flip the sign.
        return duration1 < duration2 ? -1 : (duration1 == duration2 ? 0 : 1);
    }

}
