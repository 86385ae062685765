package com.xk72.charles.gui.lib;

import java.awt.BorderLayout;
import java.awt.Component;
import java.io.File;

import javax.swing.JScrollPane;
import javax.swing.JTable;

/**
 * Content frame showing one table, made by the subclass.
 */
public abstract class JTableFrame extends SavableJPanel {

    protected final JTable table;

    public JTableFrame(String title) {
        super(title);
        // Runs inside the constructor, before subclass fields are set, so makeTable must not rely
        // on them.
        table = makeTable();
        JScrollPane scrollPane = new JScrollPane(table);
        UIUtils.clearScrollPaneBorder(scrollPane);
        add(scrollPane, BorderLayout.CENTER);
    }

    protected abstract JTable makeTable();

    public Component getInitialFocusComponent() {
        return table;
    }

    /**
     * Always throws UnsupportedOperationException.
     */
    protected void saveToFile(File file) {
        // table frames install no save action, so they are never saved
        throw new UnsupportedOperationException("JTableFrame does not support saving");
    }
}
