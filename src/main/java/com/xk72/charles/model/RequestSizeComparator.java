/*
 * Orders model nodes ascending by their recursively summed request size; arguments that are not
 * ModelNode fail with ClassCastException.
 */
package com.xk72.charles.model;

import java.util.Comparator;

final class RequestSizeComparator implements Comparator {

    @Override
    public final int compare(final Object obj1, final Object obj2) {
        final ModelNode node1alias = (ModelNode)obj1;
        final ModelNode node2alias = (ModelNode)obj2;
        final long requestSize1 = node1alias.getTotalRequestSize();
        final long requestSize2 = node2alias.getTotalRequestSize();
        // The explicit comparison avoids the overflow that subtracting two long sizes could cause.
        return (requestSize1 < requestSize2 ? -1 : (requestSize1 == requestSize2 ? 0 : 1));
    }

}
