/*
 * Builds one fixed tree of labelled rows in the constructor, then refills the row values each time
 * setNodes receives a selection. setNodes reads each value straight from the transaction's
 * getters. Three small helpers turn a missing value into "-", and model.update then makes the tree
 * table show the new values. The Connection row is the only part of the tree whose children
 * change: setNodes drops them at the start of every call and rebuilds them from the transaction's
 * connection attributes. clear is simply setNodes with no selection.
 */
package com.xk72.charles.gui.transaction.general;

import com.xk72.charles.gui.lib.treetable.DefaultTreeTableModel;
import com.xk72.charles.gui.lib.treetable.DefaultTreeTableNode;
import com.xk72.charles.gui.lib.treetable.TreeTableModel;
import com.xk72.charles.lib.ContentTypeUtils;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.Transaction;
import com.xk72.charles.model.TransactionTimings;

import java.util.Date;
import java.util.Map;

/**
 * Overview of one transaction: its URL, status, connection, SSL, WebSocket, timing and size
 * details. The rows stay the same for every transaction; only their values change, except the
 * rows under Connection, one per connection attribute of the transaction.
 */
public final class TransactionDetails extends TransactionDetailsBase
{
    /**
     * Invisible root whose children are the top level rows; the model returned by getTreeTable
     * wraps it.
     */
    private final DefaultTreeTableNode rootNode = new DefaultTreeTableNode();
    /**
     * The same model instance serves every transaction, so a view built on it keeps working as the
     * values change.
     */
    private final DefaultTreeTableModel model = new DefaultTreeTableModel(rootNode);

    /**
     * Each node below is a row whose label is fixed here and whose value setNodes replaces. The
     * SSL, WebSockets, Timing and Size nodes also head a group and carry a summary value of their
     * own.
     */
    private final DefaultTreeTableNode urlNode = new DefaultTreeTableNode("URL");
    private final DefaultTreeTableNode statusNode = new DefaultTreeTableNode("Status");
    private final DefaultTreeTableNode responseCodeNode = new DefaultTreeTableNode("Response Code");
    private final DefaultTreeTableNode protocolNode = new DefaultTreeTableNode("Protocol");
    private final DefaultTreeTableNode sslNode = new DefaultTreeTableNode("SSL");
    private final DefaultTreeTableNode sslProtocolNode = new DefaultTreeTableNode("Protocol");
    private final DefaultTreeTableNode cipherSuiteNode = new DefaultTreeTableNode("Cipher Suite");
    private final DefaultTreeTableNode alpnNode = new DefaultTreeTableNode("ALPN");
    private final DefaultTreeTableNode clientCertificatesNode = new DefaultTreeTableNode("Client Certificates");
    private final DefaultTreeTableNode serverCertificatesNode = new DefaultTreeTableNode("Server Certificates");
    private final DefaultTreeTableNode methodNode = new DefaultTreeTableNode("Method");
    private final DefaultTreeTableNode keptAliveNode = new DefaultTreeTableNode("Kept Alive");
    private final DefaultTreeTableNode contentTypeNode = new DefaultTreeTableNode("Content-Type");
    private final DefaultTreeTableNode clientAddressNode = new DefaultTreeTableNode("Client Address");
    private final DefaultTreeTableNode remoteAddressNode = new DefaultTreeTableNode("Remote Address");
    private final DefaultTreeTableNode connectionNode = new DefaultTreeTableNode("Connection");
    private final DefaultTreeTableNode webSocketsNode = new DefaultTreeTableNode("WebSockets");
    private final DefaultTreeTableNode messagesSentNode = new DefaultTreeTableNode("Messages Sent");
    private final DefaultTreeTableNode messagesReceivedNode = new DefaultTreeTableNode("Messages Received");
    private final DefaultTreeTableNode timingNode = new DefaultTreeTableNode("Timing");
    private final DefaultTreeTableNode requestStartNode = new DefaultTreeTableNode("Request Start Time");
    private final DefaultTreeTableNode requestEndNode = new DefaultTreeTableNode("Request End Time");
    private final DefaultTreeTableNode responseStartNode = new DefaultTreeTableNode("Response Start Time");
    private final DefaultTreeTableNode responseEndNode = new DefaultTreeTableNode("Response End Time");
    private final DefaultTreeTableNode durationNode = new DefaultTreeTableNode("Duration");
    private final DefaultTreeTableNode dnsNode = new DefaultTreeTableNode("DNS");
    private final DefaultTreeTableNode connectNode = new DefaultTreeTableNode("Connect");
    private final DefaultTreeTableNode sslHandshakeNode = new DefaultTreeTableNode("TLS Handshake");
    private final DefaultTreeTableNode requestTimeNode = new DefaultTreeTableNode("Request");
    private final DefaultTreeTableNode latencyNode = new DefaultTreeTableNode("Latency");
    private final DefaultTreeTableNode responseTimeNode = new DefaultTreeTableNode("Response");
    private final DefaultTreeTableNode sizeNode = new DefaultTreeTableNode("Size");
    private final DefaultTreeTableNode requestSizeNode = new DefaultTreeTableNode("Request");
    private final DefaultTreeTableNode responseSizeNode = new DefaultTreeTableNode("Response");

