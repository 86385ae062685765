/*
 * Reads and writes a command message as the async message blocks followed by one more flagged
 * block that holds only the operation. The super call runs first on both sides because the blocks
 * are consumed and produced in stream order.
 */
package com.xk72.amf.externalizable;

import com.xk72.amf.ClassDefinition;
import com.xk72.amf.SSLManager;
import com.xk72.amf.io.AmfReader;

import java.io.IOException;

/**
 * Flex small CommandMessage (DSC): an async message and its operation code.
 */
public class CommandDSMessage extends AsyncDSMessage {
    
    /**
     * The same array is passed to both the read and the write, so both sides use one field list.
     */
    private static final String[] COMMAND_FIELDS = {"operation"};
    
    public CommandDSMessage(final ClassDefinition classDefinition) {
        super(classDefinition);
    }
    
    @Override
    public void readExternal(final AmfReader in) throws IOException {
        super.readExternal(in);
        readFlaggedValues(in, "command", COMMAND_FIELDS);
    }
    
    @Override
    public void writeExternal(final SSLManager out) throws IOException {
        super.writeExternal(out);
        writeFlaggedValues(out, "command", COMMAND_FIELDS);
    }
}
