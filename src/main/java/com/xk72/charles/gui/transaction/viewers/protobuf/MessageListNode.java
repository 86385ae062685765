package com.xk72.charles.gui.transaction.viewers.protobuf;

import com.google.protobuf.Descriptors.Descriptor;
import com.google.protobuf.Message;
import com.xk72.protobuf.ExtensionRegistryBuilder;

import java.util.List;

/**
 * Root node for a body that holds several messages of one type, one child per message labelled
 * "[0]", "[1]" and so on. Its value is the list of messages.
 */
public final class MessageListNode extends AbstractFieldNode {

    private final Descriptor descriptor;

    public MessageListNode(ProtobufTreeModel model, ExtensionRegistryBuilder typeInfo, String text, Descriptor descriptor, List<Message> messages) {
        super(model, typeInfo, null, null, text);
        this.descriptor = descriptor;
        // count gives labels in list order from "[0]", matching getChildLabel. An empty list gives
        // no children.
        int count = 0;
        for (Message message : messages) {
            addChild(model.createNode(typeInfo, this, null, getChildLabel(count), true, message));
            count++;
        }
    }

    @Override
    public String getTypeName() {
        return "repeated " + descriptor.getFullName();
    }

    @Override
    public String getDisplayValue() {
        // e.g. "3 messages"; a single message still reads "1 messages".
        return getChildCount() + " messages";
    }

    @Override
    protected String getChildLabel(int i) {
        return "[" + i + "]";
    }

    @Override
    protected Object getValue(ProtobufNode node) {
        // Every child must be a ProtobufFieldValue; any other node type makes the cast throw.
        return ((ProtobufFieldValue) node).getValue();
    }
}