    public TransactionDetails()
    {
        // Two columns: the label given to each node and the value set on it.
        model.addColumn("Name");
        model.addColumn("Value");

        // The order of these add calls is the order the rows appear in. Two rows are labelled
        // Protocol: the HTTP one at top level and the TLS one under SSL.
        rootNode.add(urlNode);
        rootNode.add(statusNode);
        rootNode.add(responseCodeNode);
        rootNode.add(protocolNode);
        rootNode.add(sslNode);
        sslNode.add(sslProtocolNode);
        sslNode.add(cipherSuiteNode);
        sslNode.add(alpnNode);
        sslNode.add(clientCertificatesNode);
        sslNode.add(serverCertificatesNode);
        rootNode.add(methodNode);
        rootNode.add(keptAliveNode);
        rootNode.add(contentTypeNode);
        rootNode.add(clientAddressNode);
        rootNode.add(remoteAddressNode);
        // connectionNode gets no children here; setNodes adds one child per connection attribute.
        rootNode.add(connectionNode);
        rootNode.add(webSocketsNode);
        webSocketsNode.add(messagesSentNode);
        webSocketsNode.add(messagesReceivedNode);
        rootNode.add(timingNode);
        timingNode.add(requestStartNode);
        timingNode.add(requestEndNode);
        timingNode.add(responseStartNode);
        timingNode.add(responseEndNode);
        timingNode.add(durationNode);
        timingNode.add(dnsNode);
        timingNode.add(connectNode);
        timingNode.add(sslHandshakeNode);
        timingNode.add(requestTimeNode);
        timingNode.add(latencyNode);
        timingNode.add(responseTimeNode);
        rootNode.add(sizeNode);
        sizeNode.add(requestSizeNode);
        sizeNode.add(responseSizeNode);
    }

    @Override
    public TreeTableModel getTreeTable()
    {
        return model;
    }

