package com.proxy.ssl;

/**
 * One row of the SslAlert table: the alert's code, its name as the TLS specification gives it, and a description.
 */
final class SslAlertInfo
{
   /**
    * One byte on the wire, held in Java's signed byte.
    */
   final byte code;
   final String name;
   final String description;

   SslAlertInfo(byte code, String name, String description)
   {
      this.code = code;
      this.name = name;
      this.description = description;
   }
}
