package com.xk72.charles.gui.transaction.viewers.protobuf;

import com.google.protobuf.Descriptors.FieldDescriptor;

import java.util.List;

/**
 * Reads field values from the child nodes of a message as they are now, edits included, instead
 * of from the message it was built from.
 */
final class ChildChangeListener implements FieldValueSource {

	private final MessageNode owner;

	ChildChangeListener(final MessageNode owner) {
		this.owner = owner;
	}

	/**
	 * Null when the message has no node for the field.
	 */
	@Override
	public final Object getField(final FieldDescriptor fd) {
		final ProtobufFieldValue node = owner.findFieldValue(fd);
		return node == null ? null : node.getValue();
	}

	@Override
	public final boolean hasField(final FieldDescriptor fd) {
		// A node that exists but is not set counts as absent.
		final ProtobufFieldValue node = owner.findFieldValue(fd);
		return node != null && node.isSet();
	}

	@Override
	public final int getFieldCount(final FieldDescriptor fd) {
		// Zero when the node is missing or unset. Otherwise its value must be a List, or the cast
		// throws.
		final ProtobufFieldValue node = owner.findFieldValue(fd);
		return node == null || !node.isSet() ? 0 : ((List<?>) node.getValue()).size();
	}
}
