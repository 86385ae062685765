package com.xk72.charles.lib;

/**
 * One name and value of a form or query string; the value is null for a name without '='.
 */
public class NameValuePair implements AbstractFormBodyBuilder.NameValue {

    private String name;
    private String value;

    public NameValuePair() {
    }

    public NameValuePair(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        // For display only: nothing is encoded, and a null value shows as "null".
        return name + "=" + value;
    }
}
