package com.xk72.amf;

import com.xk72.amf.io.AmfReader;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;

/**
 * Decodes an AMF body: an AMF message, or as a fallback a single AMF3 value (the form of
 * application/x-amf3-object bodies).
 */
public class AMFDecoder {
    
    /**
     * Returns the AmfMessage in data.
     * 
     * @throws NotAMFException if data is not an AMF message
     */
    public Object decode(final byte[] data) throws IOException {
        // A new reader for each call, so no reference table carries over from earlier data.
        return new CertificateStoreCallback().deserialize(new ByteArrayInputStream(data));
    }
    
    /**
     * Returns the single AMF3 value in data.
     * 
     * @throws NotAMFException if data is not an AMF3 value
     */
    public Object decodeFallback(final byte[] data) throws IOException {
        try {
            return new AmfReader(new ByteArrayInputStream(data)).readAmf3Value();
        } catch (EOFException e) {
            // Short data becomes NotAMFException, so it counts as not AMF, as in decode.
            throw new NotAMFException("Unexpected end of AMF data", e);
        }
    }
}
