/*
 * Reads a JSON session export back into a Session. The top level is an array with one object per
 * transaction. readTransaction walks each object key by key and passes the nested objects (times,
 * durations, ssl, alpn, request, response) to readers that fill the same Transaction. Unhandled
 * keys are logged and skipped, and a few known keys are read past without being stored. Header
 * parsing uses the protocolVersion already set on the transaction, so that key must come before
 * request and response in each object.
 */
package com.xk72.charles.export;

import com.xk72.charles.lib.ContentTypeUtils;
import com.xk72.charles.model.Session;
import com.xk72.charles.model.Transaction;
import com.xk72.lib.ExtendedJsonReader;
import com.xk72.proxy.Fields;
import com.xk72.proxy.ProxyEventStatus;
import com.xk72.proxy.ProxyException;
import com.proxy.http.HttpFields;
import com.proxy.http2.Http2Fields;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Base64;
import java.util.logging.Logger;

public final class SessionJsonImporter extends AbstractSessionImporter implements SessionImporter {
  private static final Logger logger = Logger.getLogger("com.xk72.charles.export.SessionJSONImporter");

  @Override
  public final Session importSession(File file, Session session) {
     try {
       // A caller-supplied session is appended to; when the argument is null, a fresh Session is
       // filled and returned.
       Session result = session != null ? session : new Session();
       // The file is decoded as UTF-8 whatever the platform default is, and try-with-resources
       // closes the reader even when parsing fails partway.
       try (ExtendedJsonReader reader = new ExtendedJsonReader(new InputStreamReader(new FileInputStream(file), "UTF-8"))) {
         // The document must be a top-level array; any other shape makes beginArray fail, and that
         // exception escapes through the catch below.
         reader.beginArray();
         while (reader.hasNext()) {
           // Each transaction is added as soon as it is parsed, so a failure midway leaves the
           // earlier ones already in a passed-in session.
           result.addTransaction(readTransaction(reader));
         }
         reader.endArray();
       }

       return result;
     } catch (Throwable ex) {
       // Any failure, including a checked IOException, is rethrown unchanged through Lombok's
       // sneakyThrow, so callers see the original exception even though the method declares none.
       throw lombok.Lombok.sneakyThrow(ex);
     }
  }

