/*
 * Builds and sends an HTML HTTP error response that the proxy writes itself. writeErrorResponse
 * fills the /error.html template with text from the "errors" bundle and the exception, then sets
 * the status line and headers. It copies the result into the ProxyEvent when one is given, then
 * writes and flushes. sendError is the shorthand with no event. The boolean result tells whether
 * the write succeeded, and I/O failures are only logged.
 */
package com.xk72.proxy;

import com.xk72.charles.gui.transaction.viewers.protobuf.ProtobufViewerSupport;
import com.proxy.http.HttpFields;
import com.xk72.proxy.io.ProxyOutputStream;
import com.xk72.util.StringUtils;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ErrorResponses {

    private static final Logger logger = Logger.getLogger("com.xk72.proxy.ProxyErrors");

    // Answers with the status and message key that are passed in
    public static boolean sendError(int responseStatus, String msgKey, Exception exception, OutputStream out) {
        // No event is recorded, and both flags are true, so the reply is HTTP/1.0 with
        // "Connection: close".
        return writeErrorResponse(null, responseStatus, msgKey, exception, out, true, true);
    }

    public static boolean writeErrorResponse(ProxyEvent event, int responseStatus, String msgKey, Exception exception, OutputStream out, boolean firstErr, boolean closeConn) {
        ProxyOutputStream pOut = null;

        // An existing ProxyOutputStream is reused as is; any other stream is wrapped in a buffer,
        // which is why the flush below is needed.
        if (out instanceof ProxyOutputStream) {
            pOut = (ProxyOutputStream)out;
        } else {
            pOut = new ProxyOutputStream(new BufferedOutputStream(out));
        }

        if (logger.isLoggable(Level.FINER))
            logger.finer("Charles Error \"" + msgKey + "\": " + exception);

        byte[] content = buildErrorBody(msgKey, exception);
        HttpFields fields = new HttpFields();
        // firstErr picks HTTP/1.0 and the value "close", otherwise HTTP/1.1 and "keep-alive";
        // closeConn picks whether that value goes in Connection or Proxy-Connection.
        if (firstErr) {
            fields.setResponseStatus("HTTP/1.0", responseStatus, statusText(responseStatus));
        } else {
            fields.setResponseStatus("HTTP/1.1", responseStatus, statusText(responseStatus));
        }
        fields.addField("Server", "Charles");
        fields.addField("Cache-Control", "must-revalidate,no-cache,no-store");
        fields.addField("Content-Type", "text/html;charset=ISO-8859-1");
        // Length is in bytes of the ISO-8859-1 body; a 512-byte page gives "512".
        fields.addField("Content-Length", String.valueOf(content.length));
        if (firstErr) {
            if (closeConn) {
                fields.addField("Connection", "close");
            } else {
                fields.addField("Proxy-Connection", "close");
            }
        } else {
            if (closeConn) {
                fields.addField("Connection", "keep-alive");
            } else {
                fields.addField("Proxy-Connection", "keep-alive");
            }
        }

        // Stores the headers, body and end time on the event, so the error appears there as the
        // response.
        if (event != null) {
            event.setResponseHeader(fields);
            event.setResponseSize(content.length);
            event.setReceivingBuffer(content);
            event.setReceivingBufferLength(content.length);
            event.setEndTime(new Date());
        }

        try {
            pOut.writeHeaders(fields, true);
            pOut.write(content);
            pOut.flush();
        } catch (IOException e) {
            if (logger.isLoggable(Level.FINER))
                logger.log(Level.FINER, "IOException writing http formatted error", e);

            // Returns false so callers know the error never reached the client.
            return false;
        }

        return true;
    }

    private static byte[] buildErrorBody(String msgKey, Exception exception) {
        String template = loadTemplate();
        String title = null;

        if (msgKey != null) {
            // For msgKey "x", looks up "title.x" and "message.x" in the "errors" bundle and
            // HTML-escapes them; a missing key makes ResourceBundle throw
            // MissingResourceException.
            title = StringUtils.replace(template, "{title}", ProtobufViewerSupport.escapeHtml(lookupMessage("title." + msgKey)));
            title = StringUtils.replace(title, "{message}", ProtobufViewerSupport.escapeHtml(lookupMessage("message." + msgKey)));
        } else {
            // With no key, the title is fixed and the message comes from the exception, or is
            // empty.
            title = StringUtils.replace(template, "{title}", "Failure");
            title = StringUtils.replace(title, "{message}", (exception == null ? "" : ProtobufViewerSupport.escapeHtml(exception.getMessage())));
        }

        // Both branches fill {exception} from exception.toString(), or leave it empty when there
        // is none.
        title = StringUtils.replace(title, "{exception}", (exception == null ? "" : ProtobufViewerSupport.escapeHtml(exception.toString())));
        template = StringUtils.normalize(title);

        try {
            // Encodes with the charset named in the Content-Type header; the default charset is
            // used only if that encoding is unavailable.
            return template.getBytes("ISO-8859-1");
        } catch (UnsupportedEncodingException e) {
            return template.getBytes();
        }
    }

    private static String statusText(int responseStatus) {
        // 403 gives "Forbidden"; any other code, for example 502, gives "Error".
        switch (responseStatus) {
            case 403:
                return "Forbidden";
            default:
                return "Error";
        }
    }

    private static String loadTemplate() {
        InputStream in = ErrorResponses.class.getResourceAsStream("/error.html");
        // A missing template still yields a body, so a response is sent anyway.
        if (in == null)
            return "Error template missing";

        try {
            StringBuffer buf = new StringBuffer();
            byte[] c = new byte[8192];
            // Reads in 8192-byte blocks until read returns -1.
            int r = in.read(c, 0, 8192);
            while (r != -1) {
                buf.append(new String(c, 0, r));
                r = in.read(c, 0, 8192);
            }
            return buf.toString();
        } catch (IOException e) {
            // A read failure becomes the page text instead of an exception.
            return "IOException reading error template: " + e;
        }
    }

    private static String lookupMessage(String key) {
        return ResourceBundle.getBundle("errors").getString(key);
    }

}
