package com.proxy.ssl;

/**
 * A record listener that tells SSLSnooper.readRecords when it has seen all it wants, so no more is read.
 */
public interface StopCondition extends SslHandshakeListener
{
   /**
    * True once the listener needs no more records from the stream.
    */
   boolean isDone();
}
