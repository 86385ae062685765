/*
 * Reads and writes a sequenced message as a full data message followed by a flagged block with the
 * sequence id, proxies, size and an embedded data message. The super call comes first on both
 * sides to keep the blocks in stream order.
 */
package com.xk72.amf.externalizable;

import com.xk72.amf.ClassDefinition;
import com.xk72.amf.SSLManager;
import com.xk72.amf.io.AmfReader;

import java.io.IOException;

/**
 * Data services small SequencedMessage (DSQ): a data message with its sequence.
 */
public class SequencedDSMessage extends DataDSMessage {
    
    /**
     * One array serves both directions, so a field added here is read and written alike.
     */
    private static final String[] SEQUENCED_FIELDS = {"sequenceId", "sequenceProxies", "sequenceSize", "dataMessage"};
    
    public SequencedDSMessage(final ClassDefinition classDefinition) {
        super(classDefinition);
    }
    
    @Override
    public void readExternal(final AmfReader in) throws IOException {
        super.readExternal(in);
        readFlaggedValues(in, "sequenced", SEQUENCED_FIELDS);
    }
    
    @Override
    public void writeExternal(final SSLManager out) throws IOException {
        super.writeExternal(out);
        writeFlaggedValues(out, "sequenced", SEQUENCED_FIELDS);
    }
}
