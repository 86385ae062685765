/*
 * Orders leaf nodes for the node list. Nodes are compared by start time through
 * SummaryView.compareStartTimes, and when start times tie, Transaction nodes come before other
 * leaves.
 */
package com.xk72.charles.gui.session.selection;

import com.xk72.charles.gui.transaction.summary.SummaryView;
import com.xk72.charles.model.LeafNode;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.Transaction;

import java.util.Comparator;

public final class NodeComparator implements Comparator {

    private static int compareNodes(ModelNode node1, ModelNode node2) {
        int result;
        if ((result = SummaryView.compareStartTimes((LeafNode) node1, (LeafNode) node2)) != 0) {
            return result;
        } else if (node1 instanceof Transaction) {
            if (!(node2 instanceof Transaction)) {
                return -1;
            }
        } else if (node2 instanceof Transaction) {
            return 1;
        }
        return 0;
    }

    @Override
    public final int compare(Object obj0, Object obj1) {
        ModelNode node1 = (ModelNode) obj0, node2 = (ModelNode) obj1;
        int result;
        if ((result = SummaryView.compareStartTimes((LeafNode) node1, (LeafNode) node2)) != 0) {
            return result;
        } else if (node1 instanceof Transaction) {
            if (!(node2 instanceof Transaction)) {
                return -1;
            }
        } else if (node2 instanceof Transaction) {
            return 1;
        }
        return 0;
    }
}
