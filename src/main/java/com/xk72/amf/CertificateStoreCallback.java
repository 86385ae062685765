package com.xk72.amf;

import com.xk72.amf.io.AmfReader;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads AMF messages; the inverse of {@link AmfWriter#serialize(AmfMessage, java.io.OutputStream)}.
 */
public class CertificateStoreCallback {
    
    public AmfMessage deserialize(final InputStream inputStream) throws IOException {
        final AmfReader in = new AmfReader(inputStream);
        final AmfMessage message = new AmfMessage();
        
        try {
            // Anything but versions 0, 1 or 3 is rejected before more is read.
            final int version = in.readUnsignedShort();
            // Flash sends 0 for AMF0 and 3 for AMF3; 1 comes from some Flash Media Server clients
            if (version != 0 && version != 1 && version != 3) {
                throw new NotAMFException("Unknown AMF message version " + version);
            }
            message.setVersion(version);
            
            // Up to 65535 headers, read as an unsigned short.
            final int headerCount = in.readUnsignedShort();
            // one reference table for all headers, then a fresh one for each body, as the writer does
            in.resetReferences();
            for (int i = 0; i < headerCount; ++i) {
                final String name = in.readUTF();
                final boolean mustUnderstand = in.readUnsignedByte() != 0;
                // The 32-bit length before each value is read and passed on to readValue.
                message.addHeader(new AmfHeader(name, mustUnderstand, in.readValue(in.readInt())));
            }
            
            final int bodyCount = in.readUnsignedShort();
            // Bytes after the last body are left unread.
            for (int i = 0; i < bodyCount; ++i) {
                in.resetReferences();
                final String target = in.readUTF();
                final String response = in.readUTF();
                message.addBody(new AmfBody(target, response, in.readValue(in.readInt())));
            }
        } catch (EOFException e) {
            // Data ending inside any header or body is treated as not AMF.
            throw new NotAMFException("Unexpected end of AMF data", e);
        }
        
        return message;
    }
}
