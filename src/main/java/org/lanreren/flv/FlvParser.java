package org.lanreren.flv;

import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.lanreren.flv.io.FlvInputStream;

/**
 * Reads an FLV file from an input stream.
 */
public final class FlvParser {
    
    /**
     * Null until parse has run.
     */
    private FlvHeader header;
    private List<FlvTag> tags;
    
    /**
     * Reads the header, then tags until the stream ends. Ending there is the normal way out, and
     * the stream is closed there. A tag that the stream ends inside is not added.
     */
    public void parse(FlvInputStream in) throws IOException {
        header = new FlvHeader();
        header.read(in);
        
        // Skip the 32-bit field that follows the header
        in.readUI32();
        
        tags = new ArrayList<FlvTag>();
        try {
            while (true) {
                FlvTag tag = new FlvTag();
                tag.read(in);
                tags.add(tag);

                // Skip the 32-bit field that follows each tag
                in.readUI32();
            }
        } catch (EOFException e) {
            in.close();
        }
    }
    
    public FlvHeader getHeader() {
        return header;
    }
    
    private void setHeader(FlvHeader header) {
        this.header = header;
    }
    
    public List<FlvTag> getTags() {
        return tags;
    }
    
    private void setTags(List<FlvTag> tags) {
        this.tags = tags;
    }
}
