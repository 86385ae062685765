package com.xk72.amf;

/**
 * Thrown when data is not AMF: an unknown marker, a bad reference or data that ends too soon.
 */
public class NotAMFException extends AMFException {
    
    /**
     * Catching AMFException also catches this.
     */
    public NotAMFException(final String message) {
        super(message);
    }
    
    public NotAMFException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