  /**
   * Consumes exactly one transaction object. Each key's value is read or skipped before the next
   * nextName call, which keeps the reader positioned on a name. Keys may arrive in any order, but
   * protocolVersion must come before request and response.
   */
  private Transaction readTransaction(ExtendedJsonReader reader) throws IOException {
    reader.beginObject();
    Transaction transaction = new Transaction();

    while (reader.hasNext()) {
      String name = reader.nextName();
      if ("status".equals(name)) {
        String statusText = reader.nextStringOrNull();
        if (statusText != null) {
          try {
            // Enum constant name
            ProxyEventStatus status = ProxyEventStatus.valueOf(statusText);
            transaction.setStatus(status);
          } catch (IllegalArgumentException ex) {
            // Fall back to the transaction's own status parsing
            try {
              ProxyEventStatus status = Transaction.parseStatus(statusText);
              transaction.setStatus(status);
            } catch (IllegalArgumentException ex2) {
              // When both parses reject the text, the exception from valueOf, not the one from
              // parseStatus, propagates and aborts the whole import.
              throw ex;
            }
          }
        } else {
          // An explicit JSON null sets the status to null.
          transaction.setStatus(null);
        }
      } else if ("method".equals(name)) {
        transaction.setMethod(reader.nextStringOrNull());
      } else if ("protocolVersion".equals(name)) {
        transaction.setProtocolVersion(reader.nextStringOrNull());
      } else if ("scheme".equals(name)) {
        // The JSON key scheme is stored through setProtocol.
        transaction.setProtocol(reader.nextStringOrNull());
      } else if ("host".equals(name)) {
        transaction.setHost(reader.nextStringOrNull());
      } else if ("port".equals(name)) {
        // port passes -1 as the default to nextIntOrDefault, while actualPort and clientPort use
        // plain nextInt.
        transaction.setPort(reader.nextIntOrDefault(-1));
      } else if ("actualPort".equals(name)) {
        transaction.setActualPort(reader.nextInt());
      } else if ("path".equals(name)) {
        transaction.setPath(reader.nextStringOrNull());
      } else if ("query".equals(name)) {
        transaction.setQuery(reader.nextStringOrNull());
      } else if ("remoteAddress".equals(name)) {
        // Address strings pass through the inherited parseAddress before they are stored.
        transaction.setRemoteAddress(parseAddress(reader.nextStringOrNull()));
      } else if ("clientAddress".equals(name)) {
        transaction.setClientAddress(parseAddress(reader.nextStringOrNull()));
      } else if ("clientPort".equals(name)) {
        transaction.setClientPort(reader.nextInt());
      } else if ("times".equals(name)) {
        readTimes(reader, transaction);
      } else if ("durations".equals(name)) {
        readDurations(reader, transaction);
      } else if ("speeds".equals(name)) {
        // Not imported
        reader.skipValue();
      } else if ("totalSize".equals(name)) {
        // Not imported
        reader.skipValue();
      } else if ("ssl".equals(name)) {
        readSsl(reader, transaction);
      } else if ("alpn".equals(name)) {
        readAlpn(reader, transaction);
      } else if ("request".equals(name)) {
        readRequest(reader, transaction);
      } else if ("response".equals(name)) {
        readResponse(reader, transaction);
      } else if ("tunnel".equals(name)) {
        transaction.setTunnel(reader.nextBoolean());
      } else if ("keptAlive".equals(name)) {
        transaction.setKeptAlive(reader.nextBoolean());
      } else if ("webSocket".equals(name)) {
        transaction.setWebSocket(reader.nextBoolean());
      } else if ("notes".equals(name)) {
        // notes and exception use nextString rather than nextStringOrNull; the exception text
        // becomes the message of a new ProxyException.
        transaction.setNotes(reader.nextString());
      } else if ("exception".equals(name)) {
        transaction.setException(new ProxyException(reader.nextString()));
      } else {
        // Unknown keys are logged and their values skipped, so extra fields do not stop the
        // import.
        logger.warning("Ignoring transaction key: " + name);
        reader.skipValue();
      }
    }
    reader.endObject();

    return transaction;
  }

  /**
   * Each time string passes through the inherited parseDate, and each of the five keys maps to its
   * own timestamp setter on the Transaction.
   */
  private void readTimes(ExtendedJsonReader reader, Transaction transaction) throws IOException {
    reader.beginObject();
    while (reader.hasNext()) {
      String name = reader.nextName();
      if ("start".equals(name)) {
        transaction.setStartTime(parseDate(reader.nextStringOrNull()));
      } else if ("requestBegin".equals(name)) {
        transaction.setRequestBeginTime(parseDate(reader.nextStringOrNull()));
      } else if ("requestComplete".equals(name)) {
        transaction.setRequestCompleteTime(parseDate(reader.nextStringOrNull()));
      } else if ("responseBegin".equals(name)) {
        transaction.setResponseBeginTime(parseDate(reader.nextStringOrNull()));
      } else if ("end".equals(name)) {
        transaction.setEndTime(parseDate(reader.nextStringOrNull()));
      } else {
        logger.warning("Ignoring times key: " + name);
        reader.skipValue();
      }
    }
    reader.endObject();
  }

  /**
   * Only the dns, connect and ssl phase durations are stored, each read with nextIntOrNull; total,
   * request, response and latency are read past.
   */
  private void readDurations(ExtendedJsonReader reader, Transaction transaction) throws IOException {
    reader.beginObject();
    while (reader.hasNext()) {
      String name = reader.nextName();
      if ("total".equals(name) || "request".equals(name) || "response".equals(name) || "latency".equals(name)) {
        // Not imported
        reader.skipValue();
      } else if ("dns".equals(name)) {
        transaction.setDnsDuration(reader.nextIntOrNull());
      } else if ("connect".equals(name)) {
        transaction.setConnectDuration(reader.nextIntOrNull());
      } else if ("ssl".equals(name)) {
        transaction.setSslDuration(reader.nextIntOrNull());
      } else if ("end".equals(name)) {
        transaction.setEndTime(parseDate(reader.nextStringOrNull()));
      } else {
        logger.warning("Ignoring durations key: " + name);
        reader.skipValue();
      }
    }
    reader.endObject();
  }

