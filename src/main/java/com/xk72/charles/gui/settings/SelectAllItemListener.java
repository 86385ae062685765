/*
 * Copies the select-all checkbox state to each of its child option checkboxes, skipping disabled
 * ones. It then marks the select-all box clean.
 */
package com.xk72.charles.gui.settings;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Iterator;

final class SelectAllItemListener implements ItemListener {
	private ImportExportDialog$SelectAllCheckBox selectAllBox;

	SelectAllItemListener(ImportExportDialog$SelectAllCheckBox selectAllBox) {
		this.selectAllBox = selectAllBox;
	}

	public final void itemStateChanged(ItemEvent e) {
		final boolean select = this.selectAllBox.isSelected();
		final Iterator it = this.selectAllBox.children.iterator();
		while (it.hasNext()) {
			final ImportExportDialog$OptionCheckBox opts = (ImportExportDialog$OptionCheckBox) it.next();
			// Disabled options keep their current state, so after select-all some options may
			// still be unchecked.
			if (opts.isEnabled()) {
				opts.setSelected(select);
			}
		}
		// Runs after the loop, so the box is marked clean only once every enabled child has been
		// updated.
		this.selectAllBox.setClean();
	}
}
