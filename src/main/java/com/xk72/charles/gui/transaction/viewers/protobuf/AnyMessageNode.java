package com.xk72.charles.gui.transaction.viewers.protobuf;

import com.google.protobuf.ByteString;
import com.google.protobuf.Descriptors.FieldDescriptor;
import com.google.protobuf.Message;
import com.xk72.protobuf.ExtensionRegistryBuilder;

/**
 * Node for a google.protobuf.Any. When the type URL resolves, the packed value is shown as the
 * message it holds rather than as bytes, and packed again when the Any is rebuilt.
 */
public class AnyMessageNode extends MessageNode {

	private ProtobufTreeModel treeModel;

	public AnyMessageNode(ProtobufTreeModel treeModel, ExtensionRegistryBuilder registry, MessageNodeParent parent, FieldDescriptor fieldDescriptor, String text, boolean present, Message message) {
		super(treeModel, registry, parent, fieldDescriptor, text, present, message);
		this.treeModel = treeModel;
	}

	/**
	 * A value that can't be decoded with the type URL's message type stays a bytes field.
	 */
	@Override
	protected ProtobufNode createFieldNode(FieldDescriptor fd, String text, FieldValueSource fieldSource) {
		// Only a set bytes field named "value" is unpacked. type_url is read through fieldSource,
		// so an edited URL is the one used.
		if ("value".equals(fd.getName()) && fd.getType() == FieldDescriptor.Type.BYTES && fieldSource.hasField(fd)) {
			FieldDescriptor typeUrlField = fd.getContainingType().findFieldByName("type_url");
			String typeUrl = typeUrlField == null ? null : (String) fieldSource.getField(typeUrlField);
			// A missing or empty type URL leaves the value shown as bytes.
			if (typeUrl != null && !typeUrl.isEmpty()) {
				try {
					DecodedMessage decoded = treeModel.resolveType(typeUrl, (ByteString) fieldSource.getField(fd));
					// The new node keeps the bytes field's descriptor and is marked present, so a
					// rebuild writes it back into "value".
					return treeModel.createNode(decoded.getType(), this, fd, text, true, decoded.getMessage());
				} catch (RuntimeException e) {
					// not a type we know, show the bytes
				}
			}
		}
		return super.createFieldNode(fd, text, fieldSource);
	}

	/**
	 * Turns a decoded child message back into its serialized bytes for the Any's value field;
	 * other values pass through unchanged.
	 */
	@Override
	protected Object resolveFieldValue(FieldDescriptor fieldDescriptor, ProtobufFieldValue node) {
		Object value = node.getValue();
		if (value instanceof Message) {
			return ((Message) value).toByteString();
		}
		return value;
	}
}
