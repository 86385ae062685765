/*
 * Collects every extension declared in the given descriptor files into one ExtensionRegistry,
 * whether declared at file level or inside message types at any nesting depth. The constructor
 * walks each file, addNestedExtensions recurses through the nested types, and addExtensions
 * registers each field. The registry is then read back either whole, for parsing, or per extended
 * message type.
 */
package com.xk72.protobuf;

import com.google.protobuf.Descriptors.Descriptor;
import com.google.protobuf.Descriptors.FieldDescriptor;
import com.google.protobuf.Descriptors.FileDescriptor;
import com.google.protobuf.DynamicMessage;
import com.google.protobuf.ExtensionRegistry;
import com.google.protobuf.ExtensionRegistry.ExtensionInfo;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * The extensions declared in a set of descriptor files, as an ExtensionRegistry for parsing and as
 * lists per extended message type for showing them.
 */
public final class ExtensionRegistryBuilder {
    
    private final ExtensionRegistry extensionRegistry = ExtensionRegistry.newInstance();
    
    public ExtensionRegistryBuilder(final Iterable<FileDescriptor> files) {
        for (final FileDescriptor file : files) {
            addExtensions(file.getExtensions());
            for (final Descriptor messageType : file.getMessageTypes()) {
                addNestedExtensions(messageType);
            }
        }
    }
    
    /**
     * Extensions can be declared inside a message, so nested types are searched to any depth.
     */
    private void addNestedExtensions(final Descriptor messageType) {
        addExtensions(messageType.getExtensions());
        for (final Descriptor nested : messageType.getNestedTypes()) {
            addNestedExtensions(nested);
        }
    }
    
    private void addExtensions(final List<FieldDescriptor> extensions) {
        for (final FieldDescriptor extension : extensions) {
            // ExtensionRegistry.add without a default instance rejects message-typed extensions,
            // so a DynamicMessage default of the extension's type is given.
            if (extension.getJavaType() == FieldDescriptor.JavaType.MESSAGE) {
                extensionRegistry.add(extension, DynamicMessage.getDefaultInstance(extension.getMessageType()));
            } else {
                extensionRegistry.add(extension);
            }
        }
    }
    
    public ExtensionRegistry getExtensionRegistry() {
        return extensionRegistry;
    }
    
    /**
     * The extensions of messageType, in field number order.
     */
    public List<ExtensionInfo> getExtensions(final Descriptor messageType) {
        // The returned set is immutable, so it is copied to a list that can be sorted. For
        // example, extensions numbered 102 and 100 come out as 100, then 102.
        final List<ExtensionInfo> extensions = new ArrayList<>(extensionRegistry.getAllImmutableExtensionsByExtendedType(messageType.getFullName()));
        extensions.sort(Comparator.comparingInt(info -> info.descriptor.getNumber()));
        return extensions;
    }
}
