package com.proxy.http2;

import com.twitter.hpack.Encoder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * HPACK encoder for the header blocks written to one end point. Blocks must go out in the order they were
 * encoded, so callers encode and send under one lock.
 */
public final class FlowWindow {

    /**
     * Starts at 4096, the table size in force until the peer announces another.
     */
    private final Encoder encoder = new Encoder(4096);

    /**
     * A table size the peer announced that the next block must signal; -1 when there is none.
     */
    private int pendingTableSize = -1;

    /**
     * The peer's SETTINGS_HEADER_TABLE_SIZE.
     */
    public final synchronized void setHeaderTableSize(int size) {
        pendingTableSize = size;
    }

    /**
     * Encodes names and values, which must already be lower case, as one header block.
     */
    public final synchronized byte[] encode(List<String> names, List<String> values) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (pendingTableSize >= 0) {
            // The size update is written at the start of the block, before any header. It is then
            // cleared so it is signalled only once. If the size is set twice between blocks, only
            // the last value is signalled.
            encoder.setMaxHeaderTableSize(out, pendingTableSize);
            pendingTableSize = -1;
        }
        for (int i = 0; i < names.size(); i++) {
            // Names and values are paired by index, so values needs at least as many entries as
            // names. false marks no header as never-indexed.
            encoder.encodeHeader(out, names.get(i).getBytes(StandardCharsets.ISO_8859_1), values.get(i).getBytes(StandardCharsets.ISO_8859_1), false);
        }
        return out.toByteArray();
    }
}
