package com.xk72.charles.lib.multipart;

import com.xk72.charles.lib.AbstractFormBodyBuilder;

/**
 * One part of a multipart/form-data body: its field name, its content, and the content type and
 * file name its headers give, which may be null.
 */
public class MultipartNameValue implements AbstractFormBodyBuilder.NameValue {

   private String name;
   /**
    * Holds a byte[] from parsing; setValue accepts any object, such as text.
    */
   private Object value;
   private String contentType;
   /**
    * contentType and filename stay null when the part's headers lack them.
    */
   private String filename;

   public MultipartNameValue(String name, byte[] value, String contentType, String filename) {
      this.name = name;
      // The array is stored, not copied.
      this.value = value;
      this.contentType = contentType;
      this.filename = filename;
   }

   @Override
   public String getName() {
      return name;
   }

   public void setName(String name) {
      this.name = name;
   }

   /**
    * The content as bytes, or as text that is encoded in the part's charset when the body is built.
    */
   @Override
   public Object getValue() {
      return value;
   }

   public void setValue(Object value) {
      this.value = value;
   }

   public String getContentType() {
      return contentType;
   }

   public void setContentType(String contentType) {
      this.contentType = contentType;
   }

   public String getFilename() {
      return filename;
   }

   public void setFilename(String filename) {
      this.filename = filename;
   }

   /**
    * The field name, which trees show for the part.
    */
   @Override
   public String toString() {
      // Null when the part's headers gave no name.
      return name;
   }
}
