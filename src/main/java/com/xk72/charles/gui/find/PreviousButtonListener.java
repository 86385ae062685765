package com.xk72.charles.gui.find;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.SwingUtilities;

/**
 * The Previous button's action moves the selection in the results tree; this shows the newly selected
 * hit in the session as well.
 */
final class PreviousButtonListener implements ActionListener {

    private final AdvancedFindDialog dialog;

    /**
     * The dialog whose results tree selection is revealed.
     */
    PreviousButtonListener(AdvancedFindDialog dialog) {
        this.dialog = dialog;
    }

    public final void actionPerformed(ActionEvent e) {
        // Posted, because the button calls this listener before its action has moved the
        // selection.
        SwingUtilities.invokeLater(new RevealSelectedHitTask(this.dialog));
    }
}
