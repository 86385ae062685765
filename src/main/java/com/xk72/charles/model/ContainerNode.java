package com.xk72.charles.model;

import java.util.List;

/**
 * A grouping node that stands in the view for the nodes it contains.
 */
public interface ContainerNode {
    /**
     * Returns the contained nodes that this node is shown in place of.
     */
    List<ModelNode> getContained();
}
