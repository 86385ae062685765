package com.xk72.charles.gui.transaction.viewers;

import com.xk72.charles.gui.lib.DelayedDocumentListener;

/**
 * Passes the delayed text, as a protobuf message type, to the owning ProtobufEditor.
 */
final class TextViewerBinding extends DelayedDocumentListener {

	private ProtobufEditor owner;

	TextViewerBinding(ProtobufEditor owner) {
		this.owner = owner;
	}

	@Override
	public final void onDelayedText(String protobufMessageType) {
		ProtobufEditor.access$100(owner, protobufMessageType);
	}
}
