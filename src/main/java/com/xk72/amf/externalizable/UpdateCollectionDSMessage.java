/*
 * Reads and writes a collection-update message as a full data message followed by one flagged
 * block with the collection id, replace value and update mode. Both overrides delegate to super
 * first, because the inherited blocks precede this one in the stream.
 */
package com.xk72.amf.externalizable;

import com.xk72.amf.ClassDefinition;
import com.xk72.amf.SSLManager;
import com.xk72.amf.io.AmfReader;

import java.io.IOException;

/**
 * Data services small UpdateCollectionMessage (DSU): a data message with the collection update.
 */
public class UpdateCollectionDSMessage extends DataDSMessage {
    
    /**
     * Read and write pass this same array, so the two directions agree on which fields the block
     * covers.
     */
    private static final String[] UPDATE_COLLECTION_FIELDS = {"collectionId", "replace", "updateMode"};
    
    public UpdateCollectionDSMessage(final ClassDefinition classDefinition) {
        super(classDefinition);
    }
    
    @Override
    public void readExternal(final AmfReader in) throws IOException {
        super.readExternal(in);
        readFlaggedValues(in, "updateCollection", UPDATE_COLLECTION_FIELDS);
    }
    
    @Override
    public void writeExternal(final SSLManager out) throws IOException {
        super.writeExternal(out);
        writeFlaggedValues(out, "updateCollection", UPDATE_COLLECTION_FIELDS);
    }
}
