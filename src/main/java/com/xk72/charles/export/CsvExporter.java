/*
 * Writes captured transactions as CSV. It writes one header row of 33 column titles, then one row
 * per transaction in the order set by TransactionSummaryComparator. Each row takes addresses,
 * timestamps, timings, speeds, sizes and compression figures from the Transaction and from
 * TransactionTimings. Where a value is absent the row gets an empty cell, so every row keeps the
 * header's column count. One date format and one value formatter are built per exporter and reused
 * for every row, and write errors are collected by the PrintWriter and raised as one IOException
 * at the end.
 */
package com.xk72.charles.export;

import com.xk72.charles.lib.ContentTypeUtils;
import com.xk72.charles.lib.DefaultValueFormatter;
import com.xk72.charles.lib.ValueFormatter;
import com.xk72.charles.gui.transaction.viewers.TransactionTimings;
import com.xk72.charles.model.Transaction;
import com.xk72.charles.model.TransactionCollector;
import com.xk72.charles.model.TransactionSummaryComparator;
import com.xk72.util.CsvWriter;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class CsvExporter
        extends AbstractSessionExporter {
    /**
     * Returned by getFileExtension, so the format id and the file extension are the same string.
     */
    private static String FORMAT_ID = "csv";
    private static String FORMAT_DESCRIPTION = "Comma Separated File";

    /**
     * Used only for the four timestamp columns: two-digit day, abbreviated month name, four-digit
     * year and 24-hour time to the second.
     */
    private final DateFormat dateFormat;
    /**
     * Turns an encoded size and a decoded size into the text of the two compression columns.
     */
    private final ValueFormatter compressionStats;

    public CsvExporter() {
        dateFormat = new SimpleDateFormat("dd MMM yyyy HH:mm:ss");
        compressionStats = DefaultValueFormatter.getInstance();
    }

    @Override
    public final String getFileExtension() {
        return FORMAT_ID;
    }

    @Override
    public final String getDescription() {
        return FORMAT_DESCRIPTION;
    }

    @Override
    public final void export(final TransactionCollector transactionCollector, final OutputStream out) throws IOException {
        final List<Transaction> transactionList = transactionCollector.getTransactions();

        // Sorts the list that getTransactions returns in place before any row is written, so the
        // CSV rows follow the comparator's order.
        Collections.sort(transactionList, new TransactionSummaryComparator());

        // PrintWriter does not throw on write failures, so errors only show up through checkError
        // below. The stream is not closed here; the File overload in AbstractSessionExporter
        // closes its own stream.
        final PrintWriter writer = new PrintWriter(out);
        CsvWriter csv = new CsvWriter(writer);

        // header row
        csv.writeField((Object) "URL");
        csv.writeField((Object) "Status");
        csv.writeField((Object) "Response Code");
        csv.writeField((Object) "Protocol");
        csv.writeField((Object) "Method");
        csv.writeField((Object) "Content-Type");
        csv.writeField((Object) "Client Address");
        csv.writeField((Object) "Client Port");
        csv.writeField((Object) "Remote Address");
        csv.writeField((Object) "Remote Port");
        csv.writeField((Object) "Exception");
        csv.writeField((Object) "Request Start Time");
        csv.writeField((Object) "Request End Time");
        csv.writeField((Object) "Response Start Time");
        csv.writeField((Object) "Response End Time");
        csv.writeField((Object) "Duration (ms)");
        csv.writeField((Object) "DNS Duration (ms)");
        csv.writeField((Object) "Connect Duration (ms)");
        csv.writeField((Object) "SSL Duration (ms)");
        csv.writeField((Object) "Request Duration (ms)");
        csv.writeField((Object) "Response Duration (ms)");
        csv.writeField((Object) "Latency (ms)");
        csv.writeField((Object) "Speed (KB/s)");
        csv.writeField((Object) "Request Speed (KB/s)");
        csv.writeField((Object) "Response Speed (KB/s)");
        csv.writeField((Object) "Request Handshake Size (bytes)");
        csv.writeField((Object) "Request Header Size (bytes)");
        csv.writeField((Object) "Request Body Size (bytes)");
        csv.writeField((Object) "Response Handshake Size (bytes)");
        csv.writeField((Object) "Response Header Size (bytes)");
        csv.writeField((Object) "Response Body Size (bytes)");
        csv.writeField((Object) "Request Compression");
        csv.writeField((Object) "Response Compression");

        csv.endRow();

        for (Transaction t : transactionList) {
            writeTransactionRow(t, csv);
        }

        // checkError flushes the writer and reports any error seen during the export, so a failed
        // write anywhere surfaces here instead of being lost.
        csv.finish();
        if (writer.checkError()) {
            throw new IOException("Error writing CSV file");
        }
    }

    /**
     * Writes exactly one cell per header column. Each if/else below writes either a value or an
     * empty cell, so a missing value never shifts the later columns.
     */
    private void writeTransactionRow(Transaction t, CsvWriter csv) {
        csv.writeField((Object) t.toString());
        csv.writeField(t.getStatus());
        csv.writeField(Integer.valueOf(t.getResponseStatus()));
        csv.writeField((Object) t.getProtocol());
        csv.writeField((Object) t.getMethod());

        // Content-Type is read from the response header. A missing header and a header without a
        // content type both give an empty cell.
        if (t.getResponseHeader() != null) {
            String ct = ContentTypeUtils.getContentType(t.getResponseHeader());
            if (ct != null) {
                csv.writeField((Object) ct);
            }
            else {
                csv.writeEmpty();
            }
        }
        else {
            csv.writeEmpty();
        }

        csv.writeField(t.getClientAddress() != null ? (Object) t.getClientAddress().toString() : "");
        // A negative port means unknown and is written as an empty string: -1 gives "", while 8080
        // gives "8080".
        csv.writeField(t.getClientPort() < 0 ? "" : (Object) String.valueOf(t.getClientPort()));
        csv.writeField(t.getRemoteAddress() != null ? (Object) t.getRemoteAddress().toString() : "");
        csv.writeField(t.getActualPort() < 0 ? "" : (Object) String.valueOf(t.getActualPort()));
        if (t.getException() != null) {
            csv.writeField((Object) t.getException().toString());
        }
        else {
            csv.writeEmpty();
        }
        // For a missing time, formatTimestamp returns null rather than a string.
        csv.writeField(formatTimestamp(t.getStartTime()));
        csv.writeField(formatTimestamp(t.getRequestCompleteTime()));
        csv.writeField(formatTimestamp(t.getResponseBeginTime()));
        csv.writeField(formatTimestamp(t.getEndTime()));
        csv.writeField(TransactionTimings.getTotalTime(t, null));

        csv.writeField(t.getDnsDuration());
        csv.writeField(t.getConnectDuration());
        csv.writeField(t.getSslDuration());

        csv.writeField(TransactionTimings.getRequestTime(t, null));
        csv.writeField(TransactionTimings.getDownloadTime(t, null));
        csv.writeField(TransactionTimings.getResponseTime(t, null));

        Long speed = TransactionTimings.getBytesPerSecond(t, null);
        if (speed != null) {
            // Dividing bytes per second by 1024 gives KB/s as a float: 5120 becomes 5.0 and 1536
            // becomes 1.5. A null speed gives an empty cell, and the same rule holds for the
            // request and response speeds below.
            csv.writeField(Float.valueOf(speed.longValue() / 1024F));
        }
        else {
            csv.writeEmpty();
        }
        Long requestSpeed = TransactionTimings.getRequestBytesPerSecond(t, null);
        if (requestSpeed != null) {
            csv.writeField(Float.valueOf(requestSpeed.longValue() / 1024F));
        }
        else {
            csv.writeEmpty();
        }
        Long responseSpeed = TransactionTimings.getResponseBytesPerSecond(t, null);
        if (responseSpeed != null) {
            csv.writeField(Float.valueOf(responseSpeed.longValue() / 1024F));
        }
        else {
            csv.writeEmpty();
        }
        // Handshake sizes of zero or less are written as empty cells rather than 0, and the
        // response handshake column follows the same rule.
        if (t.getRequestHandshakeSize() > 0) {
            csv.writeField(Integer.valueOf(t.getRequestHandshakeSize()));
        }
        else {
            csv.writeEmpty();
        }
        // A header size is written only when that header exists, and a body size only when
        // hasRequestBody or hasResponseBody is true.
        if (t.getRequestHeader() != null) {
            csv.writeField(Integer.valueOf(t.getRequestHeaderSize()));
        }
        else {
            csv.writeEmpty();
        }
        if (t.hasRequestBody()) {
            csv.writeField(Long.valueOf(t.getRequestSize()));
        }
        else {
            csv.writeEmpty();
        }
        if (t.getResponseHandshakeSize() > 0) {
            csv.writeField(Integer.valueOf(t.getResponseHandshakeSize()));
        }
        else {
            csv.writeEmpty();
        }
        if (t.getResponseHeader() != null) {
            csv.writeField(Integer.valueOf(t.getResponseHeaderSize()));
        }
        else {
            csv.writeEmpty();
        }
        if (t.hasResponseBody()) {
            csv.writeField(Long.valueOf(t.getResponseSize()));
        }
        else {
            csv.writeEmpty();
        }
        // A compression figure is written only when a content encoding is set. formatCompression
        // receives the encoded size first and the decoded size second.
        if (t.getRequestContentEncoding() != null) {
            csv.writeField((Object) compressionStats.formatCompression(t.getRequestSize(), t.getDecodedRequestSize()));
        }
        else {
            csv.writeEmpty();
        }
        if (t.getResponseContentEncoding() != null) {
            csv.writeField((Object) compressionStats.formatCompression(t.getResponseSize(), t.getDecodedResponseSize()));
        }
        else {
            csv.writeEmpty();
        }

        csv.endRow();
    }

    /**
     * Returns null for a null date, so callers can pass the result straight to writeField without
     * their own check.
     */
    private Object formatTimestamp(Date date) {
        if (date != null) {
            return dateFormat.format(date);
        }
        return null;
    }
}
