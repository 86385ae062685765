package com.xk72.charles.gui.transaction.diff;

import com.github.difflib.DiffUtils;
import com.github.difflib.patch.AbstractDelta;
import com.xk72.charles.gui.lib.treetable.AbstractTreeTableModel;
import com.xk72.charles.gui.lib.treetable.TreeTableModel;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

/**
 * One side of a compare of two trees: a tree table model over the nodes of that side's model. The
 * two sides are built together and have the same shape, as a node found on one side only faces a
 * blank row on the other; so, expanded alike, row n of one side stands beside row n of the other.
 */
public class DiffTree extends AbstractTreeTableModel {

    /** How a row compares with the row beside it */
    public enum State {
        /**
         * SAME and BLANK have no colour, so those rows use the usual background.
         */
        SAME(null),
        /** both sides have the node, with different values */
        CHANGED(LineDiffer.CHANGED),
        /** only the left side has the node */
        REMOVED(LineDiffer.REMOVED),
        /** only the right side has the node */
        ADDED(LineDiffer.ADDED),
        /** the space facing a node of the other side */
        BLANK(null);

        /**
         * May be null.
         */
        private final Color color;

        State(Color color) {
            this.color = color;
        }

        /** The background for rows in this state, or null for the usual one */
        public Color getColor() {
            return color;
        }
    }

    /** A row: a node of the side's model, or null for a blank row */
    public static final class Node {
        private final Object value;
        private final State state;
        /**
         * Filled once by build. Later changes to the side's model do not appear until the trees
         * are built again.
         */
        private final List<Node> children = new ArrayList<Node>();

        Node(Object value, State state) {
            this.value = value;
            this.state = state;
        }

        public Object getValue() {
            return value;
        }

        public State getState() {
            return state;
        }

        @Override
        public String toString() {
            // Blank rows show as empty text.
            return value == null ? "" : value.toString();
        }
    }

    private final TreeTableModel model;

    /**
     * Only build creates instances, always in pairs over the same Node shapes.
     */
    private DiffTree(TreeTableModel model, Node root) {
        super(root);
        this.model = model;
    }

    /**
     * Lines up the two models' trees. At each level the children are matched in order, two
     * children matching when the comparator finds them equal; a matched pair is CHANGED when any
     * of its other columns differ.
     *
     * @return the left side and the right side
     */
    public static DiffTree[] build(TreeTableModel left, TreeTableModel right, Comparator<Object> comparator) {
        // The roots are always paired with each other, whatever the comparator says about them.
        State state = sameValues(left, left.getRoot(), right, right.getRoot()) ? State.SAME : State.CHANGED;
        Node leftRoot = new Node(left.getRoot(), state);
        Node rightRoot = new Node(right.getRoot(), state);
        match(left, leftRoot, right, rightRoot, comparator);
        return new DiffTree[] { new DiffTree(left, leftRoot), new DiffTree(right, rightRoot) };
    }

