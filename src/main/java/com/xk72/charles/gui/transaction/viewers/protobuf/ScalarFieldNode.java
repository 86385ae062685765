/*
 * Base for tree nodes that summarise a message through a few of its scalar fields, giving
 * subclasses a way to pick those fields by type and to read their numeric values.
 */
package com.xk72.charles.gui.transaction.viewers.protobuf;

import com.google.protobuf.Descriptors.FieldDescriptor;
import com.google.protobuf.Message;
import com.xk72.protobuf.ExtensionRegistryBuilder;

/**
 * A leaf-node which represents a scalar field.
 */
public abstract class ScalarFieldNode extends MessageNode {

    private ProtobufTreeModel model;

    public ScalarFieldNode(ProtobufTreeModel model,
                           ExtensionRegistryBuilder messageDescriptor,
                           MessageNodeParent parent,
                           FieldDescriptor fieldDescriptor,
                           String errorMessage,
                           boolean read,
                           Message lastRead) {
        super(model,
                messageDescriptor,
                parent,
                fieldDescriptor,
                errorMessage,
                read,
                lastRead);
    }

    protected static FieldDescriptor matchScalarField(FieldDescriptor.Type fieldType, FieldDescriptor candidate) {
        // Only a singular, non-extension field of exactly the requested type is accepted; anything
        // else yields null.
        if (candidate.getType() != fieldType || candidate.isExtension() || candidate.isRepeated()) {
            return null;
        } else {
            return candidate;
        }
    }

    protected final Number readNumber(FieldDescriptor field) {
        ProtobufFieldValue find = findFieldValue(field);
        // When no field value is found the result is null, leaving the caller to choose a default;
        // a found value is cast to Number.
        return find == null ? null : (Number) find.getValue();
    }
}
