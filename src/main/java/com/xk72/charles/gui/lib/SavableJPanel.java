package com.xk72.charles.gui.lib;

import java.awt.BorderLayout;
import java.awt.Component;
import java.beans.PropertyVetoException;
import java.io.File;
import java.io.IOException;

import javax.swing.Action;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.filechooser.FileFilter;

/**
 * Content frame whose contents can be saved to a file. Closing a dirty frame asks whether to save
 * first (see UnsavedChangesGuard), and the frame's save, save as and close actions are plugged into
 * the menus when it becomes the active frame.
 */
public abstract class SavableJPanel extends JPanel implements ContentFrame {

    private String title;
    private File file;
    private boolean dirty;
    private boolean closed;
    private boolean promptToSave = true;

    private Action saveAction;
    private Action saveAsAction;
    private Action closeAction;

    /**
     * For frames that set their title later.
     */
    public SavableJPanel() {
        this(null);
    }

    public SavableJPanel(String title) {
        super(new BorderLayout());
        this.title = title;
        // The guard is registered as a vetoable change listener, so it can refuse the "closed"
        // change that setClosed fires before the frame is marked closed.
        addVetoableChangeListener(new UnsavedChangesGuard(this, (byte) 0));
    }

    public Component getComponent() {
        return this;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        String oldTitle = this.title;
        this.title = title;
        firePropertyChange("title", oldTitle, title);
    }

    public boolean isClosed() {
        return closed;
    }

    /**
     * Closing fires a vetoable "closed" change first, so listeners can keep the frame open.
     */
    public void setClosed(boolean closed) throws PropertyVetoException {
        // Setting the current value again fires nothing, so listeners only ever see real changes.
        if (this.closed == closed) {
            return;
        }
        // A veto throws PropertyVetoException from here, leaving closed unchanged and firing no
        // "closed" property change.
        fireVetoableChange("closed", Boolean.valueOf(this.closed), Boolean.valueOf(closed));
        this.closed = closed;
        // Fired only after the field is stored, so listeners that read isClosed() see the new
        // state. The old value is !closed because the early return proved the two differ.
        firePropertyChange("closed", !closed, closed);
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
        // No property change is fired for dirty.
        this.dirty = dirty;
    }

    protected boolean isPromptToSave() {
        return promptToSave;
    }

    protected void setPromptToSave(boolean promptToSave) {
        this.promptToSave = promptToSave;
    }

    /**
     * Whether the save prompt offers "Don't show this again".
     */
    protected boolean showDontShowPrompt() {
        return false;
    }

    public Action getSaveAction() {
        return saveAction;
    }

    public void setSaveAction(Action saveAction) {
        this.saveAction = saveAction;
    }

    public void setSaveAsAction(Action saveAsAction) {
        this.saveAsAction = saveAsAction;
    }

    public void setCloseAction(Action closeAction) {
        this.closeAction = closeAction;
    }

    /**
     * Points the shared Save, Save As and Close menu actions at this frame's actions.
     */
    public void switchActions(ActionProvider actionProvider) {
        // Each field is null until its setter has been called, and that null is passed on.
        actionProvider.getAction(ActionProvider.SAVE).setAction(saveAction);
        actionProvider.getAction(ActionProvider.SAVE_AS).setAction(saveAsAction);
        actionProvider.getAction(ActionProvider.CLOSE).setAction(closeAction);
    }

    /**
     * Saves to the current file, or asks for one when there is none or saveAs is set. Returns
     * whether the frame was saved.
     */
    protected boolean save(boolean saveAs) {
        // The handler binds the chooser to this frame. The result is whatever saveWithChooser
        // reports.
        return FileChooserFactory.saveWithChooser(fileChooser(), new PanelFileHandler(saveAs));
    }

    protected JFileChooser fileChooser() {
        return FileChooserFactory.getFileChooser();
    }

    /**
     * Returns the file to save to in place of the one the user chose.
     */
    protected File approveFile(File file) {
        return file;
    }

    protected abstract void saveToFile(File file) throws IOException;

    /**
     * Called when the frame is closing, after any save; returning false keeps it open.
     */
    protected boolean close() {
        return true;
    }

    private final class PanelFileHandler implements FileExportHandler {
        private final boolean saveAs;

        PanelFileHandler(boolean saveAs) {
            this.saveAs = saveAs;
        }

        public File getDefaultFile() {
            // With saveAs set, no default file is offered, even when the frame already has one.
            return saveAs ? null : getFile();
        }

        public FileFilter getFileFilter() {
            return null;
        }

        public File approveFile(File file) {
            return SavableJPanel.this.approveFile(file);
        }

        public void setFile(File file) {
            // The chosen file becomes the frame's file, so a later save without saveAs offers it
            // as the default.
            SavableJPanel.this.setFile(file);
        }

        public void saveFile(File file, FileFilter filter) throws IOException {
            saveToFile(file);
            // This runs only after saveToFile returns. An IOException leaves the frame dirty.
            setDirty(false);
        }
    }
}
