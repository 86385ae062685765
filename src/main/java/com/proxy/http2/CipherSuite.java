package com.proxy.http2;

import com.twitter.hpack.Decoder;
import com.twitter.hpack.HeaderListener;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * HPACK decoder for the header blocks one end point sends. Its dynamic table lasts as long as the connection, so
 * blocks must be decoded in the order they arrived.
 */
public final class CipherSuite {

    /**
     * Largest decoded header list accepted; a longer one fails the block.
     */
    private static final int MAX_HEADER_LIST_SIZE = 256 * 1024;

    /**
     * 4096 is the header table size an HTTP/2 connection starts with until SETTINGS changes it.
     * The header list limit is 256 * 1024 = 262144 bytes.
     */
    private final Decoder decoder = new Decoder(MAX_HEADER_LIST_SIZE, 4096);

    /**
     * The SETTINGS_HEADER_TABLE_SIZE this side was told: the most its peer's encoder may use.
     */
    public final synchronized void setHeaderTableSize(int size) {
        decoder.setMaxHeaderTableSize(size);
    }

    /**
     * Decodes one complete header block. Pseudo-headers stay fields; a request or response also gets the
     * matching HTTP/2.0 first line, so it reads like any other message.
     */
    public final synchronized Http2Fields decode(byte[] block) throws IOException {
        final Http2Fields fields = new Http2Fields();
        decoder.decode(new ByteArrayInputStream(block), new HeaderListener() {
            @Override
            public void addHeader(byte[] name, byte[] value, boolean sensitive) {
                // ISO-8859-1 maps each byte to one char, so any byte in a name or value is kept
                // unchanged.
                fields.addField(new String(name, StandardCharsets.ISO_8859_1), new String(value, StandardCharsets.ISO_8859_1));
            }
        });
        // A true result means the decoded list went over MAX_HEADER_LIST_SIZE.
        if (decoder.endHeaderBlock()) {
            throw new IOException("Header list larger than " + MAX_HEADER_LIST_SIZE + " bytes");
        }

        String method = fields.getField(":method");
        if (method != null) {
            String target = "CONNECT".equals(method) ? fields.getField(":authority") : fields.getField(":path");
            // a proxy takes the absolute form, as HTTP/1.1 clients send it to a proxy
            if (!"CONNECT".equals(method) && fields.getField(":scheme") != null && fields.getField(":authority") != null) {
                target = fields.getField(":scheme") + "://" + fields.getField(":authority") + target;
            }
            fields.setFirstLine(method + " " + target + " HTTP/2.0");
        } else if (fields.getField(":status") != null) {
            // For example, :status 200 gives "HTTP/2.0 200"; there is no reason phrase.
            fields.setFirstLine("HTTP/2.0 " + fields.getField(":status"));
        }
        return fields;
    }
}
