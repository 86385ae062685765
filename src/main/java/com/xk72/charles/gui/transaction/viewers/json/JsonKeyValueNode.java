/*
 * Leaf node of the JSON tree that holds one property name and its value. getValue returns strings
 * unchanged and returns every other value as the text from valueToString. Callers therefore get
 * raw strings, but a rendered form of numbers, booleans and nested values.
 */
package com.xk72.charles.gui.transaction.viewers.json;

public class JsonKeyValueNode extends JsonNode {

    private final String name;
    private final Object value;
    private JSONTreeModel model;

    public JsonKeyValueNode(JSONTreeModel model, String key, String name, Object value, JsonNode parent, int index) {
        super(model, key, parent, index);
        this.name = name;
        this.value = value;
    }

    @Override
    public final String getLabel() {
        return name;
    }

    @Override
    public final String getValueText() {
        return com.xk72.json.JSONUtils.valueToString(value);
    }

    @Override
    public final Object getValue() {
        if (value instanceof String) {
            return value;
        } else {
            return this.getValueText();
        }
    }

    @Override
    public final JsonNode getChild(int childIndex) {
        // Never reached through loadChild, which returns null for any index once getChildCount
        // reports 0.
        throw new UnsupportedOperationException();
    }

    @Override
    public final int getChildCount() {
        return 0;
    }
}
