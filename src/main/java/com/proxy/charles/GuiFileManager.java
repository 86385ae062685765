/*
 * Holds two Swing actions bound to this manager, one to open a saved session and one to import
 * files, each built with its label and description.
 */
package com.proxy.charles;

import java.util.logging.Logger;

import javax.swing.Action;

public final class GuiFileManager extends SessionImporter {
	static final Logger LOG = Logger.getLogger("com.xk72.charles.CharlesGUIFileManager");

	public final Action openSessionAction = new CharlesGUIFileManager$1(this, "Open Session\u2026", "Opens a previously saved Session");

	
	public final Action importFilesAction = new CharlesGUIFileManager$2(this, "Import\u2026", "Import files into a Charles session");

}
