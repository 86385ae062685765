/*
 * Builds the password form for unlocking or creating the secure certificate store. Creating adds a
 * confirm field, and an earlier wrong attempt changes the prompt text. preSave rejects entries
 * that do not match, and save has nothing to persist because the provider reads the fields
 * directly once the dialog returns.
 */
package com.xk72.charles.gui.ssl;

import com.xk72.charles.gui.lib.FormUtils;
import com.xk72.charles.gui.settings.SettingsException;
import com.xk72.charles.gui.settings.SettingsPanel;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPasswordField;

import org.bouncycastle.util.Arrays;

class CertificateStorePasswordProviderWithGUI$MySettingsPanel extends SettingsPanel {
    /**
     * The provider reads this field and permanently after the dialog closes.
     */
    final JPasswordField passwordField;
    private final JPasswordField validateField;
    final JCheckBox permanently;

    CertificateStorePasswordProviderWithGUI$MySettingsPanel(boolean incorrect, boolean creating) {
        super((creating ? "" : "Unlock ") + "Charles Secure Store");
        add(FormUtils.createTextArea(creating ? "Enter a password to protect the Charles Secure Store.\n\nThe secure store is used to store your private SSL certificates. If you forget this password, you will need to reset the secure store and add your certificates to Charles again." : (incorrect ? "Incorrect password. Please try again.\n\nEnter your password to unlock the Charles Secure Store." : "Enter your password to unlock the Charles Secure Store. The secure store contains your private SSL certificates.")));

        add(new JLabel("Password: "));
        add(passwordField = new JPasswordField());
        if (creating) {
            add(new JLabel("Confirm password: "));
            add(validateField = new JPasswordField());
        } else {
            // This is null when unlocking, and preSave treats null as meaning no confirmation is
            // needed.
            validateField = null;
        }
        add(permanently = new JCheckBox("Remember password"));
    }

    @Override
    public boolean preSave() {
        try {
            // On a mismatch the password is selected and focused for retyping, and the
            // SettingsException stops preSave from returning true.
            if (validateField != null && !Arrays.areEqual(passwordField.getPassword(), validateField.getPassword())) {
                passwordField.selectAll();
                passwordField.requestFocusInWindow();
                throw new SettingsException("Entered passwords do not match");
            }
            return true;
        } catch (Throwable thrown) {
            // Every throwable, the SettingsException above included, is rethrown as is rather than
            // wrapped, so callers see its real type.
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
