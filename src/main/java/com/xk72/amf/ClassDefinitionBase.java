/*
 * Holds a mutable class name as a NamedType, with equality by name and exact class, and reports
 * dynamic as true unless a subclass overrides that. The static createExternalizable maps a
 * ClassDefinition's name to a handler object. Three names share BasicExternalizable, seven short
 * codes each get their own class, and any other name falls back to UnknownExternalizable. Each
 * handler receives the same ClassDefinition that was passed in.
 */
package com.xk72.amf;

import com.xk72.amf.externalizable.AcknowledgeDSMessage;
import com.xk72.amf.externalizable.AsyncDSMessage;
import com.xk72.amf.externalizable.BasicExternalizable;
import com.xk72.amf.externalizable.CommandDSMessage;
import com.xk72.amf.externalizable.DataDSMessage;
import com.xk72.amf.externalizable.PagedDSMessage;
import com.xk72.amf.externalizable.SequencedDSMessage;
import com.xk72.amf.externalizable.UnknownExternalizable;
import com.xk72.amf.externalizable.UpdateCollectionDSMessage;

/**
 * A class definition identified by its class name.
 * 
 */
public class ClassDefinitionBase implements NamedType {

    /**
     * The name is null when the no-arg constructor is used. equals and hashCode treat null as an
     * ordinary value.
     */
    private String className;

    public ClassDefinitionBase(final String className) {
        this.className = className;
    }

    @Override
    public final String getClassName() {
        return className;
    }

    @Override
    public final void setClassName(final String className) {
        // The name feeds hashCode and equals, so renaming an instance that is held in a hash set,
        // or used as a map key, leaves it in the wrong bucket.
        this.className = className;
    }

    @Override
    public boolean isDynamic() {
        // The subclass ClassDefinition returns its own flag instead.
        return true;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((className == null) ? 0 : className.hashCode());
        return result;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Comparing exact classes keeps equals symmetric: a base instance never equals a
        // ClassDefinition with the same name.
        if (this.getClass() != obj.getClass()) {
            return false;
        }
        final ClassDefinitionBase other = (ClassDefinitionBase) obj;
        if (className == null) {
            if (other.className != null) {
                return false;
            }
        } else if (!className.equals(other.className)) {
            return false;
        }
        return true;
    }

    public ClassDefinitionBase() {
    }

    public static AMFExternalizedObject createExternalizable(final ClassDefinition classDefinition) {
        final ClassDefinition aClassDefinition = classDefinition;
        // The name must be non-null, or the first equals throws NullPointerException. Matching is
        // exact and case-sensitive, tried in order: "DSK" gives AcknowledgeDSMessage, while "dsk"
        // gives UnknownExternalizable.
        final String className = aClassDefinition.getClassName();
        if (className.equals("flex.messaging.io.ObjectProxy") || className.equals("flex.messaging.io.ArrayCollection")
                || className.equals("flex.messaging.io.ArrayList")) {
            return new BasicExternalizable(classDefinition);
        } else if (className.equals("DSK")) {
            return new AcknowledgeDSMessage(classDefinition);
        } else if (className.equals("DSA")) {
            return new AsyncDSMessage(classDefinition);
        } else if (className.equals("DSC")) {
            return new CommandDSMessage(classDefinition);
        } else if (className.equals("DSD")) {
            return new DataDSMessage(classDefinition);
        } else if (className.equals("DSP")) {
            return new PagedDSMessage(classDefinition);
        } else if (className.equals("DSQ")) {
            return new SequencedDSMessage(classDefinition);
        } else if (className.equals("DSU")) {
            return new UpdateCollectionDSMessage(classDefinition);
        } else {
            return new UnknownExternalizable(classDefinition);
        }
    }
}