    private static void match(TreeTableModel left, Node leftNode, TreeTableModel right, Node rightNode, Comparator<Object> comparator) {
        // These are copied from the models at build time.
        List<Object> leftChildren = children(left, leftNode.value);
        List<Object> rightChildren = children(right, rightNode.value);
        // The comparator serves only as an equality test here, so only a result of 0 matters.
        List<AbstractDelta<Object>> deltas = DiffUtils.<Object>diff(leftChildren, rightChildren, (a, b) -> comparator.compare(a, b) == 0).getDeltas();
        // l and r walk the two children lists. Between deltas, the children match one for one, so
        // both indexes advance together.
        int l = 0;
        int r = 0;
        // Deltas come in position order, so each delta starts at or after l.
        for (AbstractDelta<Object> delta : deltas) {
            // the matching children before this change
            while (l < delta.getSource().getPosition()) {
                pair(left, leftNode, leftChildren.get(l++), right, rightNode, rightChildren.get(r++), comparator);
            }
            // Even a change whose two sides have the same size is shown as removed rows, then
            // added rows, never as pairs. For example, left [a, b, c] against right [a, x, c]
            // gives four rows on each side: a, b REMOVED beside a blank row, a blank row beside x
            // ADDED, then c.
            for (Object child : delta.getSource().getLines()) {
                leftNode.children.add(oneSided(left, child, State.REMOVED));
                // The subtree is walked in the left model, so the blank rows mirror its shape.
                rightNode.children.add(oneSided(left, child, State.BLANK));
            }
            for (Object child : delta.getTarget().getLines()) {
                leftNode.children.add(oneSided(right, child, State.BLANK));
                rightNode.children.add(oneSided(right, child, State.ADDED));
            }
            // Skips past the children the delta covered.
            l += delta.getSource().size();
            r += delta.getTarget().size();
        }
        // After the last delta the remaining children all match, so both lists have the same
        // number left.
        while (l < leftChildren.size()) {
            pair(left, leftNode, leftChildren.get(l++), right, rightNode, rightChildren.get(r++), comparator);
        }
    }

    private static void pair(TreeTableModel left, Node leftParent, Object leftValue, TreeTableModel right, Node rightParent, Object rightValue, Comparator<Object> comparator) {
        // The state covers only this pair's own columns. A SAME pair can still have children that
        // differ.
        State state = sameValues(left, leftValue, right, rightValue) ? State.SAME : State.CHANGED;
        Node leftNode = new Node(leftValue, state);
        Node rightNode = new Node(rightValue, state);
        leftParent.children.add(leftNode);
        rightParent.children.add(rightNode);
        match(left, leftNode, right, rightNode, comparator);
    }

    /**
     * A node of one side and its subtree, all in the given state; for BLANK the rows hold no node,
     * so the other side gets as many blank rows as the subtree has.
     */
    private static Node oneSided(TreeTableModel model, Object value, State state) {
        // For BLANK, the value is still used below to walk the subtree, but it is not stored in
        // the row.
        Node node = new Node(state == State.BLANK ? null : value, state);
        for (Object child : children(model, value)) {
            node.children.add(oneSided(model, child, state));
        }
        return node;
    }

    private static List<Object> children(TreeTableModel model, Object value) {
        int count = model.getChildCount(value);
        List<Object> children = new ArrayList<Object>(count);
        for (int i = 0; i < count; i++) {
            children.add(model.getChild(value, i));
        }
        return children;
    }

    private static boolean sameValues(TreeTableModel left, Object leftValue, TreeTableModel right, Object rightValue) {
        // Only the columns both models have are compared. The tree column is skipped, because the
        // comparator has already matched the labels.
        int columns = Math.min(left.getColumnCount(), right.getColumnCount());
        for (int column = 0; column < columns; column++) {
            if (left.getColumnClass(column) != TreeTableModel.class
                    && !Objects.equals(left.getValueAt(leftValue, column), right.getValueAt(rightValue, column))) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int getColumnCount() {
        return model.getColumnCount();
    }

    @Override
    public String getColumnName(int column) {
        return model.getColumnName(column);
    }

    @Override
    public Class<?> getColumnClass(int column) {
        return model.getColumnClass(column);
    }

    /**
     * The tree column holds the row itself; the other columns are the side's model's values, empty
     * on a blank row.
     */
    @Override
    public Object getValueAt(Object node, int column) {
        Node row = (Node) node;
        if (getColumnClass(column) == TreeTableModel.class) {
            // The tree column gets the Node itself, so the renderer can read its state and then
            // unwrap the value.
            return row;
        }
        return row.value == null ? null : model.getValueAt(row.value, column);
    }

    @Override
    public Object getChild(Object parent, int index) {
        return ((Node) parent).children.get(index);
    }

    @Override
    public int getChildCount(Object parent) {
        return ((Node) parent).children.size();
    }
}
