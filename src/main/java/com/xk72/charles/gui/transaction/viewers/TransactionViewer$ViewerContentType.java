package com.xk72.charles.gui.transaction.viewers;

import com.xk72.util.ObjectStoreMarker;

@ObjectStoreMarker
public enum TransactionViewer$ViewerContentType {

	HTML("HTML"),
	CSS("CSS"),
	IMAGE("Image"),
	XML("XML"),
	JAVASCRIPT("JavaScript"),
	JSON("JSON"),
	SWF("SWF"),
	AMF("AMF"),
	PROTOBUF("Protocol Buffers"),
	URL_ENCODED("URL Encoded"),
	MULTIPART("Multipart");

	private final String displayName;

	private TransactionViewer$ViewerContentType(String displayName) {
		this.displayName = displayName;
	}

	public final String getDisplayName() {
		return displayName;
	}

	/**
	 * The display name is returned, so PROTOBUF prints as "Protocol Buffers". valueOf still needs
	 * the constant name, not this text.
	 */
	@Override
	public final String toString() {
		return getDisplayName();
	}
}
