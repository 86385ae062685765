/*
 * Holds the protobuf descriptor sets that viewers resolve message types against, as one
 * ProtobufDescriptors object that is built again whole on each change. The constructor seeds it
 * with two built-in sets. addDescriptor and removeDescriptor copy the current list, change the
 * copy, build, and only then assign the field. The methods are synchronized, so a reader gets
 * either the old object or the new one.
 */
package com.xk72.charles.gui.transaction.viewers.protobuf;

import com.google.protobuf.AnyProto;
import com.google.protobuf.ApiProto;
import com.google.protobuf.DescriptorProtos;
import com.google.protobuf.DescriptorProtos.FileDescriptorSet;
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
import com.xk72.protobuf.DescriptorInfo;
import com.xk72.protobuf.DescriptorRegistry;
import com.xk72.protobuf.ProtobufDescriptors;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The registry the viewers look message types up in. The first two descriptor sets are built in
 * (the well-known types and descriptor.proto) and can't be removed; the user's sets follow in the
 * order they were added.
 */
public class DefaultDescriptorRegistry implements DescriptorRegistry {

    /**
     * Replaced on each change and never changed in place by this class.
     */
    private ProtobufDescriptors descriptors;

    public DefaultDescriptorRegistry() {
        // All the well-known type files are grouped into one entry, and descriptor.proto forms the
        // second entry.
        DescriptorInfo wellKnown = createInfo("google/protobuf (well-known types)", AnyProto.getDescriptor(), ApiProto.getDescriptor(), DurationProto.getDescriptor(),
                EmptyProto.getDescriptor(), FieldMaskProto.getDescriptor(), SourceContextProto.getDescriptor(), StructProto.getDescriptor(),
                TimestampProto.getDescriptor(), TypeProto.getDescriptor(), WrappersProto.getDescriptor());
        try {
            // Building is expected to succeed because these sets come from the protobuf library's
            // own classes; a failure is wrapped unchecked so the constructor declares no
            // exception.
            descriptors = build(Arrays.asList(wellKnown, createInfo("google/protobuf/descriptor.proto", DescriptorProtos.getDescriptor())));
        } catch (DescriptorValidationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static DescriptorInfo createInfo(String name, FileDescriptor... files) {
        FileDescriptorSet.Builder set = FileDescriptorSet.newBuilder();
        for (FileDescriptor file : files) {
            // Each file is turned into its proto form so the files can be bundled into one set.
            set.addFile(file.toProto());
        }
        return new DescriptorInfo(name, set.build());
    }

    private static ProtobufDescriptors build(List<DescriptorInfo> infos) throws DescriptorValidationException {
        // The array keeps the list order, so earlier sets come first.
        return new ProtobufDescriptors(null, infos.toArray(new DescriptorInfo[0]));
    }

    /**
     * The registry is left as it was when the set can't be read or built.
     */
    @Override
    public synchronized void addDescriptor(String name, InputStream in) throws IOException, DescriptorValidationException {
        // Arrays.asList gives a fixed-size view, so the list is copied before an entry is added.
        List<DescriptorInfo> infos = new ArrayList<>(Arrays.asList(descriptors.getDescriptors()));
        infos.add(new DescriptorInfo(name, FileDescriptorSet.parseFrom(in)));
        // If parsing or building throws, the field is not assigned and the earlier descriptors
        // stay in use.
        descriptors = build(infos);
    }

    @Override
    public synchronized void removeDescriptor(DescriptorInfo descriptor) throws DescriptorValidationException {
        List<DescriptorInfo> infos = new ArrayList<>(Arrays.asList(descriptors.getDescriptors()));
        // Removal uses equals; a descriptor that is not in the list leaves it unchanged, and the
        // list is still rebuilt.
        infos.remove(descriptor);
        descriptors = build(infos);
    }

    @Override
    public synchronized ProtobufDescriptors getDescriptors() {
        // Callers keep the object they got; later changes assign a new one instead of altering it.
        return descriptors;
    }
}
