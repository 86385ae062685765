/*
 * Action that closes its session frame by calling setClosed(true).
 */
package com.xk72.charles.gui.session;

import java.awt.event.ActionEvent;
import java.beans.PropertyVetoException;

import javax.swing.AbstractAction;

class CloseSessionAction extends AbstractAction {
    final AbstractSessionFrame frame;

    CloseSessionAction(AbstractSessionFrame frame) {
        super();
        this.frame = frame;
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        // Fire and forget
        try {
            // If a listener vetoes the close, the PropertyVetoException is swallowed and the frame
            // stays open without a message.
            this.frame.setClosed(true);
        } catch (PropertyVetoException ignore) {
        }
    }
}
