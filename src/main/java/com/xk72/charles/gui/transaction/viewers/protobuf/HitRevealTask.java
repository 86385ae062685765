package com.xk72.charles.gui.transaction.viewers.protobuf;

import com.xk72.charles.gui.find.ModelNodeHit;

/**
 * Focuses the viewer's text and selects the range of a find hit.
 */
final class HitRevealTask implements Runnable {
	private ModelNodeHit hit;
	private ProtobufTextViewer viewer;

	HitRevealTask(ProtobufTextViewer viewer, ModelNodeHit hit) {
		this.viewer = viewer;
		this.hit = hit;
	}

	@Override
	public final void run() {
		// Focus comes first because a text pane's default caret shows the selection only while the
		// pane has focus.
		this.viewer.textViewer.getEditorPane().grabFocus();
		this.viewer.textViewer.getEditorPane().select(this.hit.getStart(), this.hit.getEnd());
	}
}
