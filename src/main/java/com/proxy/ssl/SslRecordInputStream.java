/*
 * Sits between the caller and the raw input so that the SSLRecordParser receives the bytes in the
 * order they are consumed.
 */
package com.proxy.ssl;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Passes a copy of every byte read to an SSL record parser
 *
 */
public final class SslRecordInputStream extends FilterInputStream
{
   private final SSLRecordParser recordParser;
   
   public SslRecordInputStream(InputStream in, SSLRecordParser listener)
   {
      super(in);
      this.recordParser = listener;
   }

   @Override
   public final int read() throws IOException
   {
      int b = super.read();
      // -1 marks end of stream and is not fed to the parser.
      if (b >= 0) recordParser.feedByte(b);
      return b;
   }

   @Override
   public final int read(byte[] b) throws IOException
   {
      // Routed to the three-argument read so each byte reaches the parser exactly once.
      return read(b, 0, b.length);
   }

   @Override
   public final int read(byte[] b, int off, int len) throws IOException
   {
      int num = super.read(b, off, len);
      // Only the num bytes actually read are fed; a result of 0 or -1 feeds nothing.
      if (num > 0) recordParser.feed(b, off, num);
      return num;
   }
}
