package com.xk72.charles.lib.multipart;

import java.io.ByteArrayOutputStream;

public final class ExposedByteArrayOutputStream extends ByteArrayOutputStream {
   
   /**
    * Get the length of the buffer.
    * 
    * @return length of buffer.
    */
   public final int getCount() {
      return count;
   }
   
   /**
    * Set the length of the buffer.
    * 
    * @param count length of buffer.
    */
   public final void setCount(int count) {
      // No bounds check: a count above the buffer length makes later writes or toByteArray fail,
      // and a lower count drops the tail.
      this.count = count;
   }
   
   /**
    * Get a byte from the buffer.
    * 
    * @param i array index.
    * @return buffer byte.
    */
   public final byte byteAt(int i) {
      return buf[i];
   }
}
