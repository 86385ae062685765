/*
 * Shared JSON detection and parsing for the JSON viewers. Content counts as JSON when its MIME
 * type is a JSON type. It also counts when the type is JavaScript, text/plain, text/html or
 * application/octet-stream, or an X-JSON header is present, and the body passes a sniff. Before
 * parsing, comments and a surrounding callback call are removed.
 */
package com.xk72.charles.gui.transaction.viewers.json;

import com.xk72.charles.gui.transaction.viewers.TransactionViewer;
import com.xk72.charles.gui.transaction.viewers.lib.AbstractViewer;
import com.xk72.charles.lib.ContentTypeUtils;
import com.xk72.charles.model.Transaction;
import com.xk72.proxy.Fields;
import com.xk72.util.RegexEscaper;

import java.util.regex.Matcher;

import org.json.JSONException;
import org.json.JSONTokener;

public abstract class JSONViewerSupport extends AbstractViewer {
   private static final int MAX_SNIFF_BYTES = 20480;

   @Override
   public final TransactionViewer.ViewerContentType getContentType() {
      return TransactionViewer.ViewerContentType.JSON;
   }

   private static String stripComments(String json) {
      json = RegexEscaper.compile("^//.*$", 8).matcher(json).replaceAll("");
      json = RegexEscaper.compile("/\\*.*?\\*/", 32).matcher(json).replaceAll("");
      return json;
   }

   /**
    * Unwraps a JSONP callback call, if present.
    */
   private static String stripCallback(String json) {
      // Matching runs on the comment-stripped text, but a non-match returns the input unchanged,
      // comments included. Example: "cb({\"a\":1});" yields "{\"a\":1}".
      Matcher m = RegexEscaper.compile("^\\s*[a-zA-Z0-9_\\.]+\\((.*)\\);?\\s*$", 32).matcher(stripComments(json));
      return m.matches() ? m.group(1) : json;
   }

   /**
    * Removes the opening of a JSONP callback call; used on truncated content.
    */
   private static String stripCallbackOpen(String json) {
      // No closing parenthesis is required here, so a prefix cut off mid-body still loses its
      // callback opening.
      Matcher m = RegexEscaper.compile("^\\s*[a-zA-Z0-9_\\.]+\\((.*)", 32).matcher(stripComments(json));
      return m.matches() ? m.group(1) : json;
   }

   protected static Object parseJson(String json) {
      return com.xk72.json.JSONUtils.parse(stripCallback(json));
   }

   public static boolean isJsonContent(String contentType, Fields headers, byte[] body) {
      if (contentType != null) {
         if (ContentTypeUtils.isJson(contentType)) {
            return true;
         }

         // Any other type is rejected unless an X-JSON header is present. A JSON type was already
         // accepted above.
         if (!ContentTypeUtils.isJavaScript(contentType) && !contentType.equals("text/plain") && !contentType.equals("text/html") && !contentType.equals("application/octet-stream") && (headers == null || headers.getField("X-JSON") == null)) {
            return false;
         }

         // A null body, or a null content type, gives false. hasFlags relies on this to test the
         // type alone first.
         if (body != null) {
            return looksLikeJson(headers, body);
         }
      }

      return false;
   }

   @Override
   public boolean hasFlags(Transaction transaction, int message) {
      String contentType = com.xk72.charles.gui.transaction.viewers.lib.ViewerUtils.getMimeType(transaction, message);
      Fields headers = com.xk72.charles.gui.transaction.viewers.lib.ViewerUtils.getHeaders(transaction, message);
      // The first call passes no body, so it succeeds only for a JSON MIME type. The body is
      // decoded only when that check fails.
      return isJsonContent(contentType, headers, (byte[])null) ? true : isJsonContent(contentType, headers, getDecodedBody(transaction, message));
   }

   private static boolean looksLikeJson(Fields headers, byte[] body) {
      try {
         // Only the first 20480 bytes are decoded for the quick check. nextClean skips leading
         // whitespace and returns the first character of the value.
         JSONTokener tok = new JSONTokener(stripCallbackOpen(com.xk72.charles.lib.ContentTypeUtils.decodeText(headers, body, 0, Math.min(body.length, 20480))));
         char c = tok.nextClean();
         if (c != '{' && c != '[') {
            return false;
         } else {
            // After the quick check passes, the whole body must parse. The result is discarded,
            // and a JSONException turns into false.
            parseJson(com.xk72.charles.lib.ContentTypeUtils.decodeBody(headers, body));
            return true;
         }
      } catch (JSONException e) {
         return false;
      }
   }
}
