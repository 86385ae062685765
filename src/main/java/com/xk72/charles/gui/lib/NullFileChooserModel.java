/*
 * Gives export handlers fixed defaults: no default file or filter, the chosen file accepted
 * unchanged, and setFile ignored.
 */
package com.xk72.charles.gui.lib;

import java.io.File;

import javax.swing.filechooser.FileFilter;

public abstract class NullFileChooserModel implements FileExportHandler {
	public final File getDefaultFile() {
		return null;
	}

	public final FileFilter getFileFilter() {
		return null;
	}

	public final File approveFile(File file) {
		return file;
	}

	public final void setFile(File file) {
	}
}
