/*
 * Closes the registration dialog by disposing it when the Cancel button fires.
 */
package com.xk72.charles.gui.frames;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class CancelActionListener implements ActionListener {

    private RegisterFrame frame;

    CancelActionListener(RegisterFrame frame) {
        this.frame = frame;
    }

    public final void actionPerformed(ActionEvent e) {
        frame.dispose();
    }
}
