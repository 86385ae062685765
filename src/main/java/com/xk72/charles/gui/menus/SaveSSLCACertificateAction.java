/*
 * Opens a save dialog for the root certificate, offering a Base 64 (pem) format and a binary (cer)
 * format, and hands the chosen location to a file handler. The handler is given the same two
 * filter objects that are registered on the chooser.
 */
package com.xk72.charles.gui.menus;

import com.xk72.charles.gui.lib.FileChooserFactory;
import com.xk72.charles.lib.CertificateFileFilter;

import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.AbstractAction;
import javax.swing.JFileChooser;

/**
 * The action that will present a file browser to the user to save the SSL root certificate.
 */
public class SaveSSLCACertificateAction extends AbstractAction {
    /**
     * Creates a new instance of SaveSSLCACertificateAction
     */
    public SaveSSLCACertificateAction() {
        super("Save Charles Root Certificate\u2026");
    }

    /**
     * {@inheritDoc}
     *
     * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        JFileChooser chooser = FileChooserFactory.getFileChooser();
        CertificateFileFilter pemFileFilter = new CertificateFileFilter("pem", "Base 64 encoded certificate");
        CertificateFileFilter cerFileFilter = new CertificateFileFilter("cer", "Binary certificate");

        chooser.addChoosableFileFilter(pemFileFilter);
        chooser.addChoosableFileFilter(cerFileFilter);
        // pem is preselected. Turning off the all-files filter on the next line leaves only the
        // two certificate formats to choose from.
        chooser.setFileFilter(pemFileFilter);
        chooser.setAcceptAllFileFilterUsed(false);
        chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        // The suggested name has no extension and is placed in the chooser's current directory.
        chooser.setSelectedFile(new File(chooser.getCurrentDirectory(), "charles-ssl-proxying-certificate"));
        // Saving is delegated to the factory, which runs the chooser and passes the result to the
        // handler built from both filters.
        FileChooserFactory.saveWithChooser(chooser, new SaveSSLCACertificateFileHandler(this, pemFileFilter, cerFileFilter));
    }
}
