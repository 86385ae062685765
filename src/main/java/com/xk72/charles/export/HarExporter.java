/*
 * Writes captured transactions as an HTTP Archive JSON document. export sorts the transactions,
 * wraps the stream in a UTF-8 writer and passes one JSONWriter to writeLog, which emits one entry
 * per transaction through writeRequest, writeResponse and writeTimings. Those in turn build their
 * arrays with the writeFields, writeCookies, writeNameValues and writeMultipartParams helpers.
 * Every method shares that single JSONWriter, so each must close exactly the objects and arrays it
 * opens, in reverse order, or the writer's nesting breaks for everything written after it. A
 * JSONException raised anywhere inside writeLog reaches the caller of export as an IOException.
 */
package com.xk72.charles.export;

import com.proxy.charles.CharlesContext;
import com.xk72.charles.lib.ContentTypeUtils;
import com.xk72.charles.lib.FormParser;
import com.xk72.charles.lib.cookies.Cookie;
import com.xk72.charles.lib.cookies.CookieBase;
import com.xk72.charles.lib.cookies.NameValue;
import com.xk72.charles.model.Transaction;
import com.xk72.charles.model.TransactionCollector;
import com.xk72.charles.model.TransactionSummaryComparator;
import com.xk72.proxy.Fields;
import com.xk72.proxy.ProxyException;
import com.proxy.http.HttpFields;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.format.ISODateTimeFormat;
import org.json.JSONException;
import org.json.JSONWriter;

/**
 * Exports the session as a HTTP Archive (HAR) file.
 */
public class HarExporter extends AbstractSessionExporter
{
   /**
    * Written as log.version. It names the archive format level, not the application's own version.
    */
   private static final String specVersion = "1.2";
   private static final String fileExtension = "har";
   private static final String formatName = "HTTP Archive";
   
   @Override
   public final String getFileExtension() {return fileExtension;}

   @Override
   public final String getDescription() {return formatName;}

   /**
    * Writes the session transactions as a HAR file.
    * @param tc Transactions to export
    * @param out Stream to write the exported session
    * @throws IOException if an IO error occurs
    */
   @Override
   public final void export(TransactionCollector tc, final OutputStream out) throws IOException
   {
      // The returned list is sorted in place with TransactionSummaryComparator before anything is
      // written, so entries appear in that comparator's order rather than the collector's.
      final List<Transaction> transactions = tc.getTransactions();
      Collections.sort(transactions, new TransactionSummaryComparator());
      // Closing the writer at the end of the try flushes buffered JSON to out and also closes the
      // caller's stream, so out cannot be written to after export returns.
      try (final OutputStreamWriter writer = new OutputStreamWriter(out, "UTF-8")) {
         final JSONWriter jw = new JSONWriter(writer);
         try {
            writeLog(jw, transactions);
         }
         catch (JSONException e) {
            // Wrapping keeps JSONException out of export's signature, so callers handle a single
            // IOException type for both stream and JSON failures.
            throw new IOException(e);
         }
      }
   }
   
   /**
    * Writes the log object.
    * @param jw JSONWriter
    * @param transactions Transactions to write
    * @throws JSONException if error occurs
    */
   private void writeLog(final JSONWriter jw, final List<Transaction> transactions) throws JSONException
   {
      // The root object holds the single key "log". Root, log and the entries array opened at 238
      // are closed at 272, 274 and 275, innermost first.
      jw.object();
      jw.key("log");
      jw.object();
      
      // version
      jw.key("version").value(specVersion);
      
      // creator
      jw.key("creator").object().key("name").value("Charles Proxy").key("version").value(CharlesContext.getInstance().getVersionName()).endObject();
      
      // entries
      jw.key("entries");
      jw.array();

      for (final Transaction tx : transactions) {
         // A transaction without both a start and an end time is skipped entirely. It adds no
         // entry and no placeholder, so the entry count can be lower than the transaction count.
         if (tx.getStartTime() == null || tx.getEndTime() == null)
            continue;
         jw.object();
         
         // startedDateTime ISO 8601 - yyyy-MM-dd'T'HH:mm:ss.SSSZZ
         jw.key("startedDateTime").value(ISODateTimeFormat.dateTime().print(new DateTime(tx.getStartTime())));
         
         jw.key("time").value(com.xk72.charles.gui.transaction.viewers.TransactionTimings.getTotalTime(tx, 0L));
         
         // request
         jw.key("request"); writeRequest(tx, jw);

         // response
         jw.key("response"); writeResponse(tx, jw);
         
         // serverIPAddress
         if (tx.getRemoteAddress() != null)
            jw.key("serverIPAddress").value(tx.getRemoteAddress().getHostAddress());
         // comment
         if (tx.getNotes() != null)
            jw.key("comment").value(tx.getNotes());
         
         // cache
         jw.key("cache").object().endObject();
         
         // timings
         jw.key("timings"); writeTimings(tx, jw);
         
         // Closes the entry object opened at 243 before the next transaction starts its own.
         jw.endObject();
      }
      
      jw.endArray();
      
      jw.endObject();
      jw.endObject();
   }
   
