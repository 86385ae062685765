package com.xk72.protobuf;

import com.google.protobuf.DescriptorProtos.FileDescriptorSet;

/**
 * A descriptor set as registered or loaded: the name it is known by and its files.
 */
public final class DescriptorInfo {
    
    /**
     * The name shown for the set, for example the URL it was loaded from. toString gives this too.
     */
    public final String name;
    private final FileDescriptorSet descriptorSet;
    
    public DescriptorInfo(final String name, final FileDescriptorSet descriptorSet) {
        this.name = name;
        this.descriptorSet = descriptorSet;
    }
    
    public FileDescriptorSet getDescriptorSet() {
        return descriptorSet;
    }
    
    @Override
    public String toString() {
        return name;
    }
}
