/*
 * Keeps the single AMF3 value a wrapper class externalizes under the key "source" in the inherited
 * map. Reading stores it there, writing sends that same entry back, and getWrapped returns it, so
 * all three go through the one entry.
 */
package com.xk72.amf.externalizable;

import com.xk72.amf.AMFExternalizedObject;
import com.xk72.amf.ClassDefinition;
import com.xk72.amf.ObjectWrapper;
import com.xk72.amf.SSLManager;
import com.xk72.amf.io.AmfReader;

import java.io.IOException;

/**
 * Flex ObjectProxy, ArrayCollection and ArrayList, which externalize as the one object or array they
 * wrap.
 */
public class BasicExternalizable extends AMFExternalizedObject implements ObjectWrapper {
    
    private static final String SOURCE = "source";
    
    public BasicExternalizable(final ClassDefinition classDefinition) {
        super(classDefinition);
    }
    
    @Override
    public void readExternal(final AmfReader in) throws IOException {
        // The whole externalized body is one AMF3 value, read with the same reader and reference
        // tables as the surrounding message.
        put(SOURCE, in.readAmf3Value());
    }
    
    @Override
    public void writeExternal(final SSLManager out) throws IOException {
        out.writeAmf3Value(get(SOURCE));
    }
    
    @Override
    public Object getWrapped() {
        return get(SOURCE);
    }
}
