/*
 * Decodes both the request and the response body of an AMF transaction with one decoder, request
 * first. It pairs the two messages into a method list through AMFRPC.getMethodList and shows that
 * list in an AmfTreeTable, set up the way AMFBodyViewer sets up its tables.
 */
package com.xk72.charles.gui.transaction.viewers.amf;

import com.xk72.amf.AMFDecoder;
import com.xk72.amf.AmfMessage;
import com.xk72.amf.rpc.AMFRPC;
import com.xk72.charles.gui.lib.treetable.JTreeTable;
import com.xk72.charles.gui.transaction.viewers.lib.ViewerComponent;
import com.xk72.charles.model.Transaction;

import java.io.IOException;

/**
 * Shows the remote calls of an AMF request, each with the result the response gave it.
 */
public class AmfResponseViewer extends AbstractAMFViewer {

    @Override
    public final String getTitle() {
        return "AMF RPC";
    }

    @Override
    public final boolean hasFlags(Transaction transaction, int flags) {
        // Needs both sides: the calls come from the request and their results from the response.
        return super.hasFlags(transaction, 1) && super.hasFlags(transaction, 0);
    }

    @Override
    protected ViewerComponent createViewer(Transaction transaction, int flags) {
        try {
            AMFDecoder decoder = new AMFDecoder();
            // Flag 1 selects the request body and flag 0 the response, matching the checks in
            // hasFlags.
            Object request = decoder.decode(getDecodedBody(transaction, 1));
            Object response = decoder.decode(getDecodedBody(transaction, 0));
            // If either side decodes to something other than an AmfMessage, no viewer is returned
            // (null) and no error view is shown.
            if (!(request instanceof AmfMessage) || !(response instanceof AmfMessage)) {
                return null;
            }
            DecodeResult model = new AmfMethodListNode(AMFRPC.getMethodList(transaction, (AmfMessage) request, (AmfMessage) response));
            JTreeTable treeTable = new AmfTreeTable(model);
            AMFBodyViewer.configureTable(treeTable, model, transaction);
            return new ViewerComponent(treeTable);
        } catch (IOException e) {
            return createErrorViewer(transaction, flags, e);
        }
    }
}
