/*
 * Tree action that shows the clicked hit in the session view through the dialog's static
 * revealHit; the path's last node must be a ModelNodeHit.
 */
package com.xk72.charles.gui.find;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.tree.TreePath;

class ShowHitAction extends AbstractAction {

    final TreePath clickedPath;
    final TreeMouseListener listener;

    ShowHitAction(TreeMouseListener listener, String title, TreePath clickedPath) {
        super(title);

        this.listener = listener;
        this.clickedPath = clickedPath;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        AdvancedFindDialog.revealHit(listener.dialog, (ModelNodeHit)clickedPath.getLastPathComponent());
    }

}
