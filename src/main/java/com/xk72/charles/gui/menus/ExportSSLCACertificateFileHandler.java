/*
 * Export callbacks for saving the CA certificate through savePKCS12. They offer null for both the
 * default file and the filter and accept the chosen file unchanged. saveFile writes only when the
 * chooser's filter is the PKCS#12 filter passed in.
 */
package com.xk72.charles.gui.menus;

import com.xk72.charles.gui.lib.FileExportHandler;
import com.xk72.charles.lib.CertificateFileFilter;

import java.io.File;
import java.io.IOException;

import javax.swing.filechooser.FileFilter;

final class ExportSSLCACertificateFileHandler implements FileExportHandler {

    private CertificateFileFilter p12Filter;
    /**
     * The array is held by reference and is handed to savePKCS12 at save time.
     */
    private char[] password;
    private ExportSSLCACertificateAction action;

    ExportSSLCACertificateFileHandler(ExportSSLCACertificateAction action, final CertificateFileFilter p12Filter, final char[] password) {
        this.action = action;
        this.p12Filter = p12Filter;
        this.password = password;
    }

    @Override
    public final File getDefaultFile() {
        return null;
    }

    @Override
    public final FileFilter getFileFilter() {
        return null;
    }

    @Override
    public final File approveFile(File file) {
        return file;
    }

    @Override
    public final void setFile(File file) {
    }

    @Override
    public final void saveFile(File file, FileFilter filter) throws IOException {
        // The filters are compared by identity, so only the exact instance given to the
        // constructor triggers a save; any other filter returns without writing.
        if (filter == p12Filter) {
            action.savePKCS12(password, file);
        }
    }

}
