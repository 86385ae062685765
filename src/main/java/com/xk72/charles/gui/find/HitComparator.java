/*
 * Orders model nodes so that search hits come first, sorted by where value and then by start
 * offset. Nodes that are not hits sort after every hit and tie with each other.
 */
package com.xk72.charles.gui.find;

import com.xk72.charles.model.ModelNode;

import java.util.Comparator;

public final class HitComparator implements Comparator {

    public final int compare(Object o1, Object o2) {
        // Both arguments must be ModelNode, or these casts throw ClassCastException.
        ModelNode n1 = (ModelNode) o1;
        ModelNode n2 = (ModelNode) o2;
        if( (n1 instanceof ModelNodeHit) && (n2 instanceof ModelNodeHit) ) {
            ModelNodeHit h1 = (ModelNodeHit) n1;
            ModelNodeHit h2 = (ModelNodeHit) n2;
            // For example, a hit with where 2 sorts before one with where 8 whatever their starts.
            // Equal where values fall back to start.
            if(h1.getWhere() < h2.getWhere()) {
                return -1;
            } else if(h1.getWhere() > h2.getWhere()) {
                return 1;
            } else if(h1.getStart() < h2.getStart()) {
                return -1;
            } else if(h1.getStart() > h2.getStart()) {
                return 1;
            } else {
                return 0;
            }
        } else if(n1 instanceof ModelNodeHit) {
            return -1;
        } else if(n2 instanceof ModelNodeHit) {
            return 1;
        } else {
            return 0;
        }
    }
}
