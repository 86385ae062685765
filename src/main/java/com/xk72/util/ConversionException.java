package com.xk72.util;

/**
 * Thrown by TypeConverter when text cannot be turned into the requested type.
 */
public class ConversionException extends Exception {

    public ConversionException(String message) {
        super(message);
    }

    /**
     * Keeps the underlying failure as the cause.
     */
    public ConversionException(String message, Throwable cause) {
        super(message, cause);
    }
}
