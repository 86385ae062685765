/*
 * Builds the password form shown when a certificate file needs a password. The prompt text is
 * built from the reason and the location, with a retry notice in front after a wrong attempt. The
 * confirm field and remember box exist only when their flags ask for them, and preSave rejects
 * entries that do not match.
 */
package com.xk72.charles.gui.ssl;

import com.xk72.charles.gui.lib.FormUtils;
import com.xk72.charles.gui.settings.SettingsException;
import com.xk72.charles.gui.settings.SettingsPanel;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPasswordField;

import org.bouncycastle.util.Arrays;

class PKCS12CertificateLoaderWithGUI$MySettingsPanel extends SettingsPanel {
    final JPasswordField passwordField;
    private final JPasswordField validateField;
    final JCheckBox permanently;

    PKCS12CertificateLoaderWithGUI$MySettingsPanel(String location, String promptReason, boolean incorrect, boolean confirm, boolean allowRemember) {
        super("SSL Certificate Password");
        add(FormUtils.createTextArea((incorrect ? "Incorrect password. Please try again.\n\n" : "") + "Charles is trying to " + promptReason + ". Please enter the password for " + location));

        // The field is added with the layout constraint string "gapy r", and no label comes before
        // it.
        add(passwordField = new JPasswordField(), "gapy r");
        if (confirm) {
            add(new JLabel("Confirm password: "));
            add(validateField = new JPasswordField());
        } else {
            validateField = null;
        }
        if (allowRemember) {
            add(permanently = new JCheckBox("Remember password"));
        } else {
            // Null when remembering is not allowed, so callers must check allowRemember before
            // reading it, as the loader does.
            permanently = null;
        }
    }

    @Override
    public boolean preSave() {
        try {
            // The check only happens when a confirm field exists. A mismatch selects and focuses
            // the first field and throws instead of returning true.
            if (validateField != null && !Arrays.areEqual(passwordField.getPassword(), validateField.getPassword())) {
                passwordField.selectAll();
                passwordField.requestFocusInWindow();
                throw new SettingsException("Entered passwords do not match");
            }
            return true;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public boolean save() {
        return true;
    }

    // Rethrows a checked exception that preSave() does not declare
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
