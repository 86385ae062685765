package com.xk72.charles.lib.cookies;

/**
 * Thrown when a cookie name or value is set to text that RFC 6265 does not allow in it.
 */
public class IllegalCookieValueException extends IllegalArgumentException {

    private final String value;
    private final String reason;

    public IllegalCookieValueException(String value, String reason) {
        // The message is the reason, then the value, e.g. "A cookie name must not be empty: null".
        super(reason + ": " + value);
        this.value = value;
        this.reason = reason;
    }

    public String getValue() {
        return value;
    }

    public String getReason() {
        return reason;
    }
}
