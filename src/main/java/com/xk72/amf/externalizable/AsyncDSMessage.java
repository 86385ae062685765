package com.xk72.amf.externalizable;

import com.xk72.amf.AMFExternalizedObject;
import com.xk72.amf.ClassDefinition;
import com.xk72.amf.SSLManager;
import com.xk72.amf.io.AmfReader;

import java.io.IOException;

/**
 * Flex small AsyncMessage (DSA): the fields of every message, then the correlation id. Each block
 * starts with flag bytes saying which of its fields follow; the ids may come as 16-byte arrays.
 */
public class AsyncDSMessage extends AMFExternalizedObject {
    
    /**
     * Reading and writing share this array, so changing its order changes the name each flagged
     * value is filed under in both directions.
     */
    private static final String[] MESSAGE_FIELDS = {"body", "clientId", "destination", "headers", "messageId", "timestamp", "timeToLive",
            "clientIdBytes", "messageIdBytes"};
    private static final String[] ASYNC_FIELDS = {"correlationId", "correlationIdBytes"};
    
    public AsyncDSMessage(final ClassDefinition classDefinition) {
        super(classDefinition);
    }
    
    /**
     * Subclasses call this first and then read their own block, so the message block always comes
     * before the async block, and both come before any subclass block.
     */
    @Override
    public void readExternal(final AmfReader in) throws IOException {
        readFlaggedValues(in, "message", MESSAGE_FIELDS);
        readFlaggedValues(in, "async", ASYNC_FIELDS);
    }
    
    @Override
    public void writeExternal(final SSLManager out) throws IOException {
        writeFlaggedValues(out, "message", MESSAGE_FIELDS);
        writeFlaggedValues(out, "async", ASYNC_FIELDS);
    }
}
