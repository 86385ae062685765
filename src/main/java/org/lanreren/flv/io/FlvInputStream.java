/*
 * Adapts an input stream to DataReader and answers false when asked whether data is little-endian.
 */
package org.lanreren.flv.io;

import java.io.InputStream;

import org.lanreren.io.DataReader;

public final class FlvInputStream extends DataReader {
    public FlvInputStream(InputStream in) {
        super(in);
    }
    
    @Override
    protected boolean isLittleEndian() {
        return false;
    }
}
