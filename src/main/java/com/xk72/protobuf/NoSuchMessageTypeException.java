package com.xk72.protobuf;

/**
 * Thrown when a message type is not defined in the descriptors searched.
 */
public class NoSuchMessageTypeException extends Exception {
    
    private final String messageType;
    
    public NoSuchMessageTypeException(final String messageType) {
        super("No such message type: " + messageType);
        // Kept as given, including any leading '.', so callers can report the exact name that was
        // asked for.
        this.messageType = messageType;
    }
    
    public String getMessageType() {
        return messageType;
    }
}
