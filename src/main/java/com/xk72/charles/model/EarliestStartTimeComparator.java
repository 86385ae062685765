/*
 * Orders model nodes ascending by earliest start time, and places nodes without a start time
 * before all dated ones.
 */
package com.xk72.charles.model;

import java.util.Comparator;
import java.util.Date;

public final class EarliestStartTimeComparator implements Comparator {

    @Override
    public final int compare(final Object obj1, final Object obj2) {
        final ModelNode node1alias = (ModelNode)obj1;
        final ModelNode node2alias = (ModelNode)obj2;
        final Date date1 = node1alias.getEarliestStartTime();
        final Date date2 = node2alias.getEarliestStartTime();
        // The identity check also covers the case where both dates are null, which returns 0; with
        // only one null, (null, d) gives -1 and (d, null) gives 1.
        if (date1 == date2) {
            return 0;
        } else if (date1 == null) {
            return -1;
        } else if (date2 == null) {
            return 1;
        }
        return date1.compareTo(date2);
    }

}
