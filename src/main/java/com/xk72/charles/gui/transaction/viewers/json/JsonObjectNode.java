/*
 * Tree node for a JSON object; the object's length serves as the child count. Children are built
 * on demand by the model's createNode from the name at each position. addProperty and
 * insertProperty change the object and then fire an insertion event for the new child.
 */
package com.xk72.charles.gui.transaction.viewers.json;

import java.util.logging.Level;

import org.json.JSONException;

public final class JsonObjectNode extends JsonNode {

    private final com.xk72.json.JsonMethodParser object;
    private JSONTreeModel model3;

    public JsonObjectNode(JSONTreeModel model, String key, com.xk72.json.JsonMethodParser object, JsonNode parent, int index) {
        super(model, key, parent, index);
        model3 = model;
        this.object = object;
    }

    public final com.xk72.json.JsonMethodParser getObject() {
        return object;
    }

    @Override
    public final String getValueText() {
        return com.xk72.json.JSONUtils.valueToString(object);
    }

    @Override
    public final String getLabel() {
        return "Object";
    }

    @Override
    public final Object getValue() {
        return null;
    }

    @Override
    public final int getChildCount() {
        return this.object.length();
    }

    @Override
    public final JsonNode getChild(int childIndex) {
        try {
            String key;
            // A JSONException is logged and null is returned. loadChild caches that null, which
            // counts as not built, so the next call tries again.
            return model3.createNode(this, childIndex, key = (String) object.names().get(childIndex), this.object.get(key));
        } catch (JSONException x) {
            JSONTreeModel.LOGGER.log(Level.WARNING, x.toString(), x);
            return null;
        }
    }

    public final void addProperty(String name, Object value) {
        if (value != null) {
            int index;
            // The length before put is used as the new child's index, which is the last position.
            // A null value is ignored entirely.
            index = this.object.length();
            this.object.put(JSONTreeModel.uniqueName(name, this.object.keys()), value);
            model3.fireTreeNodesInserted(this, getPath(), new int[]{index}, new JsonNode[]{loadChild(index)});
        }
    }

    public final void insertProperty(String name, int index, Object value) {
        if (value != null) {
            // Order matters: the property goes into the object first, insertChildSlot then sizes
            // the cache from the larger count, and loadChild builds the new node for the event. A
            // null value is ignored.
            name = JSONTreeModel.uniqueName(name, object.keys());
            object.insertAt(name, index, value);
            insertChildSlot(index);
            model3.fireTreeNodesInserted(this, getPath(), new int[]{index}, new JsonNode[]{loadChild(index)});
        }
    }
}
