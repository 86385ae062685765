package com.xk72.amf;

import java.io.IOException;

/**
 * Thrown when AMF data cannot be read or written.
 */
public class AMFException extends IOException {
    
    /**
     * An IOException, so AMF failures travel with the stream errors around them.
     */
    public AMFException(final String message) {
        super(message);
    }
    
    public AMFException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
