/*
 * Shows the store password form in a sub-settings dialog whose buttons are labelled for creating
 * or unlocking. If showAndWait returns 2, the typed password is returned; it is also stored for
 * the file when the user ticked remember and picks option 0 in the warning. Any other result
 * returns null.
 */
package com.xk72.charles.gui.ssl;

import com.proxy.charles.CharlesContext;
import com.xk72.charles.gui.CharlesFrame;
import com.xk72.charles.gui.NoCharlesFrameException;
import com.xk72.charles.gui.settings.SettingsDialog$SubSettingsDialog;
import com.xk72.charles.ssl.PasswordPrompter;

import java.io.File;

public final class CertificateStorePasswordProviderWithGUI extends PasswordPrompter {
    @Override
    protected final char[] promptForPassword(File file, boolean incorrect,
                                          boolean creating) {
        CharlesFrame charlesFrame;
        CertificateStorePasswordProviderWithGUI$MySettingsPanel panel =
                new CertificateStorePasswordProviderWithGUI$MySettingsPanel(incorrect, creating);

        // The frame brought forward becomes the dialog's owner. With no frame, the owner is null.
        try {
            (charlesFrame = CharlesFrame.getFrame()).bringToFront();
        } catch (NoCharlesFrameException noCharlesFrameException) {
            charlesFrame = null;
        }


        SettingsDialog$SubSettingsDialog settingsDialog =
                new SettingsDialog$SubSettingsDialog(charlesFrame,
                        panel.getTitle(), panel);

        if(creating) {
            settingsDialog.setOkLabel("Create");
            settingsDialog.setCancelLabel("Cancel");
        } else {
            settingsDialog.setOkLabel("Unlock");
            settingsDialog.setCancelLabel("Skip");
        }

        int result;
        if ((result = settingsDialog.showAndWait()) == 2) {
            char[] charArray = panel.passwordField.getPassword();
            if (charArray != null) {
                if (panel.permanently.isSelected()) {
                    int option;
                    // A second prompt warns about remembering passwords. Only option 0 stores the
                    // password, and the typed password is returned either way.
                    if ((option = (CharlesContext.getInstance().options("Remember Password", "Charles stores passwords in a secure container that is difficult, but not impossible to crack. Please don\u2019t remember sensitive passwords.", "Remember Password", 2, null, null))) ==
                            0) {
                        storePassword(file, charArray);
                    }
                }
            }
            return charArray;
        }

        // Any other dialog result returns null, giving the prompter no password.
        return null;
    }

}
