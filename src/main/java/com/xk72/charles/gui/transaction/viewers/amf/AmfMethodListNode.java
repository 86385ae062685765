/*
 * Presents a list of AMF RPC calls as a tree under a "Methods" root. Each call is shown as a
 * "Method" row labelled with its method name. Each call always has exactly two children: its
 * parameters and its result. Values that are neither the list nor a call are handled by the
 * inherited DecodeResult behaviour. The index handling in childValueAt and the count in childCount
 * must stay in step.
 */
package com.xk72.charles.gui.transaction.viewers.amf;

import com.xk72.amf.AmfResultList;
import com.xk72.amf.rpc.AmfRpcCall;
import com.xk72.amf.rpc.AMFRPC.AMFMethodList;
import com.xk72.charles.gui.transaction.viewers.lib.NamedValue;

final class AmfMethodListNode extends DecodeResult {
    public AmfMethodListNode(AMFMethodList methodList) {
        super(new NamedValue("Methods", methodList));
    }

    @Override
    protected final String typeName(Object value) {
        if (value instanceof AmfRpcCall)
            return "Method";
        else
            return super.typeName(value);
    }

    @Override
    protected final Object formatValue(Object value) {
        if (value instanceof AmfRpcCall)
            return ((AmfRpcCall) value).getMethodName();
        else
            return super.formatValue(value);
    }

    @Override
    protected final Object childValueAt(Object parent, int index) {
        // Each list element maps one-to-one onto a child, so index n is element n of the list.
        if (parent instanceof AMFMethodList)
            return ((AMFMethodList) parent).get(index);
        else if (parent instanceof AmfRpcCall) {
            final AmfRpcCall rpcCall = (AmfRpcCall) parent;
            // Index 0 is always the parameters and index 1 the result. This has to agree with the
            // count of 2 returned by childCount.
            switch (index) {
                case 0:
                    return new NamedValue("Parameters", rpcCall.getParameters());
                case 1: {
                    Object result = rpcCall.getResult();
                    // A result list is labelled "Results" and built with the four-argument
                    // NamedValue form. A single result is labelled "Result".
                    if (result instanceof AmfResultList)
                        return new NamedValue("Results", result, "", null);
                    else
                        return new NamedValue("Result", result);
                }
            }
        }
        // Reached by any index other than 0 or 1 on a call, and by all other parent types.
        return super.childValueAt(parent, index);
    }

    @Override
    protected final int childCount(Object parent) {
        // Children of the list are its elements, so an empty list shows a "Methods" node with no
        // children.
        if (parent instanceof AMFMethodList)
            return ((AMFMethodList) parent).size();
        else if (parent instanceof AmfRpcCall)
            return 2;
        else
            return super.childCount(parent);
    }
}
