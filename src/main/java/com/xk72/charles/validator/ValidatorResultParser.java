/*
 * Base for validator reply parsers: parse appends messages to the two lists, and callers then read
 * them through the getters.
 */
package com.xk72.charles.validator;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

abstract class ValidatorResultParser {
    /**
     * The getters hand out these lists themselves, so later changes to them show through to
     * whoever holds them.
     */
    protected List<ValidatorMessage> errors = new ArrayList<>();
    protected List<ValidatorMessage> warnings = new ArrayList<>();

    public ValidatorResultParser() {
        super();
    }

    public abstract void parse(URL url, String str) throws ValidatorException, IOException;

    public List<ValidatorMessage> getErrors() {
        return this.errors;
    }

    public void setErrors(List<ValidatorMessage> list) {
        this.errors = list;
    }

    public List<ValidatorMessage> getWarnings() {
        return this.warnings;
    }

    public void setWarnings(List<ValidatorMessage> warnings) {
        this.warnings = warnings;
    }
}
