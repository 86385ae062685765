package com.xk72.charles.gui.transaction.viewers.json;

import com.xk72.charles.gui.transaction.viewers.lib.NamedValue;
import com.xk72.charles.gui.transaction.viewers.rpc.RPCMethodEntry;
import com.xk72.charles.gui.transaction.viewers.rpc.RPCMethodList;

/**
 * Tree model over an RPC method list, with a root named "Methods".
 */
public final class JsonRpcTreeModel extends JSONTreeModel {

    public JsonRpcTreeModel(RPCMethodList methods) {
        super(new NamedValue("Methods", methods));
    }

    @Override
    protected final String getNodeName(Object node) {
        if (node instanceof RPCMethodEntry) {
            return "Method";
        }
        return super.getNodeName(node);
    }

    @Override
    protected final Object getNodeValue(Object node) {
        if (node instanceof RPCMethodEntry) {
            // A method entry shows an empty value. Its content appears in its children.
            return "";
        } else {
            return super.getNodeValue(node);
        }
    }

    @Override
    protected final Object getChildObject(Object node, int index) {
        // Entry children: 0 is Parameters, 1 is Result when a value type exists, and Error comes
        // last. With no value type, Error takes index 1. With both, Error takes index 2.
        if (node instanceof RPCMethodList) {
            return ((RPCMethodList) node).get(index);
        } else if (node instanceof RPCMethodEntry) {
            RPCMethodEntry e = (RPCMethodEntry) node;
            if (index == 0) {
                return new NamedValue("Parameters", e.getValue());
            } else if (index == 1 && e.getValueType() != null) {
                return new NamedValue("Result", e.getValueType());
            } else if (index <= 0 || e.getError() == null) {
                return null;
            } else {
                return new NamedValue("Error", e.getError());
            }
        } else {
            return super.getChildObject(node, index);
        }
    }

    @Override
    protected final int getChildObjectCount(Object node) {
        if (node instanceof RPCMethodList) {
            return ((RPCMethodList) node).size();
        } else if (node instanceof RPCMethodEntry) {
            RPCMethodEntry e = (RPCMethodEntry) node;
            // One child for Parameters, plus one each for Result and Error when present. With only
            // a result, the count is 2.
            if (e.getValueType() != null && e.getError() != null) {
                return 3;
            } else if (e.getValueType() == null && e.getError() == null) {
                return 1;
            } else {
                return 2;
            }
        } else {
            return super.getChildObjectCount(node);
        }
    }
}
