/*
 * Runs when the action fires: it shows a password prompt, then a file chooser limited to one
 * filter, and hands the chosen file and the password array to a file handler. savePKCS12 passes
 * the actual write to the SSL manager of the shared context.
 */
package com.xk72.charles.gui.menus;

import com.proxy.charles.CharlesContext;
import com.xk72.charles.gui.lib.FileChooserFactory;
import com.xk72.charles.lib.CertificateFileFilter;

import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;

import javax.swing.AbstractAction;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;

/**
 * Asks for a password and a file, then exports the SSL root certificate with its private key as a
 * PKCS#12 file protected by that password.
 */
public class ExportSSLCACertificateAction extends AbstractAction {

    public ExportSSLCACertificateAction() {
        super("Export Root Certificate and Private Key\u2026");
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        JPasswordField passwordField = new JPasswordField(20);
        // The dialog is owned by whichever window currently has keyboard focus.
        int result = JOptionPane.showConfirmDialog(KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow(),
                new Object[] { "Enter a password to protect the exported private key:", passwordField },
                "Export Root Certificate", JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
        // The password is read before the result is checked; an empty array also ends the action,
        // even if OK was pressed.
        char[] password = passwordField.getPassword();
        // Cancelled, or no password given: nothing is exported.
        if (result != JOptionPane.OK_OPTION || password.length == 0) {
            return;
        }

        JFileChooser chooser = FileChooserFactory.getFileChooser();
        CertificateFileFilter p12FileFilter = new CertificateFileFilter("p12", "PKCS#12 keystore");
        chooser.addChoosableFileFilter(p12FileFilter);
        chooser.setFileFilter(p12FileFilter);
        // Only the p12 filter is offered, because the accept-all filter is removed.
        chooser.setAcceptAllFileFilterUsed(false);
        chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        // The suggested name is placed in the chooser's current directory.
        chooser.setSelectedFile(new File(chooser.getCurrentDirectory(), "ssl-proxying-certificate"));
        // The handler receives this action, the filter and the password array itself, not a copy.
        FileChooserFactory.saveWithChooser(chooser, new ExportSSLCACertificateFileHandler(this, p12FileFilter, password));
    }

    /**
     * Any IOException from the SSL manager goes to the caller.
     */
    void savePKCS12(char[] password, File file) throws IOException {
        CharlesContext.getInstance().getSSLManager().savePKCS12(password, file);
    }
}
