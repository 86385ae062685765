/*
 * Adds an EditableTransaction copied from a transaction under its nearest enclosing Path node. A
 * transaction that has only a response is first cloned with the response header, body and decoded
 * flag copied into its request side. A CONNECT transaction is first replaced by a plain GET on the
 * same URL. The new node gets a "Select" property set to true before it is added.
 */
package com.xk72.charles.gui.transaction.actions;

import com.xk72.charles.gui.session.actions.AbstractComposeAction;
import com.xk72.charles.model.EditableTransaction;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.Path;
import com.xk72.charles.model.Transaction;
import com.proxy.http.HttpUtils;

import java.awt.event.ActionEvent;
import java.net.URL;

import javax.swing.AbstractAction;

public class TransactionComposeAction extends AbstractAction {

    private final Transaction transaction;

    public TransactionComposeAction(Transaction transaction) {
        super("Compose");

        this.transaction = transaction;
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        if (transaction != null) {
            ModelNode path = transaction;
            // Climbs through parents to the first Path, passing over hosts and any other non-Path
            // nodes in between.
            while (!(path instanceof Path)) {
                path = path.getParent();
            }

            Transaction pattern = transaction;
            if (pattern.getRequestHeader() == null && pattern.getRequestBodyStream() == null &&
                    pattern.getResponseHeader() != null && pattern.getResponseBodyStream() != null) {
                // only the response is available - the request header and body are blank,
                // so use the response header and body instead

                pattern = (Transaction) pattern.clone();
                // Only the clone's request is overwritten, so the stored transaction keeps its
                // empty request.
                pattern.setRequestHeader(pattern.getResponseHeader());
                pattern.setRequestBody(pattern.getResponseBody());
                pattern.setRequestBodyDecoded(pattern.isResponseBodyDecoded());
            }

            if ("CONNECT".equals(pattern.getMethod())) {
                // if the request was originally a CONNECT, alter it to be simpler

                // compose a basic GET on the original URL
                URL url = pattern.toURL();
                // The GET keeps the protocol version of the CONNECT it replaces.
                Transaction newTransaction = AbstractComposeAction.createTransaction(url, "GET", null, pattern.getProtocolVersion());

                // a socket transaction is set up as HTTPS
                if ("socket".equals(newTransaction.getProtocol())) {
                    newTransaction.setProtocol("https");

                    try {
                        int defaultPort = HttpUtils.defaultPort("https");
                        // When the port equals the https default, it is moved to actualPort and
                        // port becomes -1, the value buildPath in SaveTransactionsAction treats as
                        // having no explicit port.
                        if (defaultPort == newTransaction.getPort()) {
                            newTransaction.setActualPort(defaultPort);
                            newTransaction.setPort(-1);
                        }
                    }
                    catch (HttpUtils.UnsupportedProtocolException exc) {
                        // ignore
                    }
                }

                pattern = newTransaction;
            }

            // pattern here may be the original, the response-copied clone or the new GET.
            EditableTransaction composed = new EditableTransaction(pattern);
            composed.putProperty("Select", Boolean.TRUE);
            path.addChild(composed);
        }
    }

}
