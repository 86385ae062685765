package com.xk72.charles.export;

public final class TraceKeys 
{
   /** Generator key */
   private static final String generatorKey = "Generator";
   /** HTTP trace version */
   private static final String traceVersion = "1.0";
   /** HTTP trace version key */
   private static final String traceVersionKey = "HTTP-Trace-Version";
   /** Response body key */
   private static final String responseBodyKey = "Response-Body";
   /** Request body key */
   private static final String requestBodyKey = "Request-Body";
   /** Response header key */
   private static final String responseHeaderKey = "Response-Header";
   /** Request header key */
   private static final String requestHeaderKey = "Request-Header";
   /** Decoded response body key */
   private static final String decodedResponseBodyKey = "Response-Body-Decoded";
   /** Decoded request body key */
   private static final String decodedRequestBodyKey = "Request-Body-Decoded";
   /** Exception key */
   private static final String exceptionKey = "Exception";
   /** Response body size key */
   private static final String responseBodySizeKey = "Response-Body-Size";
   /** Request body size key */
   private static final String requestBodySizeKey = "Request-Body-Size";
   /** Response header size key */
   private static final String responseHeaderSizeKey = "Response-Header-Size";
   /** Request header size key */
   private static final String requestHeaderSizeKey = "Request-Header-Size";
   /** End time key */
   private static final String endTimeKey = "End-Time";
   /** DNS duration key */
   private static final String dnsDurationKey = "DNS-Duration";
   /** Connect duration key */
   private static final String connectDurationKey = "Connect-Duration";
   /** Request begin time key */
   private static final String requestBeginTimeKey = "Request-Begin-Time";
   /** Request time key */
   private static final String requestTimeKey = "Request-Time";
   /** Response time key */
   private static final String responseTimeKey = "Response-Time";
   /** Start time key */
   private static final String startTimeKey = "Start-Time";
   /** Client address key */
   private static final String clientAddressKey = "Client-Address";
   /** Remote address key */
   private static final String remoteAddressKey = "Remote-Address";
   /** Proxy request file key */
   private static final String fileKey = "File";
   /** Proxy request port key */
   private static final String portKey = "Port";
   /** Proxy request host key */
   private static final String hostKey = "Host";
   /** Proxy request protocol key */
   private static final String protocolKey = "Protocol";
   /** Proxy request protocol version key */
   private static final String protocolVersionKey = "Protocol-Version";
   /** Proxy request method key */
   private static final String methodKey = "Method";

}