    @Override
    public void setNodes(ModelNode[] nodes)
    {
        // Only a single transaction is shown; anything else empties every row.
        Transaction t = nodes != null && nodes.length == 1 && nodes[0] instanceof Transaction ? (Transaction) nodes[0] : null;
        // This runs before the null check, so a previous transaction's attributes are dropped
        // whether or not a new transaction follows.
        connectionNode.removeAllChildren();
        if (t == null)
        {
            NodeTreeDetails.clearValues(rootNode);
            // Both paths must notify the model, here and at the end of the method, or the table
            // keeps showing old values.
            model.update();
            return;
        }

        urlNode.setValue(t.toString());
        // Status text, with the exception message after a colon when an exception is present, e.g.
        // the status followed by ": Connection refused".
        statusNode.setValue(Transaction.statusToString(t.getStatus()) + (t.getException() != null ? ": " + t.getException().getMessage() : ""));
        // A code of 0 or below is shown as an empty cell, not as "-".
        responseCodeNode.setValue(t.getResponseStatus() > 0 ? Integer.toString(t.getResponseStatus()) : "");
        protocolNode.setValue(valueOf(t.getProtocolVersion()));

        // The SSL group row shows the TLS protocol as its summary, or "-" when that protocol is
        // null.
        sslNode.setValue(t.getSslProtocol() != null ? t.getSslProtocol() : "-");
        sslProtocolNode.setValue(valueOf(t.getSslProtocol()));
        cipherSuiteNode.setValue(valueOf(t.getCipherSuite()));
        alpnNode.setValue(valueOf(t.getAlpnProtocol()));
        // Certificate rows show only a count: a list of 3 gives "3 certificates", an empty list
        // gives "0 certificates", and a null list gives "-".
        clientCertificatesNode.setValue(t.getClientCertificates() != null ? t.getClientCertificates().size() + " certificates" : "-");
        serverCertificatesNode.setValue(t.getServerCertificates() != null ? t.getServerCertificates().size() + " certificates" : "-");

        methodNode.setValue(valueOf(t.getMethod()));
        // getKeptAlive is a Boolean with three states; null leaves the cell empty instead of
        // showing Yes or No.
        keptAliveNode.setValue(t.getKeptAlive() != null ? (t.getKeptAlive() ? "Yes" : "No") : "");
        // The MIME type comes from the response header only; without a response header the cell is
        // empty.
        contentTypeNode.setValue(t.getResponseHeader() != null ? valueOf(ContentTypeUtils.getMimeType(t.getResponseHeader())) : "");
        clientAddressNode.setValue(t.getClientAddress() != null ? t.getClientAddress().getHostAddress() + ":" + t.getClientPort() : "");
        remoteAddressNode.setValue(t.getRemoteAddress() != null ? t.getRemoteAddress() + ":" + t.getActualPort() : "");
        synchronized (t)
        {
            // the proxy thread replaces the attributes of a transaction in progress under the same lock
            if (t.getConnectionAttributes() != null)
            {
                // Children are added in the map's iteration order, each labelled with the
                // attribute name and showing its value.
                for (Map.Entry<String, String> attribute : t.getConnectionAttributes().entrySet())
                {
                    connectionNode.add(new DefaultTreeTableNode(attribute.getKey(), attribute.getValue()));
                }
            }
        }

        // Boolean.TRUE.equals treats a null flag as not WebSocket and avoids unboxing a null.
        boolean webSocket = Boolean.TRUE.equals(t.getWebSocket());
        webSocketsNode.setValue(webSocket ? "Yes" : "-");
        // Message counts are shown only for WebSocket transactions; otherwise the cells are empty.
        messagesSentNode.setValue(webSocket ? Integer.toString(t.getMessagesSent()) : "");
        messagesReceivedNode.setValue(webSocket ? Integer.toString(t.getMessagesReceived()) : "");

        // Each timestamp goes through formatDate, or shows "-" when the transaction has no time
        // for that stage.
        requestStartNode.setValue(date(t.getStartTime()));
        requestEndNode.setValue(date(t.getRequestCompleteTime()));
        responseStartNode.setValue(date(t.getResponseBeginTime()));
        responseEndNode.setValue(date(t.getEndTime()));
        // Duration, Request, Latency and Response are computed by TransactionTimings, while DNS,
        // Connect and TLS Handshake are read as recorded. The row names differ from the methods:
        // Latency shows getResponseTime and Response shows getDownloadTime.
        durationNode.setValue(duration(TransactionTimings.getTotalTime(t, null)));
        dnsNode.setValue(duration(t.getDnsDuration()));
        connectNode.setValue(duration(t.getConnectDuration()));
        sslHandshakeNode.setValue(duration(t.getSslDuration()));
        requestTimeNode.setValue(duration(TransactionTimings.getRequestTime(t, null)));
        latencyNode.setValue(duration(TransactionTimings.getResponseTime(t, null)));
        responseTimeNode.setValue(duration(TransactionTimings.getDownloadTime(t, null)));

        // Totals for the whole request and response, formatted in full by the inherited formatter.
        requestSizeNode.setValue(formatter.formatSizeFull(t.getTotalRequestSize()));
        responseSizeNode.setValue(formatter.formatSizeFull(t.getTotalResponseSize()));

        model.update();
    }

    @Override
    public void clear()
    {
        // Clearing takes the same path as an empty selection, so the Connection children are
        // removed too.
        setNodes(null);
    }

    /**
     * Common null rule for text rows: null becomes "-", and anything else uses its toString.
     */
    private static String valueOf(Object value)
    {
        return value != null ? value.toString() : "-";
    }

    private String date(Date date)
    {
        return date != null ? formatDate(date) : "-";
    }

    /**
     * millis is boxed, so an unmeasured phase can be null and show "-", while 0 is formatted as a
     * real duration.
     */
    private String duration(Long millis)
    {
        return millis != null ? formatter.formatDuration(millis) : "-";
    }
}
