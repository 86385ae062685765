/*
 * Base settings form that edits one value of type T inside a SettingsDialog$SubSettingsDialog it
 * creates for itself, with a SettingsChangeListener registered on that dialog. Each edit loads the
 * value with setValue, stores a ValueCallback in editCallback and then shows the dialog. Table
 * edits use a RowValueSetter that carries the row index and the model, while editDirect accepts
 * any callback.
 */
package com.xk72.charles.gui.lib;

import com.xk72.charles.gui.settings.SettingsDialog$SubSettingsDialog;
import com.xk72.charles.gui.settings.SettingsPanel;

import java.awt.Component;

public abstract class AbstractSettingsFormPanel<T> extends SettingsPanel implements FormPanelCustomizer<T> {

    private final Component parent;
    private final SettingsDialog$SubSettingsDialog dialog;

    /**
     * Volatile and replaced on every edit, so only the callback of the most recently started edit
     * is held.
     */
    volatile ValueCallback<T> editCallback;

    public AbstractSettingsFormPanel(String title, Component parent) {
        super(title);
        this.parent = parent;
        setLayout(FormUtils.createNarrowLayout());
        // getTitle() depends on the title passed to super, so the dialog can only be built after
        // that call.
        this.dialog = new SettingsDialog$SubSettingsDialog(this.parent, getTitle(), this);

        SettingsChangeListener listener = new SettingsChangeListener(this);
        dialog.addChangeListener(listener);
    }

    public abstract T getValue();

    public abstract void setValue(T t);

    public void editRow(int row, EditableTableModel<T> model) {
        T t = model.getRowAt(row);
        showEditor(t, row, model);
    }

    public void newRow(T initialValue, EditableTableModel<T> model) {
        // Row -1 is passed for a value that has no existing row in the model.
        showEditor(initialValue, -1, model);
    }

    private void showEditor(T value, int row, final EditableTableModel<T> model) {
        setValue(value);
        this.editCallback = new RowValueSetter(this, row, model);
        dialog.setVisible(true);
    }

    public void editDirect(T value, ValueCallback<T> callback) {
        setValue(value);
        this.editCallback = callback;
        dialog.setVisible(true);
    }
}
