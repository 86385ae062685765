/*
 * Adds Import and Export buttons to the rewrite sets table editor, moving sets between the table
 * and XML files. Import reads sets from a chosen file and appends each one to the table model.
 * Export first flushes the right-hand set editor, then writes the selected rows to a file whose
 * name is forced to end in .xml. Export starts disabled and a selection listener is attached for
 * it, while an enabled-property listener receives both buttons.
 */
package com.xk72.charles.tools.rewrite;

import com.xk72.charles.gui.lib.EditableTableModel;
import com.xk72.charles.gui.lib.SettingsTableEditor;
import com.xk72.charles.gui.settings.SettingsException;

import java.awt.event.ActionEvent;
import java.io.File;
import java.util.logging.Level;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JPanel;

final class RewriteSetsTable extends SettingsTableEditor<RewriteSet> {

	private RewriteTool tool;
	final RewriteTool.MySettingsPanel settingsPanel;
		
	RewriteSetsTable(RewriteTool.MySettingsPanel settingsPanel, EditableTableModel<RewriteSet> setsTableModel, RewriteTool tool) {
		super(setsTableModel);
		this.settingsPanel = settingsPanel;
	}
	
	@Override
	public final JPanel createButtonPanel() {
		JPanel panel = super.createButtonPanel();
		
		final JButton importButton = new JButton("Import");
		final JButton exportButton = new JButton("Export");
		
		importButton.addActionListener(new AbstractAction() {
			public void actionPerformed(final ActionEvent e) {
				final JFileChooser fc = RewriteTool.createFileChooser();
				fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
				if (fc.showOpenDialog(settingsPanel) == JFileChooser.APPROVE_OPTION) {
					final RewriteSet[] sets = RewriteTool.readRewriteSets(fc.getSelectedFile());
					// a file that could not be read yields no sets
					if (sets != null) {
						for (final RewriteSet rewriteSet : sets)
							getModel().addRow(rewriteSet);
					}
				}
			}
		});
		
		exportButton.addActionListener(new AbstractAction() {
			public void actionPerformed(final ActionEvent e) {
				try {
					// Saving the open set editor first makes its pending edits part of what gets
					// exported; a failure is only logged and the export goes on.
					settingsPanel.saveRightPanel();
				} 
				catch (final SettingsException ex) {
					RewriteTool.LOG.log(Level.WARNING, ex.toString(), ex);
				}

				final int[] selectedRows = getTable().getSelectedRows();
				// With no rows selected, no file dialog is shown and nothing is written.
				if (selectedRows.length <= 0)
					return;
				
				final JFileChooser fc = RewriteTool.createFileChooser();
				fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
				if (fc.showSaveDialog(settingsPanel) == JFileChooser.APPROVE_OPTION) {
					final RewriteSet[] sets = new RewriteSet[selectedRows.length];
					for (int i=0; i<selectedRows.length; i++)
						sets[i] = getModel().getRowAt(selectedRows[i]);
					
					File f = fc.getSelectedFile();
					// Example: choosing "rules" writes "rules.xml" in the same folder, while
					// "rules.xml" is kept as is.
					if (!f.getName().endsWith(".xml"))
						f = new File(f.getParentFile(), f.getName() + ".xml");
					RewriteTool.writeRewriteSets(sets, f);
				}
			}
		});
		
		// Import follows the table's enabled state at the time the buttons are built.
		if (!this.table.isEnabled())
			importButton.setEnabled(false);
		
		// Export starts disabled because nothing is selected yet; the selection listener added
		// below is what can change it.
		exportButton.setEnabled(false);
		
		panel.add(importButton, "newline,split 2, wmin button");
		panel.add(exportButton, "wmin button");

		
		this.table.getSelectionModel().addListSelectionListener(new SelectionButtonListener(this, exportButton));

		this.table.addPropertyChangeListener("enabled", new EnabledPropertyListener(this, importButton, exportButton));
        
        return panel;
    }
	
}
