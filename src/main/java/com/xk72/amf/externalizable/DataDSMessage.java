/*
 * Reads and writes a data message as the async message blocks followed by a flagged block with the
 * identity and operation. The super call must come first in both methods, because the blocks
 * follow one another in the stream.
 */
package com.xk72.amf.externalizable;

import com.xk72.amf.ClassDefinition;
import com.xk72.amf.SSLManager;
import com.xk72.amf.io.AmfReader;

import java.io.IOException;

/**
 * Data services small DataMessage (DSD): an async message with the identity and operation.
 */
public class DataDSMessage extends AsyncDSMessage {
    
    /**
     * One shared list of names for reading and writing keeps the two directions in step.
     */
    private static final String[] DATA_FIELDS = {"identity", "operation"};
    
    public DataDSMessage(final ClassDefinition classDefinition) {
        super(classDefinition);
    }
    
    @Override
    public void readExternal(final AmfReader in) throws IOException {
        super.readExternal(in);
        readFlaggedValues(in, "data", DATA_FIELDS);
    }
    
    @Override
    public void writeExternal(final SSLManager out) throws IOException {
        super.writeExternal(out);
        writeFlaggedValues(out, "data", DATA_FIELDS);
    }
}
