/*
 * Export callbacks that copy certificate files held by the SSL manager to the chosen destination.
 * No default file or filter is offered, and the chosen file is accepted unchanged. saveFile picks
 * the source file by comparing the chosen filter by identity with the two filters given at
 * construction.
 */
package com.xk72.charles.gui.menus;

import com.proxy.charles.CharlesContext;
import com.xk72.charles.gui.lib.FileExportHandler;
import com.xk72.charles.lib.CertificateFileFilter;
import com.xk72.util.FileUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import javax.swing.filechooser.FileFilter;

final class SaveSSLCACertificateFileHandler implements FileExportHandler {
    private CertificateFileFilter caFilter;
    private CertificateFileFilter keyFilter;
    private SaveSSLCACertificateAction action;

    SaveSSLCACertificateFileHandler(SaveSSLCACertificateAction action, CertificateFileFilter caFilter, CertificateFileFilter keyFilter) {
        this.caFilter = caFilter;
        this.keyFilter = keyFilter;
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
        // With the CA filter, the CA certificate file is copied; a missing source throws
        // FileNotFoundException before anything is written.
        if (filter == caFilter) {
            File certificate = CharlesContext.getInstance().getSSLManager().getCACertificateFile();
            if (!certificate.exists()) {
                throw new FileNotFoundException("Couldn't find certifiate file."); // NON-NLS
            }
            FileUtils.copyFile(certificate, file);
        } else if (filter == keyFilter) {
            File key = CharlesContext.getInstance().getSSLManager().getCertificateFile();
            if (key.exists()) {
                FileUtils.copyFile(key, file);
            } else {
                throw new FileNotFoundException("Couldn't find certifiate file."); // NON-NLS
            }
        }
    }

}
