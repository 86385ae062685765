/*
 * Forwards writes to the wrapped stream and mirrors the same bytes into an SSLRecordParser.
 */
package com.proxy.ssl;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Passes a copy of every byte written to an SSL record parser
 *
 */
public final class SslRecordOutputStream extends FilterOutputStream
{

   private final SSLRecordParser recordParser;

   public SslRecordOutputStream(OutputStream out, SSLRecordParser listener)
   {
      super(out);
      this.recordParser = listener;
   }

   @Override
   public final void write(int b) throws IOException
   {
      // Written first, so the parser sees a byte only if the write did not throw.
      out.write(b);
      recordParser.feedByte(b);
   }

   @Override
   public final void write(byte[] b) throws IOException
   {
      // Routed to the three-argument write so the parser is fed once.
      write(b, 0, b.length);
   }

   @Override
   public final void write(byte[] b, int off, int len) throws IOException
   {
      // Calls out.write directly instead of FilterOutputStream's per-byte loop, which would go
      // through write(int) and feed each byte to the parser twice.
      out.write(b, off, len);
      recordParser.feed(b, off, len);
   }
}