  /**
   * Copies the SSL protocol and cipher suite strings onto the transaction.
   */
  private static void readSsl(ExtendedJsonReader reader, Transaction transaction) {
    reader.beginObject();
    while (reader.hasNext()) {
      String name = reader.nextName();
      if ("protocol".equals(name)) {
        transaction.setSslProtocol(reader.nextStringOrNull());
      } else if ("cipherSuite".equals(name)) {
        transaction.setCipherSuite(reader.nextStringOrNull());
      } else {
        logger.warning("Ignoring SSL key: " + name);
        reader.skipValue();
      }
    }
    reader.endObject();
  }

  /**
   * Only the ALPN protocol string is kept.
   */
  private static void readAlpn(ExtendedJsonReader reader, Transaction transaction) {
    reader.beginObject();
    while (reader.hasNext()) {
      String name = reader.nextName();
      if ("protocol".equals(name)) {
        transaction.setAlpnProtocol(reader.nextStringOrNull());
      } else {
        logger.warning("Ignoring ALPN key: " + name);
        reader.skipValue();
      }
    }
    reader.endObject();
  }

  private void readRequest(ExtendedJsonReader reader, Transaction transaction) {
    reader.beginObject();
    while (reader.hasNext()) {
      String name = reader.nextName();
      if ("sizes".equals(name)) {
        readRequestSizes(reader, transaction);
      } else if ("mimeType".equals(name) || "charset".equals(name) || "contentEncoding".equals(name)) {
        // Not imported
        reader.skipValue();
      } else if ("header".equals(name)) {
        // The header container type depends on the protocolVersion already on the transaction, so
        // here the order of JSON keys matters.
        transaction.setRequestHeader(readHeaders(reader, transaction.getProtocolVersion()));
      } else if ("body".equals(name)) {
        // The body's decoded flag is carried in DecodedBody's compressed field and stored as the
        // request body's decoded state.
        DecodedBody decodedBody = readBody(reader);
        transaction.setRequestBody(decodedBody.bytes);
        transaction.setRequestBodyDecoded(decodedBody.compressed);
      } else {
        logger.warning("Ignoring request key: " + name);
        reader.skipValue();
      }
    }
    reader.endObject();
  }

  /**
   * Header and handshake sizes are read as ints, while the body size is read as a long.
   */
  private static void readRequestSizes(ExtendedJsonReader reader, Transaction transaction) {
    reader.beginObject();
    while (reader.hasNext()) {
      String name = reader.nextName();
      if ("headers".equals(name)) {
        transaction.setRequestHeaderSize(reader.nextInt());
      } else if ("body".equals(name)) {
        transaction.setRequestSize(reader.nextLong());
      } else if ("handshake".equals(name)) {
        transaction.setRequestHandshakeSize(reader.nextInt());
      } else {
        logger.warning("Ignoring request size key: " + name);
        reader.skipValue();
      }
    }
    reader.endObject();
  }

  private void readResponse(ExtendedJsonReader reader, Transaction transaction) {
    reader.beginObject();
    while (reader.hasNext()) {
      String name = reader.nextName();
      if ("sizes".equals(name)) {
        readResponseSizes(reader, transaction);
      } else if ("status".equals(name) || "mimeType".equals(name) || "charset".equals(name) || "contentEncoding".equals(name)) {
        // Not imported
        reader.skipValue();
      } else if ("header".equals(name)) {
        // This has the same protocolVersion dependence as the request header.
        transaction.setResponseHeader(readHeaders(reader, transaction.getProtocolVersion()));
      } else if ("body".equals(name)) {
        DecodedBody decodedBody = readBody(reader);
        transaction.setResponseBody(decodedBody.bytes);
        // As on the request side, the compressed field carries the body object's decoded flag.
        transaction.setResponseBodyDecoded(decodedBody.compressed);
      } else {
        logger.warning("Ignoring response key: " + name);
        reader.skipValue();
      }
    }
    reader.endObject();
  }

