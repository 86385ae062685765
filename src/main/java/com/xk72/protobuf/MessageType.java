package com.xk72.protobuf;

import com.google.protobuf.Descriptors.Descriptor;
import com.google.protobuf.DynamicMessage;
import com.google.protobuf.Message;
import com.google.protobuf.TypeRegistry;
import com.google.protobuf.util.JsonFormat;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A message type found in a descriptor set, with the extensions of that set, able to parse its
 * messages. The fallback type is the empty message "Unknown", which parses any message into
 * unknown fields.
 */
public final class MessageType {
    
    private final Descriptor descriptor;
    private final ExtensionRegistryBuilder typeInfo;
    /**
     * True only for the Unknown type, so callers can tell that no real type was found.
     */
    private final boolean fallback;
    
    MessageType(final Descriptor descriptor, final ExtensionRegistryBuilder typeInfo, final boolean fallback) {
        this.descriptor = descriptor;
        this.typeInfo = typeInfo;
        this.fallback = fallback;
    }
    
    public Descriptor getDescriptor() {
        return descriptor;
    }
    
    public ExtensionRegistryBuilder getTypeInfo() {
        return typeInfo;
    }
    
    public boolean isFallback() {
        return fallback;
    }
    
    public Message parse(final InputStream in) throws IOException {
        // Reads the stream to its end as one message. Extensions of the set become fields, and
        // anything else stays as unknown fields.
        return DynamicMessage.parseFrom(descriptor, in, typeInfo.getExtensionRegistry());
    }
    
    /**
     * Parses one message, or with delimited a sequence of length-delimited messages up to the end
     * of the stream.
     */
    public List<Message> parse(final InputStream in, final boolean delimited) throws IOException {
        if (!delimited) {
            // A single message is still returned in a list, so callers handle both forms alike.
            return Collections.singletonList(parse(in));
        }
        final List<Message> messages = new ArrayList<>();
        while (true) {
            // A new builder for each message, so fields of one message never merge into the next.
            final DynamicMessage.Builder builder = DynamicMessage.newBuilder(descriptor);
            // Returns false only when the stream ends cleanly before a length prefix. A stream cut
            // off mid-message throws instead.
            if (!builder.mergeDelimitedFrom(in, typeInfo.getExtensionRegistry())) {
                return messages;
            }
            messages.add(builder.build());
        }
    }
    
    /**
     * Parses a message from its JSON form; typeRegistry resolves the types of Any fields.
     */
    public Message parseJson(final TypeRegistry typeRegistry, final Reader reader) throws IOException {
        final DynamicMessage.Builder builder = DynamicMessage.newBuilder(descriptor);
        // The default parser rejects JSON field names the type does not define, and fields absent
        // from the JSON keep their defaults.
        JsonFormat.parser().usingTypeRegistry(typeRegistry).merge(reader, builder);
        return builder.build();
    }
    
    @Override
    public String toString() {
        return descriptor.getFullName();
    }
}
