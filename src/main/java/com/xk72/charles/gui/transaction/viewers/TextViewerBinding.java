package com.xk72.charles.gui.transaction.viewers;

import com.xk72.charles.gui.lib.DelayedDocumentListener;

/**
 * Passes the delayed text, as a protobuf message type, to the owning ProtobufOptionsPanel.
 */
final class TextViewerBinding extends DelayedDocumentListener {

	private ProtobufOptionsPanel owner;

	TextViewerBinding(ProtobufOptionsPanel owner) {
		this.owner = owner;
	}

	@Override
	public final void onDelayedText(String protobufMessageType) {
		owner.updateStatusIcon(protobufMessageType);
	}
}
