package com.xk72.protobuf;

import com.google.protobuf.AnyProto;
import com.google.protobuf.ApiProto;
import com.google.protobuf.DescriptorProtos;
import com.google.protobuf.DescriptorProtos.DescriptorProto;
import com.google.protobuf.DescriptorProtos.FileDescriptorProto;
import com.google.protobuf.Descriptors.Descriptor;
import com.google.protobuf.Descriptors.DescriptorValidationException;
import com.google.protobuf.Descriptors.FileDescriptor;
import com.google.protobuf.DurationProto;
import com.google.protobuf.EmptyProto;
import com.google.protobuf.FieldMaskProto;
import com.google.protobuf.SourceContextProto;
import com.google.protobuf.StructProto;
import com.google.protobuf.TimestampProto;
import com.google.protobuf.TypeProto;
import com.google.protobuf.WrappersProto;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The message types of some descriptor sets, layered on a parent set whose types and files they
 * can use. The bottom of every stack holds the well-known google/protobuf types and the fallback
 * type "Unknown".
 */
public final class ProtobufDescriptors {
    
    /**
     * Filled once in the static block and only read after that.
     */
    private static final Map<String, FileDescriptor> WELL_KNOWN_FILES = new HashMap<>();
    private static final Descriptor UNKNOWN;
    
    static {
        for (final FileDescriptor file : new FileDescriptor[]{AnyProto.getDescriptor(), ApiProto.getDescriptor(), DescriptorProtos.getDescriptor(),
                DurationProto.getDescriptor(), EmptyProto.getDescriptor(), FieldMaskProto.getDescriptor(), SourceContextProto.getDescriptor(),
                StructProto.getDescriptor(), TimestampProto.getDescriptor(), TypeProto.getDescriptor(), WrappersProto.getDescriptor()}) {
            // Keyed by file name, for example "google/protobuf/any.proto", which is the name
            // imports use.
            WELL_KNOWN_FILES.put(file.getName(), file);
        }
        try {
            // An empty message with no fields and no imports. Any message parses into it as
            // unknown fields.
            UNKNOWN = FileDescriptor.buildFrom(FileDescriptorProto.newBuilder().setName("unknown.proto")
                    .addMessageType(DescriptorProto.newBuilder().setName("Unknown")).build(), new FileDescriptor[0])
                    .findMessageTypeByName("Unknown");
        } catch (DescriptorValidationException e) {
            throw new ExceptionInInitializerError(e);
        }
    }
    
    private final ProtobufDescriptors parent;
    private final DescriptorInfo[] descriptors;
    private final Map<String, FileDescriptor> files = new LinkedHashMap<>();
    /** All files of this set and its parents. */
    private final List<FileDescriptor> allFiles = new ArrayList<>();
    /** Message types by full name, this set's before its parents'. */
    private final Map<String, Descriptor> messageTypes = new LinkedHashMap<>();
    private final ExtensionRegistryBuilder typeInfo;
    
    /**
     * @param parent the set the files' imports are also looked up in, or null for the bottom set
     */
    public ProtobufDescriptors(final ProtobufDescriptors parent, final DescriptorInfo... descriptors) throws DescriptorValidationException {
        this.parent = parent;
        // Copied so that later changes to the caller's array do not alter this set.
        this.descriptors = descriptors.clone();
        
        final Map<String, FileDescriptorProto> protos = new LinkedHashMap<>();
        for (final DescriptorInfo descriptor : descriptors) {
            for (final FileDescriptorProto proto : descriptor.getDescriptorSet().getFileList()) {
                // When two sets hold a file of the same name, the first set's copy is used.
                protos.putIfAbsent(proto.getName(), proto);
            }
        }
        for (final String name : protos.keySet()) {
            // Each top-level build gets a fresh in-progress set. Files already built come back
            // from files without being rebuilt.
            buildFile(name, protos, new HashSet<>());
        }
        
        // This set's files go first, then the parent's, so the type lookup below prefers this
        // set's types.
        allFiles.addAll(files.values());
        if (parent != null) {
            allFiles.addAll(parent.allFiles);
        } else {
            // Only the bottom set adds the well-known files and Unknown. Higher sets reach them
            // through parent.allFiles.
            allFiles.addAll(WELL_KNOWN_FILES.values());
            allFiles.add(UNKNOWN.getFile());
        }
        for (final FileDescriptor file : allFiles) {
            for (final Descriptor messageType : file.getMessageTypes()) {
                addMessageType(messageType);
            }
        }
        // Extensions come from every file, the parents' included.
        typeInfo = new ExtensionRegistryBuilder(allFiles);
    }
    
