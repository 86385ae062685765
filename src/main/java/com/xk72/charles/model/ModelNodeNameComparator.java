package com.xk72.charles.model;

import java.util.Comparator;

/**
 * Stateless comparator, shared through INSTANCE, that orders model nodes by their text, ignoring
 * case.
 */
public final class ModelNodeNameComparator implements Comparator {

    public static final ModelNodeNameComparator INSTANCE = new ModelNodeNameComparator();

    private ModelNodeNameComparator() {
    }

    private static int compareNodes(ModelNode ma, ModelNode mb) {
        String as = ma != null ? ma.toString() : null;
        String bs = mb != null ? mb.toString() : null;

        // for hosts, only use the hostname, ignoring port numbers
        if (ma instanceof Host) as = ((Host)ma).getHostName();
        if (mb instanceof Host) bs = ((Host)mb).getHostName();

        if (as == null && bs == null) return 0;
        if (as == null) return -1;
        if (bs == null) return 1;

        return as.compareToIgnoreCase(bs);
    }

    @Override
    public final int compare(Object o1, Object o2) {
        // The casts are unchecked, so anything other than a ModelNode or null throws
        // ClassCastException.
        ModelNode ma = (ModelNode) o1;
        ModelNode mb = (ModelNode) o2;

        String as = ma != null ? ma.toString() : null;
        String bs = mb != null ? mb.toString() : null;

        // for hosts, only use the hostname, ignoring port numbers
        if (ma instanceof Host) as = ((Host)ma).getHostName();
        if (mb instanceof Host) bs = ((Host)mb).getHostName();

        // Null nodes and null names sort first, and two of them compare equal; for example, Hosts
        // "A" on port 80 and "a" on port 443 compare as 0.
        if (as == null && bs == null) return 0;
        if (as == null) return -1;
        if (bs == null) return 1;

        return as.compareToIgnoreCase(bs);
    }
}
