/*
 * Saves a transaction body to a file the user picks. actionPerformed gets the bytes from the
 * subclass's getBody and proposes a name from suggestedFilename in the chooser's current folder.
 * It asks before replacing an existing file, then writes the bytes; any IOException along the way
 * is shown in an alert.
 */
package com.xk72.charles.gui.transaction.actions;

import com.xk72.charles.gui.lib.ExtendedJOptionPane;
import com.xk72.charles.gui.lib.FileChooserFactory;
import com.xk72.charles.lib.ErrorMessages;
import com.xk72.charles.lib.PathUtils;
import com.xk72.charles.model.Transaction;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.swing.AbstractAction;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

public abstract class SaveBodyAction extends AbstractAction {

    protected Transaction transaction;

    public SaveBodyAction(String name, Transaction t) {
        super(name);
        this.transaction = t;
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        if (transaction != null) {
            try {
                JFileChooser fileChooser = FileChooserFactory.getFileChooser();
                // The body is read before the dialog, so a read failure is reported without
                // showing the chooser.
                byte[] body = getBody();
                File outputFile = new File(fileChooser.getCurrentDirectory(), suggestedFilename(this.transaction));
                fileChooser.setSelectedFile(outputFile);
                int result = fileChooser.showSaveDialog((Component) event.getSource());
                if (result != JFileChooser.APPROVE_OPTION) {
                    return;
                }
                outputFile = fileChooser.getSelectedFile();
                if (outputFile.exists()) {
                    int replaceExistingFile = ExtendedJOptionPane.chooseOption((Component) event.getSource(), "A file named \"" + outputFile.getName() + "\" already exists.",
                            "Replace Existing File", JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE,
                            null, new String[] { "Replace", "Cancel" }, "Replace");
                    // Only option 0, Replace, goes on to write the file.
                    if (replaceExistingFile != 0) {
                        return;
                    }
                }
                // try-with-resources closes the stream even if the write fails.
                try (FileOutputStream fileStream = new FileOutputStream(outputFile)) {
                    fileStream.write(body);
                    fileStream.flush();
                }
            }
            catch (IOException ex) {
                ExtendedJOptionPane.showAlert((Component) event.getSource(), ex, "Save Error", JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    protected abstract byte[] getBody() throws IOException;

    public static final String suggestedFilename(Transaction transaction) {
        // Uses the last segment of the path, else of the host, else an empty string. For example,
        // "/img/logo.png" yields "logo.png" before decoding and file-name encoding, and a path
        // ending in "/" yields an empty segment.
        String url = (transaction.getPath() != null) ? transaction.getPath() :
                             (transaction.getHost() != null) ? transaction.getHost() : "";
        int slashIx = url.lastIndexOf('/');
        if (slashIx >= 0) {
            url = url.substring(slashIx + 1);
        }
        url = PathUtils.decode(url);
        return ErrorMessages.encodeFileName(url, false);
    }

}