    /**
     * Builds a file after the files it imports. An import not among protos is taken from the
     * parent; one found nowhere makes FileDescriptor.buildFrom fail.
     */
    private FileDescriptor buildFile(final String name, final Map<String, FileDescriptorProto> protos, final Set<String> building) throws DescriptorValidationException {
        final FileDescriptor built = files.get(name);
        if (built != null) {
            return built;
        }
        final FileDescriptorProto proto = protos.get(name);
        // A name that is already being built is an import cycle. It is looked up elsewhere instead
        // of recursed into, which ends the recursion.
        if (proto == null || !building.add(name)) {
            // This may be null; that import is then left out, and buildFrom reports the missing
            // file.
            return findFile(parent, name);
        }
        
        final List<FileDescriptor> dependencies = new ArrayList<>();
        for (final String dependency : proto.getDependencyList()) {
            final FileDescriptor file = buildFile(dependency, protos, building);
            if (file != null) {
                dependencies.add(file);
            }
        }
        // buildFrom fails when an import is missing or a referenced type cannot be resolved.
        final FileDescriptor file = FileDescriptor.buildFrom(proto, dependencies.toArray(new FileDescriptor[0]));
        // Recorded so that a file imported by several others is built only once.
        files.put(name, file);
        return file;
    }
    
    private static FileDescriptor findFile(final ProtobufDescriptors descriptors, final String name) {
        if (descriptors == null) {
            // The end of the parent chain falls back to the well-known files. Unknown is not among
            // them and cannot be imported.
            return WELL_KNOWN_FILES.get(name);
        }
        final FileDescriptor file = descriptors.files.get(name);
        return file != null ? file : findFile(descriptors.parent, name);
    }
    
    private void addMessageType(final Descriptor messageType) {
        // map entries are generated for map fields, not types of their own
        if (messageType.getOptions().getMapEntry()) {
            return;
        }
        // putIfAbsent keeps the first type seen under a name, which is this set's over a parent's.
        messageTypes.putIfAbsent(messageType.getFullName(), messageType);
        for (final Descriptor nested : messageType.getNestedTypes()) {
            addMessageType(nested);
        }
    }
    
    /**
     * The descriptor sets this set was built from, without its parent's.
     */
    public DescriptorInfo[] getDescriptors() {
        return descriptors.clone();
    }
    
    /**
     * Every message type of this set and its parents, nested types included.
     */
    public Collection<Descriptor> getMessageTypes() {
        // A read-only view of the map's values, not a copy.
        return Collections.unmodifiableCollection(messageTypes.values());
    }
    
    /**
     * Finds a message type by full name (a leading '.' is allowed). No name gives the fallback
     * type.
     */
    public MessageType findMessageType(final String name) throws NoSuchMessageTypeException {
        if (name == null || name.isEmpty()) {
            // Each call makes a new MessageType, and all of them share this set's extensions.
            return new MessageType(UNKNOWN, typeInfo, true);
        }
        // ".pkg.Msg" and "pkg.Msg" find the same type. A nested type is named like
        // "pkg.Outer.Inner".
        final Descriptor descriptor = messageTypes.get(name.startsWith(".") ? name.substring(1) : name);
        if (descriptor == null) {
            throw new NoSuchMessageTypeException(name);
        }
        // Asking for "Unknown" by name also gives a fallback type.
        return new MessageType(descriptor, typeInfo, descriptor == UNKNOWN);
    }
}
