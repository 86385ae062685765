/*
 * Asks for confirmation before clearing a session, then leaves the clearing itself to the subclass
 * through clear(), with getTitle() giving the name quoted in the question. The dialog is skipped
 * while the user interface configuration's prompt-to-clear flag is off. Ticking the dialog's
 * don't-show option turns that flag off and saves the configuration at once.
 */
package com.xk72.charles.gui.session.actions;

import com.proxy.charles.CharlesContext;
import com.xk72.charles.config.UserInterfaceConfiguration;
import com.xk72.charles.gui.CharlesFrame;
import com.xk72.charles.gui.lib.ExtendedJOptionPane;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.JOptionPane;

/**
 * Clears a session after asking, unless the user has turned the warning off ("Don't show this
 * again" or the preference "Warn when clearing a session").
 */
public abstract class ClearSessionAction extends AbstractAction {

    public ClearSessionAction() {
        super("Clear Session");
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        final CharlesContext ctx = CharlesContext.getInstance();
        final UserInterfaceConfiguration configuration = ctx.getConfiguration().getUserInterfaceConfiguration();
        if (configuration.isPromptToClearSession()) {
            String[] options = { "Clear", "Cancel" };
            int choice = ExtendedJOptionPane.chooseOption(CharlesFrame.getInstance(), "Are you sure you want to clear the session \"" + getTitle() + "\"?",
                    "Clear Session", JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE, (Icon) null, options, options[0], dontShow -> {
                        // The callback receives the checkbox state, and this code only ever turns
                        // the flag off, so turning the prompt back on happens elsewhere.
                        if (dontShow) {
                            configuration.setPromptToClearSession(false);
                            ctx.saveConfig();
                        }
                    });
            // Index 0 is Clear in options, so Cancel (index 1) or any other result returns without
            // clearing.
            if (choice != 0) {
                return;
            }
        }
        clear();
    }

    protected abstract void clear();

    protected abstract String getTitle();
}
