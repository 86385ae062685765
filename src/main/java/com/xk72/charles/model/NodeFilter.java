package com.xk72.charles.model;

/**
 * Decides which nodes a view shows.
 */
public interface NodeFilter {
    /**
     * True shows the node; false hides it from the view.
     */
    boolean accepts(ModelNode node);
}
