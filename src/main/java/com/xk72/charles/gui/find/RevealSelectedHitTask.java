package com.xk72.charles.gui.find;

import javax.swing.tree.TreePath;

/**
 * Shows the hit selected in the results tree, if a hit is selected.
 */
final class RevealSelectedHitTask implements Runnable {

    private final AdvancedFindDialog dialog;

    RevealSelectedHitTask(AdvancedFindDialog dialog) {
        this.dialog = dialog;
    }

    public final void run() {
        TreePath path = this.dialog.tree.getSelectionPath();
        // Nothing happens when nothing is selected or the selected row is not a hit.
        if (path != null && path.getLastPathComponent() instanceof ModelNodeHit) {
            AdvancedFindDialog.revealHit(this.dialog, (ModelNodeHit) path.getLastPathComponent());
        }
    }
}
