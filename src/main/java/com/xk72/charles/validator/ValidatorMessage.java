package com.xk72.charles.validator;

import java.io.Serializable;

/**
 * One error or warning reported by a validator service. The line and column are null when the
 * service gave no location.
 */
public class ValidatorMessage implements Serializable {

    private static final long serialVersionUID = 1L;

    public enum Type {
        ERROR, WARNING
    }

    private final Type type;
    private Integer line;
    private Integer col;
    private String message;

    public ValidatorMessage(Type type) {
        this.type = type;
    }

    public Type getType() {
        return type;
    }

    public Integer getLine() {
        return line;
    }

    public void setLine(Integer line) {
        this.line = line;
    }

    public Integer getCol() {
        return col;
    }

    public void setCol(Integer col) {
        this.col = col;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
