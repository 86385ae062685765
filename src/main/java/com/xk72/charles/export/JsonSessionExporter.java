/*
 * Writes every collected transaction to a UTF-8 JSON array, one object per transaction, sorted by
 * TransactionSummaryComparator. Each object holds connection details, timestamps, durations,
 * speeds, sizes, TLS and ALPN data, notes and any exception, followed by nested request and
 * response objects with their headers and body. The helper methods all write through the shared
 * jsonWriter field and expect an object to be open already. Bodies are written as text when they
 * decode cleanly and as base64 otherwise. A write failure that PrintWriter swallows is turned into
 * an IOException once the array is finished.
 */
package com.xk72.charles.export;

import com.google.gson.stream.JsonWriter;
import com.xk72.charles.gui.transaction.viewers.TransactionTimings;
import com.xk72.charles.lib.ContentTypeUtils;
import com.xk72.charles.model.Transaction;
import com.xk72.charles.model.TransactionCollector;
import com.xk72.charles.model.TransactionSummaryComparator;
import com.xk72.proxy.Fields;
import com.xk72.proxy.ProxyException;
import com.proxy.http.HttpFields;
import com.proxy.http2.Http2Fields;
import lombok.SneakyThrows;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

public class JsonSessionExporter extends AbstractSessionExporter {

  /**
   * formatId is returned as the file extension and formatName as the description.
   */
  private static String formatId   = "chlsj";
  private static String formatName = "JSON Session File";

  /**
   * Set at the start of each export call and shared by the helper methods, so one instance
   * can run only one export at a time. The helpers expect an enclosing object to be already open
   * on it.
   */
  private JsonWriter jsonWriter;

  @Override
  public final String getFileExtension() {
    return formatId;
  }

  @Override
  public String getDescription() {
    return formatName;
  }

