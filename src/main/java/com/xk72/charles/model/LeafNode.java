package com.xk72.charles.model;

import java.util.Date;

/**
 * A node that stands for one timed exchange rather than a group of them.
 */
public interface LeafNode {
    /**
     * The times bounding the exchange this node stands for.
     */
    Date getStartTime();

    Date getEndTime();
}
