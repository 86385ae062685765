package com.xk72.charles.lib;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects the fields of a form in order and encodes them as a request body.
 *
 * @param <T> the field type of the encoding
 */
public abstract class AbstractFormBodyBuilder<T extends AbstractFormBodyBuilder.NameValue> implements PostBody {

    /**
     * A form field.
     */
    public interface NameValue {
        String getName();

        Object getValue();
    }

    /**
     * The charset text is encoded in.
     */
    protected String encoding = "UTF-8";

    protected final List<T> values = new ArrayList<T>();

    public void setCharset(String charset) {
        this.encoding = charset;
    }

    public void add(T value) {
        values.add(value);
    }

    /**
     * Names are not checked for duplicates; each call appends one more field, in call order.
     */
    public void addParameter(String name, Object value) {
        add(createNameValue(name, value));
    }

    /**
     * This is the builder's own list, so changes made through it change the fields that get
     * encoded.
     */
    public List<T> getParameters() {
        return values;
    }

    public abstract T createNameValue(String name, Object value);
}