  @Override
  @SneakyThrows
  public final void export(TransactionCollector collector, OutputStream out)  {
    // The PrintWriter is closed by try-with-resources, which also closes the caller's
    // OutputStream. @SneakyThrows lets the IOExceptions from JsonWriter and the final check escape
    // without a throws clause.
    try (final PrintWriter writer = new PrintWriter(new OutputStreamWriter(out, "UTF-8"))) {
      jsonWriter = new JsonWriter(writer);

      final List<Transaction> transactions = collector.getTransactions();
      // Sorts the returned list in place before anything is written, so the array order is the
      // comparator's order. An unmodifiable list would make Collections.sort throw
      // UnsupportedOperationException.
      Collections.sort(transactions, new TransactionSummaryComparator());

      jsonWriter.beginArray();
      for (Transaction transaction : transactions) {
        jsonWriter.beginObject();
        // A null status is written as JSON null rather than being left out, because JsonWriter
        // serializes nulls by default.
        jsonWriter.name("status").value(transaction.getStatus() != null ? transaction.getStatus().name() : null);
        jsonWriter.name("method").value(transaction.getMethod());
        jsonWriter.name("protocolVersion").value(transaction.getProtocolVersion());
        jsonWriter.name("scheme").value(transaction.getProtocol());
        jsonWriter.name("host").value(transaction.getHost());
        // A port of -1 means no explicit port, so the key is left out. actualPort is always
        // written.
        if (transaction.getPort() != -1) {
          jsonWriter.name("port").value(transaction.getPort());
        }
        jsonWriter.name("actualPort").value(transaction.getActualPort());
        jsonWriter.name("path").value(transaction.getPath());
        jsonWriter.name("query").value(transaction.getQuery());
        // tunnel, keptAlive and webSocket are only written when they are non-null, so readers must
        // treat a missing key as unknown.
        if (transaction.getTunnel() != null) {
          jsonWriter.name("tunnel").value(transaction.getTunnel());
        }
        if (transaction.getKeptAlive() != null) {
          jsonWriter.name("keptAlive").value(transaction.getKeptAlive());
        }
        if (transaction.getWebSocket() != null) {
          jsonWriter.name("webSocket").value(transaction.getWebSocket());
        }
        jsonWriter.name("remoteAddress").value(formatAddress(transaction.getRemoteAddress()));
        jsonWriter.name("clientAddress").value(formatAddress(transaction.getClientAddress()));
        // A negative client port is treated as unknown and left out.
        if (transaction.getClientPort() >= 0) {
          jsonWriter.name("clientPort").value(transaction.getClientPort());
        }
        // Each timestamp goes through the inherited formatDate, so all of them share one text
        // format.
        jsonWriter.name("times").beginObject();
        jsonWriter.name("start").value(formatDate(transaction.getStartTime()));
        jsonWriter.name("requestBegin").value(formatDate(transaction.getRequestBeginTime()));
        jsonWriter.name("requestComplete").value(formatDate(transaction.getRequestCompleteTime()));
        jsonWriter.name("responseBegin").value(formatDate(transaction.getResponseBeginTime()));
        jsonWriter.name("end").value(formatDate(transaction.getEndTime()));
        jsonWriter.endObject();
        jsonWriter.name("durations").beginObject();
        // The key names do not match the TransactionTimings calls. "response" holds
        // getDownloadTime and "latency" holds getResponseTime. dns, connect and ssl come directly
        // from the transaction.
        jsonWriter.name("total").value(TransactionTimings.getTotalTime(transaction, null));
        jsonWriter.name("dns").value(transaction.getDnsDuration());
        jsonWriter.name("connect").value(transaction.getConnectDuration());
        jsonWriter.name("ssl").value(transaction.getSslDuration());
        jsonWriter.name("request").value(TransactionTimings.getRequestTime(transaction, null));
        jsonWriter.name("response").value(TransactionTimings.getDownloadTime(transaction, null));
        jsonWriter.name("latency").value(TransactionTimings.getResponseTime(transaction, null));
        jsonWriter.endObject();
        jsonWriter.name("speeds").beginObject();
        // Throughput values come from TransactionTimings with a null second argument, the same as
        // the durations.
        jsonWriter.name("overall").value(TransactionTimings.getBytesPerSecond(transaction, null));
        jsonWriter.name("request").value(TransactionTimings.getRequestBytesPerSecond(transaction, null));
        jsonWriter.name("response").value(TransactionTimings.getResponseBytesPerSecond(transaction, null));
        jsonWriter.endObject();
        jsonWriter.name("totalSize").value(transaction.getTotalSize());
        // The "ssl" object is only written when an SSL protocol is recorded, and cipherSuite
        // inside it only when present. It is a separate key from the "ssl" duration above, so the
        // two cannot clash.
        if (transaction.getSslProtocol() != null) {
          jsonWriter.name("ssl").beginObject();
          jsonWriter.name("protocol").value(transaction.getSslProtocol());
          if (transaction.getCipherSuite() != null) {
            jsonWriter.name("cipherSuite").value(transaction.getCipherSuite());
          }
          jsonWriter.endObject();
        }
        if (transaction.getAlpnProtocol() != null) {
          jsonWriter.name("alpn").beginObject();
          jsonWriter.name("protocol").value(transaction.getAlpnProtocol());
          jsonWriter.endObject();
        }
        if (transaction.getNotes() != null) {
          jsonWriter.name("notes").value(transaction.getNotes());
        }
        // A ProxyException contributes only its message. Other exceptions are prefixed with their
        // simple class name, for example "SocketTimeoutException: Read timed out", or
        // "IOException: null" when there is no message.
        if (transaction.getException() != null) {
          final Exception exception = transaction.getException();
          if (exception instanceof ProxyException) {
            jsonWriter.name("exception").value(exception.getMessage());
          } else {
            jsonWriter.name("exception").value(exception.getClass().getSimpleName() + ": " + exception.getMessage());
          }
        }
        // Request sizes are written first. handshake only appears when it is positive, while
        // headers and body are always present.
        jsonWriter.name("request").beginObject();
        jsonWriter.name("sizes").beginObject();
        if (transaction.getRequestHandshakeSize() > 0) {
          jsonWriter.name("handshake").value(transaction.getRequestHandshakeSize());
        }
        jsonWriter.name("headers").value(transaction.getRequestHeaderSize());
        jsonWriter.name("body").value(transaction.getRequestSize());
        jsonWriter.endObject();
        final Fields requestHeader = transaction.getRequestHeader();
        // The charset read from the request header is written here and is also used by writeBody
        // to turn the bytes into text.
        final String requestMimeType = ContentTypeUtils.getMimeType(requestHeader);
        jsonWriter.name("mimeType").value(requestMimeType);
        final String requestCharset = ContentTypeUtils.getCharset(requestHeader);
        jsonWriter.name("charset").value(requestCharset);
        jsonWriter.name("contentEncoding").value(transaction.getRequestContentEncoding());
        writeHeaders(requestHeader);

        // When the body carries a content encoding, a decoded copy is tried first. If decoding
        // throws IOException, the raw bytes are written with decoded=false so readers know the
        // body is still encoded.
        if (transaction.isRequestBodyEncoded()) {
          byte[] body;
          boolean decoded;
          try {
            body = transaction.getDecodedRequestBody();
            decoded = true;
          } catch (IOException e) {
            body = transaction.getRequestBody();
            decoded = false;
          }
          writeBody(body, requestCharset, decoded);
        } else {
          writeBody(transaction.getRequestBody(), requestCharset, false);
        }
        jsonWriter.endObject();
        jsonWriter.name("response").beginObject();
        // A response status of 0 is left out, as happens when no response arrived. The rest of the
        // response object is still written.
        if (transaction.getResponseStatus() != 0) {
          jsonWriter.name("status").value(transaction.getResponseStatus());
        }
        jsonWriter.name("sizes").beginObject();
        if (transaction.getResponseHandshakeSize() > 0) {
          jsonWriter.name("handshake").value(transaction.getResponseHandshakeSize());
        }
        jsonWriter.name("headers").value(transaction.getResponseHeaderSize());
        jsonWriter.name("body").value(transaction.getResponseSize());
        jsonWriter.endObject();
        final Fields responseHeader = transaction.getResponseHeader();
        final String responseMimeType = ContentTypeUtils.getMimeType(responseHeader);
        jsonWriter.name("mimeType").value(responseMimeType);
        final String responseCharset = ContentTypeUtils.getCharset(responseHeader);
        jsonWriter.name("charset").value(responseCharset);
        jsonWriter.name("contentEncoding").value(transaction.getResponseContentEncoding());
        writeHeaders(responseHeader);

        if (transaction.isResponseBodyEncoded()) {
          byte[] body;
          boolean decoded;
          try {
            body = transaction.getDecodedResponseBody();
            decoded = true;
          } catch (IOException e) {
            body = transaction.getResponseBody();
            decoded = false;
          }
          writeBody(body, responseCharset, decoded);
        } else {
          writeBody(transaction.getResponseBody(), responseCharset, false);
        }
        // Closes the response object. The next endObject closes the transaction object, which must
        // come before the next loop pass begins a new one.
        jsonWriter.endObject();
        jsonWriter.endObject();
      }
      jsonWriter.endArray();
      // PrintWriter never throws on write errors. checkError flushes and reports any earlier
      // failure, and this happens inside the try block so the writer is still closed afterwards.
      if (writer.checkError()) {
        throw new IOException("Failed to write JSON session file");
      }
    }
  }

