package com.xk72.charles.gui.transaction.viewers.protobuf;

import com.google.protobuf.Descriptors.FieldDescriptor;
import com.google.protobuf.Descriptors.OneofDescriptor;

/**
 * A node that holds field nodes (a message, or a repeated or map field) and is told when one of
 * them is edited, so it can rebuild its value and pass the change up the tree.
 */
public interface MessageNodeParent extends ProtobufNode {

	/**
	 * A child field was given a value; the parent becomes present itself.
	 */
	void markFieldSet(FieldDescriptor fieldDescriptor);

	/**
	 * Clears the other set fields of the oneof that fieldDescriptor belongs to.
	 */
	void resetOneofSiblings(OneofDescriptor oneOf, FieldDescriptor fieldDescriptor);

	/**
	 * Called when a child is reset to its default, which does not call markFieldSet, so the parent
	 * still learns that a child changed.
	 */
	void refreshSummary();

	/**
	 * From now on the value is built from the child nodes instead of the original message.
	 */
	void markChildrenMaterialized();
}
