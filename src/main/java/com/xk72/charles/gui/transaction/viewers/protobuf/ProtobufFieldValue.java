package com.xk72.charles.gui.transaction.viewers.protobuf;

import com.google.protobuf.Descriptors.FieldDescriptor;

/**
 * A protobuf field value that can be tested for presence and cleared.
 */
public interface ProtobufFieldValue {

    /**
     * Returns a descriptor for the field represented by this object.
     */
    FieldDescriptor getFieldDescriptor();

    boolean isSet();

    void reset();

    Object getValue();

}
