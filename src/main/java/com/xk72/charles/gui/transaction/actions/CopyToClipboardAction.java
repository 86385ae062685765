/*
 * Base for clipboard copy actions: subclasses build the content in getBody, and actionPerformed
 * places it on the system clipboard. Any IOException is shown in an alert over the source
 * component.
 */
package com.xk72.charles.gui.transaction.actions;

import com.xk72.charles.gui.lib.ExtendedJOptionPane;

import java.awt.Component;
import java.awt.Toolkit;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.io.IOException;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;

public abstract class CopyToClipboardAction extends AbstractAction {

    protected CopyToClipboardAction(String name) {
        super(name);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        try {
            Transferable body = getBody();
            // A null body copies nothing and leaves the clipboard as it was.
            if (body != null) {
                Toolkit.getDefaultToolkit().getSystemClipboard().setContents(body, null);
            }
        }
        catch (IOException ex) {
            ExtendedJOptionPane.showAlert((Component) e.getSource(), ex, "Copy To Clipboard Error", JOptionPane.ERROR_MESSAGE);
        }
    }

    protected abstract Transferable getBody() throws IOException;

}
