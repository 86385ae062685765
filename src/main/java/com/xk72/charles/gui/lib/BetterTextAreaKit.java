/*
 * Styled editor kit that builds one view factory at construction, handing it this kit, and returns
 * that same factory on every call.
 */
package com.xk72.charles.gui.lib;

import javax.swing.text.StyledEditorKit;
import javax.swing.text.ViewFactory;

class BetterTextAreaKit extends StyledEditorKit {
	final BetterTextArea textArea;
	final ViewFactory viewFactory;

	BetterTextAreaKit(BetterTextArea area) {
		this.textArea = area;
		this.viewFactory = new TextAreaViewFactory(this);
	}

	public ViewFactory getViewFactory() {
		return this.viewFactory;
	}
}
