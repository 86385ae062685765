package com.xk72.charles.gui.find;

import com.xk72.charles.gui.CharlesFrame;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.tree.TreePath;

/**
 * Enter in the results tree shows the selected hit in the session and moves to the main window.
 */
class OpenSelectedHitAction extends AbstractAction {

    final AdvancedFindDialog dialog;
    final CharlesFrame frame;

    OpenSelectedHitAction(AdvancedFindDialog dialog, CharlesFrame frame) {
        super("Open");

        this.dialog = dialog;
        this.frame = frame;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        TreePath path = dialog.tree.getSelectionPath();
        // Only hit leaves open; with a host, path or transaction node selected this does nothing.
        if (path != null && path.getLastPathComponent() instanceof ModelNodeHit) {
            AdvancedFindDialog.revealHit(dialog, (ModelNodeHit)path.getLastPathComponent());
            // The hit is revealed first, then the main window is brought in front of the dialog.
            frame.toFront();
        }
    }

}
