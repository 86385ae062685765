/*
 * Builds the context menu for the protobuf tree editor from the node in the row under the mouse.
 * prepare finds that node with nodeAt and adds structure actions that depend on the node and its
 * parent. It ends them with a separator and then calls the base prepare, so the standard
 * transaction items follow. Each action captures the node found at that moment and calls one
 * method on it or on its parent. With no node under the mouse, only the base items appear.
 */
package com.xk72.charles.gui.transaction.editors.protobuf;

import com.xk72.charles.gui.lib.treetable.JTreeTable;
import com.xk72.charles.gui.transaction.popups.TransactionViewerPopupMenu;
import com.xk72.charles.gui.transaction.viewers.protobuf.AbstractProtobufNode;
import com.xk72.charles.gui.transaction.viewers.protobuf.MapFieldNode;
import com.xk72.charles.gui.transaction.viewers.protobuf.MessageNode;
import com.xk72.charles.gui.transaction.viewers.protobuf.ProtobufNode;
import com.xk72.charles.gui.transaction.viewers.protobuf.RepeatedFieldNode;
import com.xk72.charles.model.Transaction;

import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;

import javax.swing.AbstractAction;

/**
 * Context menu of the protobuf tree editor: adds, inserts and removes the elements of repeated
 * and map fields under the mouse, followed by the usual transaction items.
 */
public class ProtocolBuffersEditorPopupMenu extends TransactionViewerPopupMenu {

    public ProtocolBuffersEditorPopupMenu(Transaction transaction) {
        super(transaction);
    }

    @Override
    protected void prepare(MouseEvent mouseevent) {
        // Example: right-clicking an element of a repeated message field that has unknown fields
        // gives Insert Before, Insert After, Remove Unknown Fields and Remove, then the separator.
        final ProtobufNode node = nodeAt(mouseevent);
        if (node != null) {
            // A repeated field gets Add Element and a map field gets Add Entry; other nodes get
            // neither.
            if (node instanceof RepeatedFieldNode) {
                add(new AbstractAction("Add Element") {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        ((RepeatedFieldNode) node).appendElement();
                    }
                });
            } else if (node instanceof MapFieldNode) {
                add(new AbstractAction("Add Entry") {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        ((MapFieldNode) node).addEntry();
                    }
                });
            }

            // Only an AbstractProtobufNode exposes its parent; any other node counts as having
            // none.
            final ProtobufNode parent = node instanceof AbstractProtobufNode ? ((AbstractProtobufNode) node).getParent() : null;
            // Insert Before and Insert After appear only for elements of a repeated field; map
            // entries have a parent too but get no insert items.
            if (parent instanceof RepeatedFieldNode) {
                add(new AbstractAction("Insert Before") {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        ((RepeatedFieldNode) parent).insertBefore(node);
                    }
                });
                add(new AbstractAction("Insert After") {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        ((RepeatedFieldNode) parent).insertAfter(node);
                    }
                });
            }

            // Offered only on a message that currently has an unknown-fields node.
            if (node instanceof MessageNode && ((MessageNode) node).hasUnknownFieldsNode()) {
                add(new AbstractAction("Remove Unknown Fields") {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        ((MessageNode) node).removeUnknownFieldsNode();
                    }
                });
            }

            // elements of repeated and map fields are removed, other fields are reset to unset
            add(new AbstractAction(parent instanceof RepeatedFieldNode || parent instanceof MapFieldNode ? "Remove" : "Reset") {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // The same call serves both the Remove and the Reset label; what removal means
                    // for each kind of node is left to the node.
                    node.remove();
                }
            });
            // Separates these items from the base menu items added next.
            addSeparator();
        }
        // Runs for every event, so the base items appear whether or not a node was found.
        super.prepare(mouseevent);
    }

    /**
     * The node in the row under the mouse, or null when the menu was not opened over a row.
     */
    private static ProtobufNode nodeAt(MouseEvent mouseevent) {
        // A missing event, or a source other than a JTreeTable, yields no node.
        if (mouseevent == null || !(mouseevent.getSource() instanceof JTreeTable)) {
            return null;
        }
        JTreeTable table = (JTreeTable) mouseevent.getSource();
        int row = table.rowAtPoint(mouseevent.getPoint());
        if (row < 0) {
            return null;
        }
        // Column 0 holds the tree node itself; a value of any other type gives null.
        Object value = table.getValueAt(row, 0);
        return value instanceof ProtobufNode ? (ProtobufNode) value : null;
    }
}
