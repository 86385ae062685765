/*
 * Tree-table model for a list of JSON-RPC methods, rooted at a NamedValue called "Methods".
 * childCount and childValueAt map each kind of node to its children. The method list maps to its
 * entries, each entry to Parameters plus optional Result and Error rows, and JSON objects and
 * arrays to their members wrapped as NamedValue. typeName and formatValue fill the type column and
 * blank the value column for method entries; other cases fall through to the superclass.
 */
package com.xk72.charles.gui.transaction.viewers.json;

import com.xk72.charles.gui.transaction.viewers.lib.NamedValue;
import com.xk72.charles.gui.transaction.viewers.lib.ValueTreeTableModel;
import com.xk72.charles.gui.transaction.viewers.rpc.RPCMethodEntry;
import com.xk72.charles.gui.transaction.viewers.rpc.RPCMethodList;

import org.json.JSONArray;
import org.json.JSONObject;

public final class JsonRpcTreeModel extends ValueTreeTableModel {

    public JsonRpcTreeModel(RPCMethodList methods) {
        super(new NamedValue("Methods", methods));
    }

    @Override
    protected final String typeName(Object node) {
        if (node instanceof RPCMethodEntry) {
            return "Method";
        }
        if (node instanceof JSONObject) {
            return "Object";
        }
        if (node instanceof JSONArray) {
            return "Array";
        }
        // Compares by identity with the shared JSONObject.NULL marker, which org.json uses for
        // JSON null.
        if (node == JSONObject.NULL) {
            return "Null";
        }
        return super.typeName(node);
    }

    @Override
    protected final Object formatValue(Object node) {
        if (node instanceof RPCMethodEntry) {
            return "";
        } else {
            return super.formatValue(node);
        }
    }

    @Override
    protected final Object childValueAt(Object node, int index) {
        if (node instanceof RPCMethodList) {
            return ((RPCMethodList) node).get(index);
        } else if (node instanceof RPCMethodEntry) {
            RPCMethodEntry e = (RPCMethodEntry) node;
            // Parameters is always child 0. Child 1 is Result when the value type is set, and
            // Error otherwise. Child 2 exists only when both are set. With no value type but a
            // default value, childCount gives 2 and index 1 reaches the Error branch.
            if (index == 0) {
                return new NamedValue("Parameters", e.getValue());
            } else if (index == 1 && e.getValueType() != null) {
                return new NamedValue("Result", e.getValueType());
            } else if (index <= 0 || e.getDefaultValue() == null) {
                return null;
            } else {
                return new NamedValue("Error", e.getDefaultValue());
            }
        } else if (node instanceof JSONObject) {
            // Object members are named by their position in names(). Array elements get the keys
            // "[0]", "[1]" and so on.
            String name = (String) ((JSONObject) node).names().get(index);
            return new NamedValue(name, ((JSONObject) node).get(name));
        } else if (node instanceof JSONArray) {
            return new NamedValue("[" + index + "]", ((JSONArray) node).get(index));
        } else {
            return null;
        }
    }

    @Override
    protected final int childCount(Object node) {
        if (node instanceof RPCMethodList) {
            return ((RPCMethodList) node).size();
        } else if (node instanceof RPCMethodEntry) {
            RPCMethodEntry e = (RPCMethodEntry) node;
            // The count must agree with childValueAt. It is 1 for Parameters only, 2 when just one
            // of Result or Error is present, and 3 when both are.
            if (e.getValueType() != null && e.getDefaultValue() != null) {
                return 3;
            } else if (e.getValueType() == null && e.getDefaultValue() == null) {
                return 1;
            } else {
                return 2;
            }
        } else if (node instanceof JSONObject) {
            return ((JSONObject) node).length();
        } else if (node instanceof JSONArray) {
            return ((JSONArray) node).length();
        } else {
            return 0;
        }
    }
}
