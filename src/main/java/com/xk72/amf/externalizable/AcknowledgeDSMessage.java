package com.xk72.amf.externalizable;

import com.xk72.amf.ClassDefinition;
import com.xk72.amf.SSLManager;
import com.xk72.amf.io.AmfReader;

import java.io.IOException;

/**
 * Flex small AcknowledgeMessage (DSK): an async message and a flag block with no known fields; any
 * value flagged in it is kept.
 */
public class AcknowledgeDSMessage extends AsyncDSMessage {
    
    /**
     * Empty, so no value in the acknowledge block has a known name, and every value it flags is
     * kept all the same.
     */
    private static final String[] ACKNOWLEDGE_FIELDS = {};
    
    public AcknowledgeDSMessage(final ClassDefinition classDefinition) {
        super(classDefinition);
    }
    
    /**
     * The message and async blocks come first and the acknowledge block follows them.
     * writeExternal keeps this order.
     */
    @Override
    public void readExternal(final AmfReader in) throws IOException {
        super.readExternal(in);
        readFlaggedValues(in, "acknowledge", ACKNOWLEDGE_FIELDS);
    }
    
    @Override
    public void writeExternal(final SSLManager out) throws IOException {
        super.writeExternal(out);
        writeFlaggedValues(out, "acknowledge", ACKNOWLEDGE_FIELDS);
    }
}
