/*
 * An editor-pane content viewer that skips editor initialization and sets the pane's content type
 * to application/x-protobuf, used by ProtobufTextViewer to display text.
 */
package com.xk72.charles.gui.transaction.viewers.protobuf;

import com.xk72.charles.gui.lib.UIUtils;
import com.xk72.charles.gui.transaction.viewers.AbstractContentViewer;

import javax.swing.JEditorPane;

final class ProtobufPaneViewer extends AbstractContentViewer {

	public ProtobufPaneViewer(boolean secure) {
		super(secure, false);
	}

	@Override
	protected final void initEditor(JEditorPane editor) {
		// do nothing
	}

	@Override
	protected final void setupEditor(JEditorPane editor) {
		UIUtils.configureEditorPaneContentType(editor, "application/x-protobuf");
	}
}
