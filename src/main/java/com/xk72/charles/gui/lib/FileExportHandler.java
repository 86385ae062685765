package com.xk72.charles.gui.lib;

import java.io.File;
import java.io.IOException;

import javax.swing.filechooser.FileFilter;

/**
 * What FileChooserFactory.saveWithChooser saves: the file to save to without asking (if any), a
 * check on the chosen file, the writing itself and a hook once the file is saved.
 */
public interface FileExportHandler {

    /**
     * The file to save to without showing the chooser, or null to ask the user.
     */
    File getDefaultFile();

    /**
     * The filter offered in the save chooser.
     */
    FileFilter getFileFilter();

    /**
     * Returns the file to save to in place of the one the user chose.
     */
    File approveFile(File file);

    /**
     * Called after the file has been saved.
     */
    void setFile(File file);

    void saveFile(File file, FileFilter filter) throws IOException;
}
