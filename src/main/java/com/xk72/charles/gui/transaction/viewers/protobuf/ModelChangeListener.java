/*
 * Rebuilds the tree on any property change: the root's children are dropped first, then views are
 * told to reload.
 */
package com.xk72.charles.gui.transaction.viewers.protobuf;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

final class ModelChangeListener implements PropertyChangeListener {
    private ProtobufTreeModel target;

    ModelChangeListener(final ProtobufTreeModel target) {
        this.target = target;
    }

    @Override
    public final void propertyChange(PropertyChangeEvent evt) {
        // Clearing before notifying means views that read the tree after the event get freshly
        // built children.
        target.refresh();
        target.notifyChanged();
    }
}
