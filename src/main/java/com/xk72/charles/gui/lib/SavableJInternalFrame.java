package com.xk72.charles.gui.lib;

import java.io.File;

import javax.swing.JInternalFrame;

/**
 * Internal frame whose contents can be saved to a file; closing a dirty frame asks whether to save
 * first (see SaveOnCloseListener).
 */
public abstract class SavableJInternalFrame extends JInternalFrame {

    /**
     * Null until a file is set; package access lets other classes in this package write it.
     */
    File file;
    private boolean dirty;
    /**
     * Prompting to save on close is on by default.
     */
    private boolean promptToSave = true;

    public SavableJInternalFrame(String title) {
        // The frame is resizable, closable, maximizable and iconifiable.
        super(title, true, true, true, true);
        // Added as a vetoable change listener, which lets closing be refused. It is added only
        // here.
        addVetoableChangeListener(new SaveOnCloseListener(this, (byte) 0));
    }

    public File getFile() {
        return file;
    }

    public void setFile(File file) {
        this.file = file;
    }

    public boolean isDirty() {
        return dirty;
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    public boolean isPromptToSave() {
        return promptToSave;
    }

    public void setPromptToSave(boolean promptToSave) {
        this.promptToSave = promptToSave;
    }

    /**
     * Saves to the current file, or asks for one when there is none or saveAs is set. Returns
     * whether the frame was saved.
     */
    public boolean save(boolean saveAs) {
        // Uses the shared chooser from FileChooserFactory; the handler is given this frame and
        // saveAs.
        return FileChooserFactory.saveWithChooser(FileChooserFactory.getFileChooser(), new SavableFrameFileHandler(this, saveAs));
    }

    /**
     * Returns the file to save to in place of the one the user chose.
     */
    protected File approveFile(File file) {
        return file;
    }

    protected abstract void saveToFile(File file);

    /**
     * Called when the frame is closing, after any save; returning false keeps it open.
     */
    protected boolean close() {
        return true;
    }
}
