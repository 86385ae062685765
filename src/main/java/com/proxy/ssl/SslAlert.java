/*
 * Maps TLS alert codes to their names and readable descriptions, using a fixed table searched
 * linearly.
 */
package com.proxy.ssl;

public final class SslAlert
{
   /**
    * Entries are in ascending code order, and each code and each name appears once, so either
    * lookup finds at most one entry. Code 0 has an empty description. All codes fit in a signed
    * byte, which is the type the alert callbacks and ProxyEvent.setSslAlert use.
    */
   private static SslAlertInfo[] ALERTS = {
      new SslAlertInfo((byte)0, "close_notify", ""),
      new SslAlertInfo((byte)10, "unexpected_message", "An inappropriate message was received"),
      new SslAlertInfo((byte)20, "bad_record_mac", "A record was received with an incorrect MAC or the TLSCiphertext was padded incorrectly"),
      new SslAlertInfo((byte)21, "decryption_failed_RESERVED", "MUST NOT BE SENT BY COMPLIANT IMPLEMENTATIONS"),
      new SslAlertInfo((byte)22, "record_overflow", "A TLSCiphertext record exceeded the maximum allowed size"),
      new SslAlertInfo((byte)30, "decompression_failure", "The decompression function received improper input"),
      new SslAlertInfo((byte)40, "handshake_failure", "Unable to negotiate an acceptable set of security parameters, this probably means there are no cipher suites in common"),
      new SslAlertInfo((byte)41, "no_certificate_RESERVED", "MUST NOT BE SENT BY COMPLIANT IMPLEMENTATIONS"),
      new SslAlertInfo((byte)42, "bad_certificate", "The certificate was corrupt, had the wrong name, or was otherwise not acceptable"),
      new SslAlertInfo((byte)43, "unsupported_certificate", "The certificate was not of a supported type"),
      new SslAlertInfo((byte)44, "certificate_revoked", "The certificate has been revoked"),
      new SslAlertInfo((byte)45, "certificate_expired", "The certificate is not currently valid"),
      new SslAlertInfo((byte)46, "certificate_unknown", "An unknown issue occurred processing the certificate"),
      new SslAlertInfo((byte)47, "illegal_parameter", "A field in the handshake was outside of the valid range"),
      new SslAlertInfo((byte)48, "unknown_ca", "CA certificate could not be matched with a known, trusted CA"),
      new SslAlertInfo((byte)49, "access_denied", "When access control was applied the certificate was rejected"),
      new SslAlertInfo((byte)50, "decode_error", "A message could not be decoded because some field was out of range"),
      new SslAlertInfo((byte)51, "decrypt_error", "A handshake cryptographic operation failed"),
      new SslAlertInfo((byte)60, "export_restriction_RESERVED", "MUST NOT BE SENT BY COMPLIANT IMPLEMENTATIONS"),
      new SslAlertInfo((byte)70, "protocol_version", "The TLS protocol version proposed by the client is not supported by the server"),
      new SslAlertInfo((byte)71, "insufficient_security", "The server requires cipher suites more secure than those proposed by the client"),
      new SslAlertInfo((byte)80, "internal_error", "An internal error occurred while processing"),
      new SslAlertInfo((byte)90, "user_canceled", "The handshake was canceled for some reason unrelated to a protocol failure"),
      new SslAlertInfo((byte)100, "no_renegotiation", "Request for renegotiation rejected"),
      new SslAlertInfo((byte)110, "unsupported_extension", "The extended server hello contained an extension not supported by the client"),
   };
   
   /**
    * Matches names exactly, in the form they take after "Received fatal alert: " in handshake
    * exception messages. It returns null for an unknown name, and also for null, since
    * equals(null) is false. For example, "unknown_ca" returns the entry with code 48.
    */
   public static SslAlertInfo findByName(String name)
   {
      for (int i = 0; i < ALERTS.length; i++)
      {
         if (ALERTS[i].name.equals(name))
         {
            return ALERTS[i];
         }
      }

      return null;
   }

   /**
    * Returns the entry whose code equals the byte, or null when none matches; for example, 47
    * gives illegal_parameter and 1 gives null.
    */
   public static SslAlertInfo findByCode(byte code)
   {
      for (int i = 0; i < ALERTS.length; i++)
      {
         if (ALERTS[i].code == code)
         {
            return ALERTS[i];
         }
      }

      return null;
   }
}
