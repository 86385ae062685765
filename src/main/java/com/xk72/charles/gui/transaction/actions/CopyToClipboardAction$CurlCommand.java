/*
 * Builds a curl command that replays a captured request and copies it to the clipboard as text.
 * getBody walks the request header fields once, turning each kept field into a -H option and
 * noting form encoding and compression. It then appends the body, method, --compressed flag and
 * URL in that order. Every argument goes through appendShellQuoted so the command pastes into a
 * POSIX shell.
 */
package com.xk72.charles.gui.transaction.actions;

import com.xk72.charles.model.Transaction;
import com.xk72.proxy.Fields;
import com.proxy.http2.Http2Fields;

import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.util.HashSet;
import java.util.Set;

public class CopyToClipboardAction$CurlCommand extends CopyToClipboardAction {

    /**
     * Lower-cased names of headers left out of the -H options; each field name is lower-cased
     * before lookup, so matching ignores case. Accept-Encoding is still inspected to decide on
     * --compressed.
     */
    private static final Set<String> ignoredHeaders;
    private final Transaction transaction;
    
    static {
        ignoredHeaders = new HashSet<String>();
        ignoredHeaders.add("Content-Length".toLowerCase());
        ignoredHeaders.add("Transfer-Encoding".toLowerCase());
        ignoredHeaders.add("Connection".toLowerCase());
        ignoredHeaders.add("Content-Encoding".toLowerCase());
        ignoredHeaders.add("Accept-Encoding".toLowerCase());
    }

    public CopyToClipboardAction$CurlCommand(Transaction transaction) {
        super("Copy cURL Request");
        this.transaction = transaction;
    }

    @Override
    protected Transferable getBody() {
        StringBuilder buffer = new StringBuilder();
        buffer.append("curl ");
        boolean isFormEncoded = false;
        Fields requestHeader = transaction.getRequestHeader();
        boolean isCompressed = false;
        // For HTTP/2 fields, Host and Cookie come from getHost and getCookies and are written
        // first; a null cookie string adds no Cookie option.
        if (requestHeader instanceof Http2Fields) {
            buffer.append("-H ");
            appendShellQuoted(buffer, "Host" + ": " + requestHeader.getHost());
            buffer.append(" ");
            String cookies = requestHeader.getCookies();
            if (cookies != null) {
                buffer.append("-H ");
                appendShellQuoted(buffer, "Cookie" + ": " + cookies);
                buffer.append(" ");
            }
        }
        for (int i = 0; i < requestHeader.getFieldCount(); i++) {
            String headerName = requestHeader.getFieldName(i);
            if (ignoredHeaders.contains(headerName.toLowerCase())) {
                // Only gzip or deflate in Accept-Encoding turns on --compressed; for example,
                // "gzip, br" does and "br" alone does not.
                if (headerName.equalsIgnoreCase("Accept-Encoding")) {
                    String value = requestHeader.getFieldValue(i);
                    if (value.contains("gzip") || value.contains("deflate")) {
                        isCompressed = true;
                    }
                }
            }
            else if ((requestHeader instanceof Http2Fields) && (headerName.startsWith(":") || headerName.equalsIgnoreCase("Host") || headerName.equalsIgnoreCase("Cookie"))) {
                // pseudo-headers are skipped; Host and Cookie were already written above
            }
            else {
                // A form-encoded Content-Type is dropped when there is a body, because curl's
                // --data sends that content type by default; only the exact value matches, so one
                // with a charset parameter stays a -H option.
                if (transaction.hasRequestBody() && "Content-Type".equals(headerName) &&
                         "application/x-www-form-urlencoded".equals(requestHeader.getFieldValue(i))) {
                    isFormEncoded = true;
                }
                else {
                    buffer.append("-H ");
                    StringBuilder header = new StringBuilder(headerName);
                    String value = requestHeader.getFieldValue(i);
                    // A null value is written as "Name;", which curl sends as a header with an
                    // empty value.
                    if (value == null) {
                        header.append(";"); 
                    }
                    else {
                        header.append(": ").append(value);
                    }
                    appendShellQuoted(buffer, header.toString());
                    buffer.append(" ");
                }
            }
        }
        if (transaction.hasRequestBody()) {
            // Form bodies use --data; other bodies use --data-binary so curl sends the text as
            // given, without stripping newlines.
            if (isFormEncoded) {
                buffer.append("--data ");
            }
            else {
                buffer.append("--data-binary ");
            }
            appendShellQuoted(buffer, transaction.getDecodedRequestBodyAsString());
            buffer.append(' ');
            
            // A body makes curl default to POST and no body to GET, so -X is added only when the
            // method differs from that default.
            if (!"POST".equals(transaction.getMethod())) {
                buffer.append("-X ");
                appendShellQuoted(buffer, String.valueOf(transaction.getMethod()));
                buffer.append(' ');
            }
        }
        else {
            if (!"GET".equals(transaction.getMethod())) {
                buffer.append("-X ");
                appendShellQuoted(buffer, String.valueOf(transaction.getMethod()));
                buffer.append(' ');
            }
        }
        if (isCompressed) {
            buffer.append("--compressed ");
        }
        String url = transaction.toURL().toExternalForm();
        appendShellQuoted(buffer, url);
        return new StringSelection(buffer.toString());
    }

    /**
     * Wraps text in single quotes and turns each embedded quote into close, escaped quote, reopen;
     * for example, it's becomes 'it'\''s'. Empty text gives ''.
     */
    private static void appendShellQuoted(StringBuilder buffer, String text) {
        buffer.append('\'');
        int start = 0;
        int singleQuote = text.indexOf('\'');
        while (singleQuote >= 0) {
            buffer.append(text, start, singleQuote);
            buffer.append("'\\''");
            start = singleQuote + 1;
            singleQuote = text.indexOf('\'', start);
        }
        buffer.append(text, start, text.length());
        buffer.append('\'');
    }

}