   /**
    * Writes the timings object.
    * @param tx Transaction 
    * @param jw JSONWriter
    * @throws JSONException if error occurs
    */
   private static void writeTimings(final Transaction tx, final JSONWriter jw) throws JSONException
   {
      // Each duration missing from the transaction is written as -1, so every timing key is always
      // present.
      jw.object();
      
      // dns
      jw.key("dns").value(tx.getDnsDuration() != null ? tx.getDnsDuration().longValue() : -1L);
      
      // connect
      long connect = -1L;
      // connect includes the SSL time. For example, a connect duration of 40 with an SSL duration
      // of 25 gives connect 65 and ssl 25. With no connect duration, connect stays -1 even if SSL
      // was measured.
      if (tx.getConnectDuration() != null) {
         connect = tx.getConnectDuration().longValue() + (tx.getSslDuration() != null ? tx.getSslDuration().longValue() : 0L);
      }
      jw.key("connect").value(connect);
      
      // ssl
      jw.key("ssl").value(tx.getSslDuration() != null ? tx.getSslDuration().longValue() : -1L);
      
      // send (request time)
      jw.key("send").value(com.xk72.charles.gui.transaction.viewers.TransactionTimings.getRequestTime(tx, -1L));

      // wait (response time)
      jw.key("wait").value(com.xk72.charles.gui.transaction.viewers.TransactionTimings.getResponseTime(tx, -1L));
      
      // receive
      jw.key("receive").value(com.xk72.charles.gui.transaction.viewers.TransactionTimings.getDownloadTime(tx, -1L));
      
      jw.endObject();
   }
   
   /**
    * Writes the request object.
    * @param tx Transaction 
    * @param jw JSONWriter
    * @throws JSONException if error occurs
    */
   private void writeRequest(final Transaction tx, final JSONWriter jw) throws JSONException
   {
      // Request keys are written in a fixed order. postData is the only optional key, and
      // queryString is always present.
      jw.object();
      
      // method
      jw.key("method").value(tx.getMethod());
      
      // url
      jw.key("url").value(tx.toURL());
      
      // httpVersion
      jw.key("httpVersion").value(tx.getProtocolVersion());
      
      // cookies
      jw.key("cookies"); writeCookies(tx.getRequestHeader(), jw);
      
      // headers
      jw.key("headers"); writeFields(tx.getRequestHeader(), jw);
      
      // queryString
      if (tx.getQuery() != null) {
         // The query is split into parameters using the charset taken from the request header,
         // then each parameter becomes a name/value object.
         final FormParser q = new FormParser(tx.getQuery(), ContentTypeUtils.getCharset(tx.getRequestHeader()));
         jw.key("queryString"); writeNameValues(q, jw);
      }
      else {
         // With no query, an empty array is still written so consumers always find queryString as
         // an array.
         jw.key("queryString");
         jw.array();
         jw.endArray();
      }
      
      // postData
      if (tx.hasRequestBody()) {
         // postData appears only when a request body exists. If the request header is null, it is
         // written as an empty object with no mimeType.
         jw.key("postData");
         jw.object();
         if (tx.getRequestHeader() != null) {
            String mimeType = ContentTypeUtils.getMimeType(tx.getRequestHeader());
            jw.key("mimeType").value(mimeType);
            
            // Form encoding is checked before multipart, and only the first match decides between
            // params and text. Any other body is written as its decoded string.
            if (FormParser.isFormEncoded(tx.getRequestHeader())) {
               final FormParser q = new FormParser(tx.getDecodedRequestBodyAsString(), ContentTypeUtils.getCharset(tx.getRequestHeader()));
               jw.key("params"); writeNameValues(q, jw);
            }
            else if (com.xk72.charles.lib.multipart.MultipartBody.isMultipart(tx.getRequestHeader())) {
               // If the multipart body cannot be read, the IOException is dropped before the
               // params key is written, leaving postData with only mimeType.
               try {
                  final com.xk72.charles.lib.multipart.MultipartBody body = new com.xk72.charles.lib.multipart.MultipartBody(tx.getDecodedRequestBodyStream(), ContentTypeUtils.getContentType(tx.getRequestHeader()));
                  jw.key("params"); writeMultipartParams(body, jw);
               }
               catch (IOException ignored) {
               }
            }
            else 
               jw.key("text").value(tx.getDecodedRequestBodyAsString());
         }
         jw.endObject();
      }

      // headersSize
      jw.key("headersSize").value(tx.getRequestHeaderSize());
      
      // bodySize
      jw.key("bodySize").value(tx.getRequestSize());
      
      jw.endObject();
   }
   
