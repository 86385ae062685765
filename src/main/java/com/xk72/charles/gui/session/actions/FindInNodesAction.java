package com.xk72.charles.gui.session.actions;

import com.xk72.charles.gui.find.AdvancedFindDialog;
import com.xk72.charles.model.Path;

import java.awt.event.ActionEvent;
import java.net.MalformedURLException;

import javax.swing.AbstractAction;

/**
 * Opens the find dialog limited to the URLs under the host or path.
 */
public class FindInNodesAction extends AbstractAction {

    private final AdvancedFindDialog findDialog;
    private final Path path;

    public FindInNodesAction(AdvancedFindDialog findDialog, Path path) {
        super("Find in…");
        this.findDialog = findDialog;
        this.path = path;
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        try {
            // The dialog's scope becomes the node's URL as a string.
            findDialog.setPath(path.toURL().toString());
        } catch (MalformedURLException e) {
            // without a URL the dialog keeps its current scope
        }
        // The dialog is shown even when no URL could be built.
        findDialog.setVisible(true);
    }
}
