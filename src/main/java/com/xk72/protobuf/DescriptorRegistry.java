package com.xk72.protobuf;

import com.google.protobuf.Descriptors.DescriptorValidationException;

import java.io.IOException;
import java.io.InputStream;

/**
 * The descriptor sets the user has registered, which message types are looked up in.
 */
public interface DescriptorRegistry {
    
    /**
     * Registers a descriptor set (the output of protoc --descriptor_set_out) under name. Its
     * imports must be registered already.
     */
    public void addDescriptor(String name, InputStream in) throws IOException, DescriptorValidationException;
    
    /**
     * Fails when another registered set imports one of its files.
     */
    public void removeDescriptor(DescriptorInfo descriptor) throws DescriptorValidationException;
    
    /**
     * The registered sets layered on the well-known types. DescriptorCache layers fetched sets on
     * top of this.
     */
    public ProtobufDescriptors getDescriptors();
}