   /**
    * Writes the response object.
    * @param tx Transaction 
    * @param jw JSONWriter
    * @throws JSONException if error occurs
    */
   private void writeResponse(final Transaction tx, final JSONWriter jw) throws JSONException
   {
      // _charlesStatus carries the application's own transaction status beside the numeric HTTP
      // status.
      jw.object();
      
      // _charlesStatus
      jw.key("_charlesStatus").value(tx.getStatus());
      
      // status
      jw.key("status").value(tx.getResponseStatus());
      
      // statusText
      if (tx.getResponseHeader() instanceof HttpFields) {
         // statusText is read only from HttpFields headers. Any other header type, or a
         // ProxyException while reading it, yields a null statusText.
         try {
            final HttpFields responseHeader = (HttpFields) tx.getResponseHeader();
            String statusDescription = responseHeader.getResponseStatusDescription();
            jw.key("statusText").value(statusDescription);
         }
         catch (ProxyException ignored) {
            jw.key("statusText").value((String) null);
         }
      }
      else
         jw.key("statusText").value((String) null);

      // httpVersion
      jw.key("httpVersion").value(tx.getResponseProtocolVersion() != null ? tx.getResponseProtocolVersion() : "");
      
      // cookies
      jw.key("cookies"); writeCookies(tx.getResponseHeader(), jw);
      
      // headers
      jw.key("headers"); writeFields(tx.getResponseHeader(), jw);
      
      // content
      jw.key("content");
      // The content object is always written, even with no response body. It then holds only size
      // and mimeType.
      jw.object();
      
      // content size
      jw.key("size").value(tx.getDecodedResponseSize());
      
      // content compression
      long compression = tx.getDecodedResponseSize() - tx.getResponseSize();
      // compression is the decoded size minus the transferred size. For example, 10000 decoded
      // bytes sent as 2500 give 7500. A zero or negative difference omits the key.
      if (compression > 0)
         jw.key("compression").value(compression);
      
      // content mime type
      if (tx.getResponseHeader() != null) {
         String mimeType = ContentTypeUtils.getMimeType(tx.getResponseHeader());
         jw.key("mimeType").value(mimeType);
      }
      else
         jw.key("mimeType").value((String) null);
         
      // content text
      if (tx.hasResponseBody()) {
         // Only a content type starting with "text/" is written as a plain string. A null or any
         // other content type goes through the Base64 branch.
         final String contentType = ContentTypeUtils.getContentType(tx.getResponseHeader());
         // Text content is written as is, anything else as Base64
         if (contentType != null && contentType.startsWith("text/")) {
            jw.key("text").value(tx.getDecodedResponseBodyAsString());
         }
         else {
            try {
               jw.key("text").value(Base64.getEncoder().encodeToString(tx.getDecodedResponseBody()));
               jw.key("encoding").value("base64");
            }
            catch (IOException ignored) {
            }
         }
      }
      
      // Closes content. redirectURL, the sizes and comment that follow belong to the response
      // object itself.
      jw.endObject();
      
      // redirectURL
      if (tx.getResponseHeader() != null && tx.getResponseHeader().get("Location") != null)
         jw.key("redirectURL").value(tx.getResponseHeader().get("Location"));
      else
         jw.key("redirectURL").value((String) null);
      
      // headersSize
      jw.key("headersSize").value(tx.getResponseHeaderSize());
      
      // bodySize
      jw.key("bodySize").value(tx.getResponseSize());
      
      // comment is added only for a transaction that recorded an exception, using a human-readable
      // description of it.
      if (tx.getException() != null) {
         jw.key("comment").value(com.xk72.charles.lib.ErrorMessages.describe(tx.getException()));
      }
      
      // Closes the response object opened at 392.
      jw.endObject();
   }
   
