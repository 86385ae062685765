/*
 * Root node for a JSON document that is a single scalar. It has no key, no parent and index -1. It
 * always reports one child, which the model's createNode builds under the key "value" from the
 * stored value.
 */
package com.xk72.charles.gui.transaction.viewers.json;

public final class JsonPrimitiveNode extends JsonNode {

    private Object value;
    private JSONTreeModel model2;

    public JsonPrimitiveNode(JSONTreeModel model, Object value) {
        super(model, null, null, -1);
        this.model2 = model;
        this.value = value;
    }

    @Override
    public final String getValueText() {
        return com.xk72.json.JSONUtils.valueToString(value);
    }

    public final void setValue2(Object value) {
        this.value = value;
    }

    @Override
    public final String getLabel() {
        return "Primitive Value";
    }

    @Override
    public final Object getValue() {
        return value;
    }

    @Override
    public final JsonNode getChild(int childIndex) {
        // Any index other than 0 throws IllegalArgumentException, though loadChild's bound check
        // stops such calls first.
        if (childIndex == 0) {
            return model2.createNode(this, 0, "value", value);
        } else {
            throw new IllegalArgumentException();
        }
    }

    @Override
    public final int getChildCount() {
        return 1;
    }
}
