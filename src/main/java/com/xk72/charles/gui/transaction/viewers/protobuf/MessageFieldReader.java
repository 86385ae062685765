package com.xk72.charles.gui.transaction.viewers.protobuf;

import com.google.protobuf.Descriptors;
import com.google.protobuf.Message;

/**
 * Exposes a Message as a FieldValueSource. Do not call hasField on repeated fields, which protobuf
 * rejects; use getFieldCount for those.
 */
final class MessageFieldReader implements FieldValueSource {

    private Message message;
    private MessageNode owner;

    MessageFieldReader(final MessageNode owner, final Message message) {
        this.message = message;
    }

    @Override
    public final Object getField(final Descriptors.FieldDescriptor field) {
        return message.getField(field);
    }

    @Override
    public final boolean hasField(final Descriptors.FieldDescriptor field) {
        return message.hasField(field);
    }

    @Override
    public final int getFieldCount(final Descriptors.FieldDescriptor field) {
        return message.getRepeatedFieldCount(field);
    }
}
