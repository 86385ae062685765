/*
 * A class description that adds an externalizable flag, a dynamic flag and an ordered list of
 * property names to the name held by ClassDefinitionBase. Properties are appended with addProperty
 * and read back by index, so the order they were added is the order the indices see. Equality and
 * hashing cover the name, both flags and the list in order.
 */
package com.xk72.amf;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents an AMF3 class definition.
 * 
 */
public final class ClassDefinition extends ClassDefinitionBase {
    
    private boolean externalizable;
    private boolean dynamic;
    /**
     * Property names keep insertion order and may repeat.
     */
    private final List<String> properties;
    
    public ClassDefinition(final String className, final boolean externalizable, final boolean dynamic) {
        super(className);
        this.properties = new ArrayList<>();
        this.externalizable = externalizable;
        this.dynamic = dynamic;
    }
    
    private List<String> getProperties() {
        return properties;
    }
    
    public final void addProperty(final String property) {
        // There is no duplicate check, so adding a name twice makes it count twice in
        // getPropertyCount.
        properties.add(property);
    }

    @Override
    public final boolean isDynamic() {
        // This overrides the base class's fixed true with the flag given to the constructor.
        return dynamic;
    }

    private void setDynamic(final boolean dynamic) {
        this.dynamic = dynamic;
    }

    public final boolean isExternalizable() {
        return externalizable;
    }

    private void setExternalizable(final boolean externalizable) {
        this.externalizable = externalizable;
    }

    public final int getPropertyCount() {
        return properties.size();
    }
    
    public final String getProperty(final int index) {
        // The index must be from 0 to getPropertyCount() - 1; any other index throws
        // IndexOutOfBoundsException.
        return properties.get(index);
    }
    
    public final boolean hasProperty(final String property) {
        // This is a linear, case-sensitive equals search.
        return properties.contains(property);
    }
    
    @Override
    public final int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        // 1231 and 1237 are the same values Boolean.hashCode returns for true and false.
        result = prime * result + (dynamic ? 1231 : 1237);
        result = prime * result + (externalizable ? 1231 : 1237);
        result = prime * result + properties.hashCode();
        return result;
    }

    @Override
    public final boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        // super.equals rejects null and objects of a different class, and compares names. So past
        // this point obj is non-null and the cast is valid.
        if (!super.equals(obj)) {
            return false;
        }
        if (this.getClass() != obj.getClass()) {
            return false;
        }
        final ClassDefinition other = (ClassDefinition) obj;
        if (dynamic != other.dynamic) {
            return false;
        }
        if (externalizable != other.externalizable) {
            return false;
        }
        if (!properties.equals(other.properties)) {
            return false;
        }
        return true;
    }
}
