/*
 * Handles the registration form's submit. A blank name or serial does nothing, and a failed
 * validation shows its message and leaves the form open. A success shows a notice, stores the name
 * and serial in the registration configuration, then exits the application.
 */
package com.xk72.charles.gui.frames;

import com.proxy.charles.CharlesContext;
import com.xk72.charles.gui.lib.ExtendedJOptionPane;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JOptionPane;

final class RegisterActionListener implements ActionListener {
    private RegisterFrame frame;

    RegisterActionListener(RegisterFrame frame) {
        this.frame = frame;
    }

    public final void actionPerformed(ActionEvent event) {
        final String name = frame.tName.getText().trim();
        final String serial = frame.tSerial.getText().trim();
        if (name.length() <= 0 || serial.length() <= 0) {
            return;
        }

        final String message;
        // A non-null result is the reason shown to the user; null lets registration go ahead.
        if ((message = com.proxy.charles.Registration.validate(name, serial)) != null) {
            ExtendedJOptionPane.showAlert(frame, message, "Charles Registration", JOptionPane.WARNING_MESSAGE);
            return;
        }

        ExtendedJOptionPane.showAlert(frame, "Thank you for registering. Charles will now close. Please start Charles again to continue.", "Charles Registration", JOptionPane.INFORMATION_MESSAGE);

        CharlesContext context;

        context = CharlesContext.getInstance();
        context.getConfiguration().getRegistrationConfiguration().setName(name);
        context.getConfiguration().getRegistrationConfiguration().setKey(serial);

        context.exit(0, true);
    }
}
