package com.xk72.charles.validator;

import com.xk72.charles.model.Session;

/**
 * Session of validation results: each ValidatorTransaction sits under the Host and Path of the
 * response it validates.
 */
public class ValidatorSession extends Session {

    private static final long serialVersionUID = 1L;

    public void addValidatorTransaction(ValidatorTransaction transaction) {
        addNode(transaction, transaction.getSource());
    }
}
