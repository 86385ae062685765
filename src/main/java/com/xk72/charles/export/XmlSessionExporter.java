/*
 * Writes a set of captured transactions to an output stream as an XML session document. export
 * sorts the transactions and sets up a UTF-8 XMLPrintWriter, which it keeps in the xmlWriter
 * field. It then writes one transaction element per entry, and writeTransaction calls writeHeaders
 * and writeBody for the request and response parts. Every private writer works through xmlWriter,
 * so each is usable only after export has assigned that field. Elements nest through paired
 * startElement and endElement calls, and each element's attributes are written before its children
 * or text.
 */
package com.xk72.charles.export;

import com.xk72.charles.gui.transaction.viewers.TransactionTimings;
import com.xk72.charles.lib.ContentTypeUtils;
import com.xk72.charles.model.Transaction;
import com.xk72.charles.model.TransactionCollector;
import com.xk72.charles.model.TransactionSummaryComparator;
import com.xk72.lib.XMLPrintWriter;
import com.xk72.proxy.Fields;
import com.proxy.http.HttpFields;
import com.proxy.http2.Http2Fields;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * The static strings give the extension and description reported to callers. The xmlWriter field
 * holds per-export state, so one instance running two exports at once would have both share that
 * field.
 */
public class XmlSessionExporter extends AbstractSessionExporter {

    private static String fileExtension = "chlsx";
    private static String xmlTag = "xml";
    private static String description = "XML Session File";

    /**
     * Assigned at the start of each export and used by every write method until finish is called.
     */
    private XMLPrintWriter xmlWriter;

