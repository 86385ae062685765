package com.xk72.charles.lib.multipart;

import com.xk72.charles.lib.ContentTypeUtils;
import com.xk72.proxy.Fields;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The parts of a multipart body (RFC 7578, RFC 2046 section 5.1), read from the body and its
 * Content-Type, in order. Parts can be added, removed and moved, and MultipartFormBodyBuilder
 * encodes them again with the same boundary.
 */
public class MultipartBody {

   private final String boundary;
   private final List<MultipartNameValue> parts = new ArrayList<MultipartNameValue>();

   /**
    * @param contentType the whole Content-Type header value, which names the boundary
    * @throws IOException if reading fails, or the content type names no boundary, or the body has
    *                     no delimiter line
    */
   public MultipartBody(InputStream in, String contentType) throws IOException {
      // The boundary is checked before the body is read, so a bad Content-Type leaves the stream
      // unread.
      boundary = parseBoundary(contentType);
      if (boundary == null) {
         throw new IOException("No multipart boundary in Content-Type \"" + contentType + "\"");
      }
      byte[] body = in.readAllBytes();
      // ISO-8859-1 gives one byte per boundary character, so the pattern matches the raw body
      // bytes.
      byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);

      int start = findDelimiter(body, delimiter, 0);
      if (start < 0) {
         throw new IOException("Multipart body has no boundary \"" + boundary + "\"");
      }
      while (true) {
         int pos = start + delimiter.length;
         // "--" after the delimiter closes the body
         if (pos + 1 < body.length && body[pos] == '-' && body[pos + 1] == '-') {
            break;
         }
         // the rest of the delimiter line (transport padding) is skipped
         while (pos < body.length && body[pos] != '\n') {
            pos++;
         }
         // Steps past the '\n'. When the line had none, pos passes the end and parsing stops.
         pos++;
         if (pos >= body.length) {
            break;
         }
         int next = findDelimiter(body, delimiter, pos);
         // With no further delimiter, the last part runs to the end of the body.
         int end = next >= 0 ? next : body.length;
         // the CRLF before a delimiter belongs to the delimiter
         if (next >= 0) {
            // Both "\r\n" and a bare "\n" are dropped; end > pos keeps an empty part from ending
            // before it starts.
            if (end > pos && body[end - 1] == '\n') {
               end--;
            }
            if (end > pos && body[end - 1] == '\r') {
               end--;
            }
         }
         parts.add(parsePart(body, pos, end));
         if (next < 0) {
            break;
         }
         start = next;
      }
   }

   /**
    * The content is everything after the first empty line, up to end. Lines without ':' and other
    * headers are ignored. A part with no empty line has empty content.
    */
   private static MultipartNameValue parsePart(byte[] body, int start, int end) {
      String name = null;
      String filename = null;
      String contentType = null;

      int pos = start;
      while (pos < end) {
         int lineEnd = pos;
         while (lineEnd < end && body[lineEnd] != '\n') {
            lineEnd++;
         }
         int textEnd = lineEnd > pos && body[lineEnd - 1] == '\r' ? lineEnd - 1 : lineEnd;
         // Header lines decode as UTF-8, so field and file names sent in UTF-8 read correctly.
         String line = new String(body, pos, textEnd - pos, StandardCharsets.UTF_8);
         pos = Math.min(lineEnd + 1, end);
         if (line.isEmpty()) {
            break;
         }
         int colon = line.indexOf(':');
         if (colon < 0) {
            continue;
         }
         String header = line.substring(0, colon).trim();
         String value = line.substring(colon + 1).trim();
         if (header.equalsIgnoreCase("Content-Disposition")) {
            // Each Content-Disposition sets both fields, so a later one replaces the earlier and a
            // missing parameter becomes null.
            name = parameter(value, "name");
            filename = parameter(value, "filename");
         } else if (header.equalsIgnoreCase("Content-Type")) {
            contentType = value;
         }
      }
      byte[] value = new byte[end - pos];
      System.arraycopy(body, pos, value, 0, value.length);
      return new MultipartNameValue(name, value, contentType, filename);
   }

   /**
    * A parameter of a header value such as 'form-data; name="a"; filename="b.txt"', unquoted, or
    * null.
    */
   private static String parameter(String headerValue, String name) {
      // The search starts at the first ';', so the disposition type before it never matches a
      // name.
      int i = headerValue.indexOf(';');
      while (i >= 0 && i < headerValue.length()) {
         i++;
         while (i < headerValue.length() && headerValue.charAt(i) == ' ') {
            i++;
         }
         int eq = headerValue.indexOf('=', i);
         if (eq < 0) {
            return null;
         }
         String paramName = headerValue.substring(i, eq).trim();
         StringBuilder value = new StringBuilder();
         int j = eq + 1;
         if (j < headerValue.length() && headerValue.charAt(j) == '"') {
            j++;
            while (j < headerValue.length() && headerValue.charAt(j) != '"') {
               // A backslash escapes the next character: "a\"b" gives a"b.
               if (headerValue.charAt(j) == '\\' && j + 1 < headerValue.length()) {
                  j++;
               }
               value.append(headerValue.charAt(j));
               j++;
            }
            // Skips the closing quote; an unclosed quote takes the rest of the text.
            j++;
         } else {
            while (j < headerValue.length() && headerValue.charAt(j) != ';') {
               value.append(headerValue.charAt(j));
               j++;
            }
         }
         if (paramName.equalsIgnoreCase(name)) {
            return value.toString().trim();
         }
         i = headerValue.indexOf(';', j);
      }
      return null;
   }

   /**
    * The next delimiter that starts a line; "--boundary" elsewhere is part content.
    */
   private static int findDelimiter(byte[] body, byte[] delimiter, int from) {
      int i = indexOf(body, delimiter, from);
      // A match at index 0 starts the body and counts as a line start; -1 also ends the loop.
      while (i > 0 && body[i - 1] != '\n') {
         i = indexOf(body, delimiter, i + 1);
      }
      return i;
   }

   private static int indexOf(byte[] data, byte[] pattern, int from) {
      outer:
      for (int i = from; i <= data.length - pattern.length; i++) {
         for (int j = 0; j < pattern.length; j++) {
            if (data[i + j] != pattern[j]) {
               continue outer;
            }
         }
         return i;
      }
      return -1;
   }

   /**
    * The boundary parameter of a Content-Type value, unquoted, or null.
    */
   public static String parseBoundary(String contentType) {
      if (contentType == null) {
         return null;
      }
      String lower = contentType.toLowerCase(Locale.ROOT);
      int i = lower.indexOf("boundary=");
      // A match must start the string or follow ';' or a space, so a name like "xboundary=" is
      // passed over.
      while (i > 0 && lower.charAt(i - 1) != ';' && lower.charAt(i - 1) != ' ') {
         i = lower.indexOf("boundary=", i + 1);
      }
      if (i < 0) {
         return null;
      }
      // The value is cut from the original string, so the boundary keeps its case.
      String value = contentType.substring(i + "boundary=".length()).trim();
      if (value.startsWith("\"")) {
         int close = value.indexOf('"', 1);
         value = close > 0 ? value.substring(1, close) : value.substring(1);
      } else {
         int semi = value.indexOf(';');
         if (semi >= 0) {
            value = value.substring(0, semi).trim();
         }
      }
      return value.length() > 0 ? value : null;
   }

   public static boolean isMultipart(Fields headers) {
      String mimeType = ContentTypeUtils.getMimeType(headers);
      return mimeType != null && mimeType.startsWith("multipart/");
   }

   public String getBoundary() {
      return boundary;
   }

   public List<MultipartNameValue> getParts() {
      return parts;
   }

   public int getPartCount() {
      return parts.size();
   }

   public MultipartNameValue get(int index) {
      return parts.get(index);
   }

   /**
    * Appends a part and returns its index.
    */
   public int add(MultipartNameValue part) {
      parts.add(part);
      return parts.size() - 1;
   }

   /**
    * Returns the index the part had, or -1 if it was not a part.
    */
   public int remove(MultipartNameValue part) {
      // MultipartNameValue does not override equals, so this finds the same object; only its first
      // occurrence is removed.
      int index = parts.indexOf(part);
      if (index >= 0) {
         parts.remove(index);
      }
      return index;
   }

   /**
    * Swaps the part with the one before it and returns its new index; the first part stays.
    */
   public int moveUp(int index) {
      if (index <= 0) {
         return index;
      }
      // Removing first and then inserting at index - 1 swaps the two parts; an index past the end
      // throws.
      parts.add(index - 1, parts.remove(index));
      return index - 1;
   }

   /**
    * Swaps the part with the one after it and returns its new index; the last part stays.
    */
   public int moveDown(int index) {
      if (index >= parts.size() - 1) {
         return index;
      }
      parts.add(index + 1, parts.remove(index));
      return index + 1;
   }
}
