/*
 * Opens a file chooser that accepts both files and directories (mode 2,
 * JFileChooser.FILES_AND_DIRECTORIES). When the user approves a choice, it copies the chosen path
 * into the local-path field of the local-mapping form that parents the dialog.
 */
package com.xk72.charles.tools;

import com.xk72.charles.gui.lib.FileChooserFactory;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JFileChooser;

final class MapLocalBrowseListener implements ActionListener {
    private MapLocalTool$MapLocalFormPanel panel;

    MapLocalBrowseListener( MapLocalTool$MapLocalFormPanel panel) {
        this.panel = panel;
    }

    @Override
    public final void actionPerformed(ActionEvent actionEvent) {
        JFileChooser jfc;
        (jfc = FileChooserFactory.getFileChooser()).setFileSelectionMode(2);
        jfc.setDialogTitle("Select a file or directory for the root of the mapping");
        jfc.setApproveButtonText("Select");
        int result = jfc.showOpenDialog ( panel );
        // 0 is JFileChooser.APPROVE_OPTION; cancelling or an error leaves the text field as it
        // was.
        if (result == 0) {
            File file = jfc.getSelectedFile();


            panel.localPath.setText(file.getPath());
        }
    }
}
