package com.xk72.amf.externalizable;

import com.xk72.amf.AMFExternalizedObject;
import com.xk72.amf.ClassDefinition;
import com.xk72.amf.SSLManager;
import com.xk72.amf.io.AmfReader;

import java.io.IOException;

/**
 * An externalizable class whose form is not known. Its content cannot be told apart from what
 * follows it, so the rest of the value's bytes are kept as they are and written back unchanged.
 */
public class UnknownExternalizable extends AMFExternalizedObject {
    
    private static final String DATA = "data";
    
    public UnknownExternalizable(final ClassDefinition classDefinition) {
        super(classDefinition);
    }
    
    /**
     * Consumes every byte left in the current input. When that input is a slice bounded by
     * readValue(int), this is exactly the value's content.
     */
    @Override
    public void readExternal(final AmfReader in) throws IOException {
        put(DATA, in.readRemainingBytes());
    }
    
    /**
     * The stored bytes go out raw, with no marker or length added.
     */
    @Override
    public void writeExternal(final SSLManager out) throws IOException {
        out.writeBytes((byte[]) get(DATA));
    }
}
