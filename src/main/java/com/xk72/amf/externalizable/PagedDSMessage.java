/*
 * Reads and writes a paged message as a full data message followed by a flagged block with the
 * page count and index. Each override calls super first, so the inherited blocks stay ahead of
 * this one in the stream.
 */
package com.xk72.amf.externalizable;

import com.xk72.amf.ClassDefinition;
import com.xk72.amf.SSLManager;
import com.xk72.amf.io.AmfReader;

import java.io.IOException;

/**
 * Data services small PagedMessage (DSP): a data message with the page count and index.
 */
public class PagedDSMessage extends DataDSMessage {
    
    /**
     * Shared by readExternal and writeExternal, so both use the same fields in the same order.
     */
    private static final String[] PAGED_FIELDS = {"pageCount", "pageIndex"};
    
    public PagedDSMessage(final ClassDefinition classDefinition) {
        super(classDefinition);
    }
    
    @Override
    public void readExternal(final AmfReader in) throws IOException {
        super.readExternal(in);
        readFlaggedValues(in, "paged", PAGED_FIELDS);
    }
    
    @Override
    public void writeExternal(final SSLManager out) throws IOException {
        super.writeExternal(out);
        writeFlaggedValues(out, "paged", PAGED_FIELDS);
    }
}
