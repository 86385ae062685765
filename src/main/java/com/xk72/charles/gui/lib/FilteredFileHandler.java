package com.xk72.charles.gui.lib;

import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.io.File;
import java.io.IOException;

import javax.swing.filechooser.FileFilter;

import com.xk72.util.FileHandler;

/**
* Adapts a filter and a FileExportHandler to the FileHandler interface
*/
public class FilteredFileHandler implements FileHandler {
    
    private FileExportHandler target;
    private FileFilter filter;
    
    FilteredFileHandler(FileExportHandler target, FileFilter filter) {
        this.target = target;
        this.filter = filter;
    }

    @Override
    public final void handleFile(File file) throws IOException {
        // The file is exported through the target together with the filter this handler was built
        // with.
        target.saveFile(file, filter);
    }

    public FilteredFileHandler() {
    }

    /**
     * Returns the currently active window, as reported by the current
     * KeyboardFocusManager.
     */
    public static Window getActiveWindow2() {
        // Can be null when no window of this application holds focus.
        return KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
    }

}
