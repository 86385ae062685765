/*
 * Supplies a field's value, presence and element count by descriptor, for building tree nodes.
 */
package com.xk72.charles.gui.transaction.viewers.protobuf;

import com.google.protobuf.Descriptors.FieldDescriptor;

public interface FieldValueSource {

	Object getField(FieldDescriptor fd);

	boolean hasField(FieldDescriptor fd);

	int getFieldCount(FieldDescriptor fd);

}