   // Utility methods
   
   /**
    * Writes multipart nameValues.
    */
   private static void writeMultipartParams(final com.xk72.charles.lib.multipart.MultipartBody body, final JSONWriter jw) throws JSONException
   {
      // Each part becomes an object with name and value, plus contentType and fileName only when
      // the part has them. Every part value is cast to byte[], so a part holding any other type
      // fails here.
      jw.array();
      final int count = body.getPartCount();
      for (int i=0;i<count;i++) {
         jw.object();
         final com.xk72.charles.lib.multipart.MultipartNameValue part = body.get(i);
         jw.key("name").value(part.getName());
         if ( part.getContentType() != null) {
            jw.key("contentType").value(part.getContentType());
         }
         if (part.getFilename() != null) {
            jw.key("fileName").value(part.getFilename());
         }
         String value;
         // A part with no content type, or one starting with "text/plain", is decoded as text. The
         // charset comes from the part's type and defaults to UTF-8. For example, "text/plain;
         // charset=ISO-8859-1" decodes with ISO-8859-1, while "image/png" is Base64-encoded.
         if (part.getContentType() == null || part.getContentType().startsWith("text/plain")) {
            String charset = ContentTypeUtils.getCharset(part.getContentType());
            if (charset == null)
               charset = "UTF-8";
            value = ContentTypeUtils.decodeText(charset, (byte[]) part.getValue());
         }
         else {
            value = Base64.getEncoder().encodeToString((byte[]) part.getValue());
         }
         jw.key("value").value(value);
         jw.endObject();
      }
      jw.endArray();
   }
   
   /**
    * Writes form or query nameValues.
    */
   private static void writeNameValues(final com.xk72.charles.lib.FormParser parser, final JSONWriter jw) throws JSONException
   {
      // Parameters are written in the parser's index order. A null value is written as an empty
      // string, so every value is a string.
      jw.array();
      final int count = parser.getParameterCount();
      for (int i=0;i<count;i++) {
         jw.object();
         jw.key("name").value(parser.getParameter(i).getName());
         String value = parser.getParameter(i).getValue(); 
         jw.key("value").value(value != null ? value : "");
         jw.endObject();
      }
      jw.endArray();
   }
   
   /**
    * Writes header fields.
    */
   private static void writeFields(final Fields f, final JSONWriter jw) throws JSONException
   {
      // A null header set gives an empty array rather than no array, so headers is always present.
      jw.array();
      if (f != null) {
         final int count = f.getFieldCount();
         for (int i=0;i<count;i++) {
            jw.object();
            jw.key("name").value(f.getFieldName(i));
            jw.key("value").value(f.getFieldValue(i));
            jw.endObject();
         }
      }
      jw.endArray();
   }
   
   /**
    * Writes cookies.
    */
   private static void writeCookies(final Fields f, final JSONWriter jw) throws JSONException
   {
      // The same header set is scanned both for Cookie values and for Set-Cookie values, so one
      // method serves requests and responses. A null header set gives an empty array.
      jw.array();
      
      if(f != null) {
         // Write Cookie header values
         List<NameValue> requestCookies = CookieBase.parseCookies(f);
         for (final NameValue cookie : requestCookies) {
            jw.object();
            jw.key("name").value(cookie.getName());
            jw.key("value").value(cookie.getValue());
            jw.endObject();
         }
         
         // Write Set-Cookie header values
         List<Cookie> setCookies = Cookie.parseSetCookies(f);
         // Set-Cookie entries carry every attribute, including null ones. The underscore-prefixed
         // _maxAge holds a value outside the regular cookie keys.
         for (final Cookie cookie : setCookies) {
            jw.object();
            jw.key("name").value(cookie.getName());
            jw.key("value").value(cookie.getValue());
            jw.key("path").value(cookie.getPath());
            jw.key("domain").value(cookie.getDomain());
            jw.key("expires").value(cookie.getExpires());
            jw.key("httpOnly").value(cookie.isHttpOnly());
            jw.key("secure").value(cookie.isSecure());
            jw.key("comment").value(cookie.getComment());
            jw.key("_maxAge").value(cookie.getMaxAge());
            jw.endObject();
         }
      }

      jw.endArray();
   }

}