  @SneakyThrows
  private void writeArrayStart() {
    jsonWriter.beginArray();
  }

  @SneakyThrows
  private void writeArrayEnd() {
    jsonWriter.endArray();
  }

  /**
   * Writes the same object, field for field, as the body of the loop in export. It must be called
   * between writeArrayStart and writeArrayEnd after jsonWriter has been assigned, or beginObject
   * would be invoked on null.
   */
  @SneakyThrows
  private void writeTransaction(Transaction transaction) {
    jsonWriter.beginObject();
    jsonWriter.name("status").value(transaction.getStatus() != null ? transaction.getStatus().name() : null);
    jsonWriter.name("method").value(transaction.getMethod());
    jsonWriter.name("protocolVersion").value(transaction.getProtocolVersion());
    jsonWriter.name("scheme").value(transaction.getProtocol());
    jsonWriter.name("host").value(transaction.getHost());
    if (transaction.getPort() != -1) {
      jsonWriter.name("port").value(transaction.getPort());
    }
    jsonWriter.name("actualPort").value(transaction.getActualPort());
    jsonWriter.name("path").value(transaction.getPath());
    jsonWriter.name("query").value(transaction.getQuery());
    if (transaction.getTunnel() != null) {
      jsonWriter.name("tunnel").value(transaction.getTunnel());
    }
    if (transaction.getKeptAlive() != null) {
      jsonWriter.name("keptAlive").value(transaction.getKeptAlive());
    }
    if (transaction.getWebSocket() != null) {
      jsonWriter.name("webSocket").value(transaction.getWebSocket());
    }
    jsonWriter.name("remoteAddress").value(formatAddress(transaction.getRemoteAddress()));
    jsonWriter.name("clientAddress").value(formatAddress(transaction.getClientAddress()));
    if (transaction.getClientPort() >= 0) {
      jsonWriter.name("clientPort").value(transaction.getClientPort());
    }
    jsonWriter.name("times").beginObject();
    jsonWriter.name("start").value(formatDate(transaction.getStartTime()));
    jsonWriter.name("requestBegin").value(formatDate(transaction.getRequestBeginTime()));
    jsonWriter.name("requestComplete").value(formatDate(transaction.getRequestCompleteTime()));
    jsonWriter.name("responseBegin").value(formatDate(transaction.getResponseBeginTime()));
    jsonWriter.name("end").value(formatDate(transaction.getEndTime()));
    jsonWriter.endObject();
    jsonWriter.name("durations").beginObject();
    jsonWriter.name("total").value(TransactionTimings.getTotalTime(transaction, null));
    jsonWriter.name("dns").value(transaction.getDnsDuration());
    jsonWriter.name("connect").value(transaction.getConnectDuration());
    jsonWriter.name("ssl").value(transaction.getSslDuration());
    jsonWriter.name("request").value(TransactionTimings.getRequestTime(transaction, null));
    jsonWriter.name("response").value(TransactionTimings.getDownloadTime(transaction, null));
    jsonWriter.name("latency").value(TransactionTimings.getResponseTime(transaction, null));
    jsonWriter.endObject();
    jsonWriter.name("speeds").beginObject();
    jsonWriter.name("overall").value(TransactionTimings.getBytesPerSecond(transaction, null));
    jsonWriter.name("request").value(TransactionTimings.getRequestBytesPerSecond(transaction, null));
    jsonWriter.name("response").value(TransactionTimings.getResponseBytesPerSecond(transaction, null));
    jsonWriter.endObject();
    jsonWriter.name("totalSize").value(transaction.getTotalSize());
    if (transaction.getSslProtocol() != null) {
      jsonWriter.name("ssl").beginObject();
      jsonWriter.name("protocol").value(transaction.getSslProtocol());
      if (transaction.getCipherSuite() != null) {
        jsonWriter.name("cipherSuite").value(transaction.getCipherSuite());
      }
      jsonWriter.endObject();
    }
    if (transaction.getAlpnProtocol() != null) {
      jsonWriter.name("alpn").beginObject();
      jsonWriter.name("protocol").value(transaction.getAlpnProtocol());
      jsonWriter.endObject();
    }
    if (transaction.getNotes() != null) {
      jsonWriter.name("notes").value(transaction.getNotes());
    }
    if (transaction.getException() != null) {
      final Exception exception = transaction.getException();
      if (exception instanceof ProxyException) {
        jsonWriter.name("exception").value(exception.getMessage());
      } else {
        jsonWriter.name("exception").value(exception.getClass().getSimpleName() + ": " + exception.getMessage());
      }
    }
    jsonWriter.name("request").beginObject();
    jsonWriter.name("sizes").beginObject();
    if (transaction.getRequestHandshakeSize() > 0) {
      jsonWriter.name("handshake").value(transaction.getRequestHandshakeSize());
    }
    jsonWriter.name("headers").value(transaction.getRequestHeaderSize());
    jsonWriter.name("body").value(transaction.getRequestSize());
    jsonWriter.endObject();
    final Fields requestHeader = transaction.getRequestHeader();
    final String requestMimeType = ContentTypeUtils.getMimeType(requestHeader);
    jsonWriter.name("mimeType").value(requestMimeType);
    final String requestCharset = ContentTypeUtils.getCharset(requestHeader);
    jsonWriter.name("charset").value(requestCharset);
    jsonWriter.name("contentEncoding").value(transaction.getRequestContentEncoding());
    writeHeaders(requestHeader);

    if (transaction.isRequestBodyEncoded()) {
      byte[] body;
      boolean decoded;
      try {
        body = transaction.getDecodedRequestBody();
        decoded = true;
      } catch (IOException e) {
        body = transaction.getRequestBody();
        decoded = false;
      }
      writeBody(body, requestCharset, decoded);
    } else {
      writeBody(transaction.getRequestBody(), requestCharset, false);
    }
    jsonWriter.endObject();
    jsonWriter.name("response").beginObject();
    if (transaction.getResponseStatus() != 0) {
      jsonWriter.name("status").value(transaction.getResponseStatus());
    }
    jsonWriter.name("sizes").beginObject();
    if (transaction.getResponseHandshakeSize() > 0) {
      jsonWriter.name("handshake").value(transaction.getResponseHandshakeSize());
    }
    jsonWriter.name("headers").value(transaction.getResponseHeaderSize());
    jsonWriter.name("body").value(transaction.getResponseSize());
    jsonWriter.endObject();
    final Fields responseHeader = transaction.getResponseHeader();
    final String responseMimeType = ContentTypeUtils.getMimeType(responseHeader);
    jsonWriter.name("mimeType").value(responseMimeType);
    final String responseCharset = ContentTypeUtils.getCharset(responseHeader);
    jsonWriter.name("charset").value(responseCharset);
    jsonWriter.name("contentEncoding").value(transaction.getResponseContentEncoding());
    writeHeaders(responseHeader);

    if (transaction.isResponseBodyEncoded()) {
      byte[] body;
      boolean decoded;
      try {
        body = transaction.getDecodedResponseBody();
        decoded = true;
      } catch (IOException e) {
        body = transaction.getResponseBody();
        decoded = false;
      }
      writeBody(body, responseCharset, decoded);
    } else {
      writeBody(transaction.getResponseBody(), responseCharset, false);
    }
    jsonWriter.endObject();
    jsonWriter.endObject();
  }

