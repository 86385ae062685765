package org.lanreren.swf;

import java.io.IOException;

import org.lanreren.io.DataReader;

/**
 * A Tag implementation whose body is skipped when read.
 */
public final class GenericTag extends SwfTag {
    public GenericTag(int defaultTag) {
        super(defaultTag);
    }

    @Override
    public final void readBody(DataReader in) throws IOException {
        // Skips exactly the body length, so the reader stops at the next tag header.
        in.skipBytes(getLength());
    }

    @Override
    public final void process(MovieHandler visitor) {}
}
