package com.xk72.charles.validator;

/**
 * Thrown when a validator service's reply cannot be read.
 */
public class ValidatorException extends Exception {

    private static final long serialVersionUID = 1L;

    public ValidatorException(String message) {
        super(message);
    }
}