  @SneakyThrows
  private void writeHeaders(Fields fields) {
    if (fields == null) {
      return;
    }
    jsonWriter.name("header").beginObject();
    // The first line is written only for HTTP/1-style HttpFields. Http2Fields are excluded by the
    // second instanceof check.
    if (fields instanceof HttpFields && !(fields instanceof Http2Fields)) {
      jsonWriter.name("firstLine").value(((HttpFields)fields).getFirstLine());
    }
    jsonWriter.name("headers").beginArray();
    // The count is read once before the loop, so the fields must not change while they are being
    // written.
    for (int i = 0, l = fields.getFieldCount(); i < l; i++) {
      final String name = fields.getFieldName(i);
      final String value = fields.getFieldValue(i);
      jsonWriter.beginObject();
      jsonWriter.name("name").value(name);
      jsonWriter.name("value").value(value);
      jsonWriter.endObject();
    }
    jsonWriter.endArray();
    jsonWriter.endObject();
  }

  @SneakyThrows
  protected void writeBody(byte[] body, String charset, boolean decoded) {
    if (body == null) {
      return;
    }
    jsonWriter.name("body").beginObject();
    final String s = ContentTypeUtils.decodeText(charset, body);
    // Text bodies are written as-is; binary bodies are base64-encoded
    if (!containsInvalidXmlChars(s)) {
      jsonWriter.name("text").value(s);
      // The charset is written next to the text and may be null when the header had none.
      jsonWriter.name("charset").value(charset);
    } else {
      jsonWriter.name("encoding").value("base64");
      // The original bytes are encoded, not the decoded string, so nothing lost during charset
      // decoding affects the output.
      jsonWriter.name("encoded").value(Base64.getEncoder().encodeToString(body));
    }
    // Only true is written. Readers must treat a missing "decoded" key as false.
    if (decoded) {
      jsonWriter.name("decoded").value(decoded);
    }
    jsonWriter.endObject();
  }

}