  /**
   * Mirrors readRequestSizes for the response: int header and handshake sizes, long body size.
   */
  private static void readResponseSizes(ExtendedJsonReader reader, Transaction transaction) {
    reader.beginObject();
    while (reader.hasNext()) {
      String name = reader.nextName();
      if ("headers".equals(name)) {
        transaction.setResponseHeaderSize(reader.nextInt());
      } else if ("body".equals(name)) {
        transaction.setResponseSize(reader.nextLong());
      } else if ("handshake".equals(name)) {
        transaction.setResponseHandshakeSize(reader.nextInt());
      } else {
        logger.warning("Ignoring response size key: " + name);
        reader.skipValue();
      }
    }
    reader.endObject();
  }

  private HttpFields readHeaders(ExtendedJsonReader reader, String protocolVersion) {
    HttpFields fields;
    // Only the exact string HTTP/2.0 selects Http2Fields; HTTP/1.1, HTTP/2 and a null version all
    // yield plain HttpFields.
    if ("HTTP/2.0".equals(protocolVersion)) {
      fields = new Http2Fields();
    } else {
      fields = new HttpFields();
    }

    reader.beginObject();
    while (reader.hasNext()) {
      String key = reader.nextName();
      if ("firstLine".equals(key)) {
        fields.setFirstLine(reader.nextStringOrNull());
      } else if ("headers".equals(key)) {
        reader.beginArray();
        while (reader.hasNext()) {
          // Each array element is one name/value object, added to fields in array order.
          readHeaderLine(reader, fields);
        }
        reader.endArray();
      } else {
        logger.warning("Ignoring header key: " + key);
        reader.skipValue();
      }
    }
    reader.endObject();

    return fields;
  }

  /**
   * Name and value are collected in either key order and applied only after the object closes.
   */
  private static void readHeaderLine(ExtendedJsonReader reader, Fields fields) {
    String name = null;
    String value = null;
    reader.beginObject();
    while (reader.hasNext()) {
      String key = reader.nextName();
      if ("name".equals(key)) {
        name = reader.nextStringOrNull();
      } else if ("value".equals(key)) {
        value = reader.nextStringOrNull();
      } else {
        logger.warning("Ignoring header line key: " + key);
        reader.skipValue();
      }
    }
    reader.endObject();

    // An entry whose name is absent or null is dropped; a missing value is passed to addField as
    // null.
    if (name != null) {
      fields.addField(name, value);
    }
  }

  /**
   * Values are buffered until the object ends because keys can come in any order, and the
   * DecodedBody is built afterwards.
   */
  private static DecodedBody readBody(ExtendedJsonReader reader) {
    String encoding = null;
    String encoded = null;
    String charset = null;
    String text = null;
    boolean decoded = false;

    reader.beginObject();
    while (reader.hasNext()) {
      String key = reader.nextName();
      if ("text".equals(key)) {
        text = reader.nextStringOrNull();
      } else if ("charset".equals(key)) {
        charset = reader.nextStringOrNull();
      } else if ("encoding".equals(key)) {
        encoding = reader.nextStringOrNull();
      } else if ("encoded".equals(key)) {
        encoded = reader.nextStringOrNull();
      } else if ("decoded".equals(key)) {
        decoded = reader.nextBoolean();
      } else {
        logger.warning("Ignoring header key: " + key);
        reader.skipValue();
      }
    }
    // When neither "text" nor "encoding" is present, the body is null, as if the key were absent.
    reader.endObject();

    // text takes precedence, so when both text and encoding are present, encoding and encoded are
    // ignored. For example, {"text":"ok","charset":"UTF-8"} is turned into bytes by
    // ContentTypeUtils.toBytes.
    if (text != null) {
      return new DecodedBody(ContentTypeUtils.toBytes(charset, text), decoded);
    }
    if (encoding != null) {
      // base64 is the only encoding accepted; any other value, such as gzip, throws
      // IllegalStateException and aborts the import.
      if ("base64".equals(encoding)) {
        return new DecodedBody(Base64.getDecoder().decode(encoded), decoded);
      }
      throw new IllegalStateException("Unsupported body encoding: " + encoding);
    }

    // With neither text nor encoding the body bytes are null, but the decoded flag read above is
    // still returned.
    return new DecodedBody(null, decoded);
  }

}
