/*
 * Asks for a certificate file password in a modal sub-settings dialog owned by the given dialog,
 * or else by the main frame. If showAndWait returns 2, the password is returned and, when
 * remembering is allowed, passed to storePassword along with the remember choice. The remember
 * warning appears at most once for each loader instance.
 */
package com.xk72.charles.gui.ssl;

import com.proxy.charles.CharlesContext;
import com.xk72.charles.gui.CharlesFrame;
import com.xk72.charles.gui.NoCharlesFrameException;
import com.xk72.charles.gui.settings.SettingsDialog;
import com.xk72.charles.gui.settings.SettingsDialog$SubSettingsDialog;
import com.xk72.charles.ssl.BrowserFactory;

import java.awt.Dialog;
import java.io.File;

public final class PKCS12CertificateLoaderWithGUI extends BrowserFactory {
    /**
     * Set once the remember warning has been shown, so later prompts from this loader take the
     * box's value without asking again.
     */
    private boolean rememberPrompted;

    @Override
    protected final char[] promptForPassword(String location, File file, String promptReason, boolean incorrect, boolean confirm, boolean allowRemember, Dialog dialog) {
        SettingsDialog settingsDialog;
        PKCS12CertificateLoaderWithGUI$MySettingsPanel settingsPanel =
                new PKCS12CertificateLoaderWithGUI$MySettingsPanel(location, promptReason, incorrect, false, allowRemember);
        CharlesFrame charlesFrame;

        if (dialog == null) {
            try {
                (charlesFrame = CharlesFrame.getFrame()).bringToFront();
            } catch (NoCharlesFrameException noCharlesFrameException) {
                charlesFrame = null;
            }
            settingsDialog = new SettingsDialog$SubSettingsDialog(charlesFrame,
                    settingsPanel.getTitle(), settingsPanel);
        } else {
            settingsDialog = new SettingsDialog$SubSettingsDialog(dialog, settingsPanel.getTitle(), settingsPanel);
        }

        settingsDialog.setModal(true);
        settingsDialog.setSaveConfig(false);

        int result;
        if ((result = settingsDialog.showAndWait()) == 2) {
            char[] charArray = settingsPanel.passwordField.getPassword();
            if (charArray != null) {
                if (allowRemember) {
                    boolean remember = settingsPanel.permanently.isSelected();
                    if (remember && !this.rememberPrompted) {
                        CharlesContext charlesContext = CharlesContext.getInstance();
                        int option = charlesContext.options("Remember Password", "Charles stores passwords in a secure container that is difficult, but not impossible to crack. Please don\u2019t remember sensitive passwords.", "Remember Password", 2, null, null);
                        remember = option == 0;
                        rememberPrompted = true;
                    }
                    // storePassword runs whenever remembering is allowed, even when remember is
                    // false, so each call carries the final choice.
                    storePassword(file, charArray, remember);
                }
            }

            return charArray;
        }
        return null;
    }
}