    @Override
    public final String getFileExtension() {
        return fileExtension;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public final void export(TransactionCollector transactionCollector, OutputStream outputStream) throws IOException {
        // The stream is wrapped with an explicit UTF-8 encoding, so the bytes match the encoding
        // named in the XML declaration below.
        PrintWriter out = new PrintWriter(new OutputStreamWriter(outputStream, "UTF-8"));
        List transactions = transactionCollector.getTransactions();
        // Sorts the list returned by the collector in place with TransactionSummaryComparator,
        // which sets the order of transaction elements in the file.
        Collections.sort(transactions, new TransactionSummaryComparator());

        xmlWriter = new XMLPrintWriter(out);
        xmlWriter.setIndenting(true);
        xmlWriter.setLineBreaks(true);
        xmlWriter.writeXmlDeclaration(null, "UTF-8");
        xmlWriter.writeDocType("charles-session", null, "https://www.proxy-tool.example/dtd/session-1_2.dtd", null);
        xmlWriter.startElement("charles-session");
        // Each transaction becomes one complete transaction element inside the open
        // charles-session root.
        for (Iterator transactionsIter = transactions.iterator(); transactionsIter.hasNext();) {
            Transaction transaction = (Transaction) transactionsIter.next();
            writeTransaction(transaction);
        }
        // writeFooter closes the charles-session root opened above. It has to run after the loop
        // so the root encloses every transaction.
        writeFooter();
        xmlWriter.finish();
        // PrintWriter never throws on write failures. checkError flushes and reports whether any
        // failure happened, and that result is turned into an IOException so callers learn the
        // file is incomplete.
        if (out.checkError()) {
            throw new IOException("Error writing XML session file");
        }
    }

    private void writeHeader() {
        xmlWriter.writeSystemDocType("charles-session", "https://www.proxy-tool.example/dtd/session-1_2.dtd");
        xmlWriter.startElement("charles-session");
    }

    private void writeFooter() {
        xmlWriter.endElement();
    }

    private void writeTransaction(Transaction transaction) {
        xmlWriter.startElement("transaction");
        // The status is written by its enum name, or as null when the transaction has none.
        xmlWriter.writeAttribute("status", transaction.getStatus() != null ? transaction.getStatus().name() : null);
        xmlWriter.writeAttribute("method", transaction.getMethod());
        xmlWriter.writeAttribute("protocolVersion", transaction.getProtocolVersion());
        xmlWriter.writeAttribute("protocol", transaction.getProtocol());
        xmlWriter.writeAttribute("host", transaction.getHost());
        // A port of -1 becomes null; otherwise it is the number as text, so 443 gives "443".
        // actualPort is always written as a number.
        xmlWriter.writeAttribute("port", transaction.getPort() != -1 ? ("" + transaction.getPort()) : null);
        xmlWriter.writeAttribute("actualPort", "" + transaction.getActualPort());
        xmlWriter.writeAttribute("path", transaction.getPath());
        xmlWriter.writeAttribute("query", transaction.getQuery());
        xmlWriter.writeAttribute("remoteAddress", formatAddress(transaction.getRemoteAddress()));
        xmlWriter.writeAttribute("clientAddress", formatAddress(transaction.getClientAddress()));
        // A negative client port becomes null instead of a number.
        xmlWriter.writeAttribute("clientPort", transaction.getClientPort() < 0 ? null : String.valueOf(transaction.getClientPort()));
        // Each timestamp is written twice, through formatDate and formatMillis, from the same
        // value.
        xmlWriter.writeAttribute("startTime", formatDate(transaction.getStartTime()));
        xmlWriter.writeAttribute("startTimeMillis", formatMillis(transaction.getStartTime()));
        xmlWriter.writeAttribute("requestBeginTime", formatDate(transaction.getRequestBeginTime()));
        xmlWriter.writeAttribute("requestBeginTimeMillis", formatMillis(transaction.getRequestBeginTime()));
        xmlWriter.writeAttribute("requestTime", formatDate(transaction.getRequestCompleteTime()));
        xmlWriter.writeAttribute("requestTimeMillis", formatMillis(transaction.getRequestCompleteTime()));
        xmlWriter.writeAttribute("responseTime", formatDate(transaction.getResponseBeginTime()));
        xmlWriter.writeAttribute("responseTimeMillis", formatMillis(transaction.getResponseBeginTime()));
        xmlWriter.writeAttribute("endTime", formatDate(transaction.getEndTime()));
        xmlWriter.writeAttribute("endTimeMillis", formatMillis(transaction.getEndTime()));
        // Durations and speeds come from TransactionTimings with a null second argument, or from
        // the transaction's own DNS, connect and SSL durations. Each one passes through
        // formatLong.
        xmlWriter.writeAttribute("duration", formatLong(TransactionTimings.getTotalTime(transaction, null)));
        xmlWriter.writeAttribute("dnsDuration", formatLong(transaction.getDnsDuration()));
        xmlWriter.writeAttribute("connectDuration", formatLong(transaction.getConnectDuration()));
        xmlWriter.writeAttribute("sslDuration", formatLong(transaction.getSslDuration()));
        xmlWriter.writeAttribute("requestDuration", formatLong(TransactionTimings.getRequestTime(transaction, null)));
        xmlWriter.writeAttribute("responseDuration", formatLong(TransactionTimings.getDownloadTime(transaction, null)));
        xmlWriter.writeAttribute("latency", formatLong(TransactionTimings.getResponseTime(transaction, null)));
        xmlWriter.writeAttribute("overallSpeed", formatLong(TransactionTimings.getBytesPerSecond(transaction, null)));
        xmlWriter.writeAttribute("requestSpeed", formatLong(TransactionTimings.getRequestBytesPerSecond(transaction, null)));
        xmlWriter.writeAttribute("responseSpeed", formatLong(TransactionTimings.getResponseBytesPerSecond(transaction, null)));
        xmlWriter.writeAttribute("totalSize", Long.toString(transaction.getTotalSize()));

        // The ssl child element is written only when an SSL protocol is known, and cipherSuite is
        // added only when it is non-null. The alpn element below follows the same rule.
        if (transaction.getSslProtocol() != null) {
            xmlWriter.startElement("ssl");
            xmlWriter.writeAttribute("protocol", transaction.getSslProtocol());
            if (transaction.getCipherSuite() != null) {
                xmlWriter.writeAttribute("cipherSuite", transaction.getCipherSuite());
            }
            xmlWriter.endElement();
        }
        if (transaction.getAlpnProtocol() != null) {
            xmlWriter.startElement("alpn");
            xmlWriter.writeAttribute("protocol", transaction.getAlpnProtocol());
            xmlWriter.endElement();
        }

        // request
        xmlWriter.startElement("request");
        // The handshake size is written only when it is positive, so a plain connection with size
        // 0 has no handshake attribute.
        if (transaction.getRequestHandshakeSize() > 0) {
            xmlWriter.writeAttribute("handshake", "" + transaction.getRequestHandshakeSize());
        }
        xmlWriter.writeAttribute("headers", "" + transaction.getRequestHeaderSize());
        xmlWriter.writeAttribute("body", "" + transaction.getRequestSize());
        Fields requestHeader = transaction.getRequestHeader();
        // The MIME type and charset are read from the request headers. The charset is also used to
        // turn the body bytes into text in writeBody.
        String mimeType = ContentTypeUtils.getMimeType(requestHeader);
        xmlWriter.writeAttribute("mime-type", mimeType);
        String charset = ContentTypeUtils.getCharset(requestHeader);
        xmlWriter.writeAttribute("charset", charset);
        xmlWriter.writeAttribute("contentEncoding", transaction.getRequestContentEncoding());
        writeHeaders(requestHeader);

        // An encoded body is decoded first. If decoding throws an IOException, the raw bytes are
        // written with decoded false, so the export still completes for that transaction.
        if (transaction.isRequestBodyEncoded()) {
            byte[] requestBody;
            boolean decoded;
            try {
                requestBody = transaction.getDecodedRequestBody();
                decoded = true;
            } catch (IOException ie) {
                requestBody = transaction.getRequestBody();
                decoded = false;
            }
            writeBody(requestBody, charset, decoded);
        } else {
            writeBody(transaction.getRequestBody(), charset, false);
        }
        xmlWriter.endElement();

        // response
        xmlWriter.startElement("response");
        // A response status of 0 is treated as no status, and the attribute is left out.
        if (transaction.getResponseStatus() != 0) {
            xmlWriter.writeAttribute("status", "" + transaction.getResponseStatus());
        }
        if (transaction.getResponseHandshakeSize() > 0) {
            xmlWriter.writeAttribute("handshake", "" + transaction.getResponseHandshakeSize());
        }
        xmlWriter.writeAttribute("headers", "" + transaction.getResponseHeaderSize());
        xmlWriter.writeAttribute("body", "" + transaction.getResponseSize());
        Fields responseHeader = transaction.getResponseHeader();
        // mimeType and charset are reused for the response, so the response body is decoded with
        // the response's own charset and not the request's.
        mimeType = ContentTypeUtils.getMimeType(responseHeader);
        xmlWriter.writeAttribute("mime-type", mimeType);
        charset = ContentTypeUtils.getCharset(responseHeader);
        xmlWriter.writeAttribute("charset", charset);
        xmlWriter.writeAttribute("contentEncoding", transaction.getResponseContentEncoding());
        writeHeaders(responseHeader);

        // This uses the same decode-or-fall-back-to-raw rule as the request body.
        if (transaction.isResponseBodyEncoded()) {
            byte[] responseBody;
            boolean decoded;
            try {
                responseBody = transaction.getDecodedResponseBody();
                decoded = true;
            } catch (IOException ie) {
                responseBody = transaction.getResponseBody();
                decoded = false;
            }
            writeBody(responseBody, charset, decoded);
        } else {
            writeBody(transaction.getResponseBody(), charset, false);
        }
        xmlWriter.endElement();

        // Closes the transaction element opened at the top of this method. Its start and end calls
        // must stay paired with the ssl, alpn, request and response ones in between.
        xmlWriter.endElement();
    }

    private void writeHeaders(Fields headers) {
        // A null header set writes no headers element at all.
        if (headers == null) {
            return;
        }

        xmlWriter.startElement("headers");
        // Only HttpFields that are not Http2Fields get a first-line element. HTTP/2 header sets
        // are written as name and value pairs only.
        if ((headers instanceof HttpFields) && !(headers instanceof Http2Fields)) {
            xmlWriter.startElement("first-line");
            xmlWriter.writeText(((HttpFields) headers).getFirstLine());
            xmlWriter.endElement();
        }

        // Fields are read by index from 0 up to getFieldCount, so repeated names produce separate
        // header elements in index order.
        for (int i = 0, l = headers.getFieldCount(); i < l; i++) {
            String name = headers.getFieldName(i);
            String value = headers.getFieldValue(i);
            xmlWriter.startElement("header");
            xmlWriter.startElement("name");
            xmlWriter.writeCharacters(name);
            xmlWriter.endElement();
            xmlWriter.startElement("value");
            xmlWriter.writeCharacters(value);
            xmlWriter.endElement();
            xmlWriter.endElement();
        }
        xmlWriter.endElement();
    }

    /**
     * Writes one body element for the given bytes. Null data writes nothing, which leaves the
     * enclosing request or response without a body.
     */
    protected void writeBody(byte[] data, String charset, boolean decoded) {
        if (data == null) {
            return;
        }

        xmlWriter.startElement("body");
        // The text comes from the bytes and the header charset. When decoded is true, these are
        // the already-decoded bytes.
        String body = ContentTypeUtils.decodeText(charset, data);
        // The decoded attribute appears only when true, so its absence means the raw bytes were
        // used.
        if (decoded) {
            xmlWriter.writeAttribute("decoded", "" + decoded);
        }
        // If the text holds characters XML cannot carry, the original bytes are written as base64
        // instead. The encoding attribute is set first because attributes belong to the start tag.
        if (!containsInvalidXmlChars(body)) {
            xmlWriter.writeText(body);
        } else {
            xmlWriter.writeAttribute("encoding", "base64");
            xmlWriter.writeBase64(data);
        }
        xmlWriter.endElement();
    }
}
