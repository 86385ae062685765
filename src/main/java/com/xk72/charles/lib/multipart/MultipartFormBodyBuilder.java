/*
 * Builds a multipart/form-data request body from the name/value parts held in the inherited
 * `values` list, using the inherited `encoding` for headers and for string content. Parts come
 * either from an existing MultipartBody passed to the constructor or from createNameValue. One
 * boundary string is created lazily and then reused by both getContentType and getBytes, so the
 * header and the body delimiters match as long as setBoundary is not called between them.
 */
package com.xk72.charles.lib.multipart;

import com.xk72.charles.lib.AbstractFormBodyBuilder;
import com.xk72.charles.lib.ContentTypeUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.Charset;

public final class MultipartFormBodyBuilder extends AbstractFormBodyBuilder<MultipartNameValue> {

   private String boundary;

   public MultipartFormBodyBuilder() {
   }

   public MultipartFormBodyBuilder(MultipartBody object) {
      // The existing body's boundary is kept, so a rebuilt body keeps its original delimiter; if
      // it is null, one is generated on first use.
      boundary = object.getBoundary();
      for (MultipartNameValue value : object.getParts()) {
         add(value);
      }
   }

   private String generateBoundary() {
      if (boundary == null) {
         // Only runs while no boundary is set, so every later call returns the same value. The
         // result is the fixed prefix, the current millisecond time, a dash and a random whole
         // number from 0 to 1000000.
         boundary = "charles-multipart" + System.currentTimeMillis() + "-" + Math.round(Math.random() * 1e6);
      }
      return boundary;
   }

   public final void setBoundary(String boundary) {
      // Passing null makes the next getContentType or getBytes call generate a fresh boundary.
      this.boundary = boundary;
   }

   @Override
   public final String getContentType() {
      return "multipart/form-data; boundary=" + generateBoundary();
   }

   @Override
   public final MultipartNameValue createNameValue(String name, Object value) {
      if (value instanceof String) {
         // The string is encoded now with the builder's encoding, so getBytes writes it through
         // its byte[] branch; filename and content type stay null, so no filename or Content-Type
         // header is written for it.
         return new MultipartNameValue(name, ((String) value).getBytes(Charset.forName(encoding)), null, null);
      } else {
         throw new IllegalArgumentException("value must be String");
      }
   }

   @Override
   public final byte[] getBytes() throws IOException {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      try (PrintStream out = new PrintStream(baos, false, encoding)) {

         for (MultipartNameValue element : values) {
            // Parts whose value is null are left out entirely, with no delimiter or headers.
            if (element.getValue() != null) {
               out.print("--");
               out.print(generateBoundary());
               out.print("\r\n");

               out.print("Content-Disposition: form-data; name=\"");
               out.print(element.getName());

               if (element.getFilename() != null) {
                  out.print("\"; filename=\"");
                  out.print(element.getFilename());
               }

               out.print("\"\r\n");

               if (element.getContentType() != null) {
                  out.print("Content-Type: ");
                  out.print(element.getContentType());
                  out.print("\r\n");
               }

               // The empty line ends the part's headers; the content follows directly.
               out.print("\r\n");

               if (element.getValue() instanceof byte[]) {
                  out.write((byte[]) element.getValue());
               } else {
                  // Values other than byte[] are written through toString, encoded with the
                  // charset named in the part's own content type, or with the builder's encoding
                  // when none is given.
                  String charset = ContentTypeUtils.getCharset(element.getContentType());
                  if (charset == null || charset.isEmpty()) {
                     charset = encoding;
                  }
                  out.write(element.getValue().toString().getBytes(charset));
               }

               out.print("\r\n");
            }
         }

         // The closing delimiter is added only if at least one part was written, so a builder with
         // no non-null parts yields an empty array.
         if (baos.size() > 0) {
            out.print("--");
            out.print(generateBoundary());
            out.print("--\r\n");
         }
      }
      return baos.toByteArray();

   }

}
