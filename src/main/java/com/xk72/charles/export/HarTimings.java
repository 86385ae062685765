package com.xk72.charles.export;

import com.xk72.charles.model.Transaction;

import java.util.Date;

/**
 * Holds the HAR send, wait and receive durations in milliseconds, each possibly null, and rebuilds
 * a transaction's phase times from them.
 */
public class HarTimings
{
   private Long requestDuration;
   private Long waitDuration;
   private Long responseDuration;
   
   /**
    * Constructor
    */
   public HarTimings() {}

   /**
    * Constructor
    * @param requestDuration  milliseconds
    * @param waitDuration  milliseconds
    * @param responseDuration  milliseconds
    */
   public HarTimings(final Long requestDuration, final Long waitDuration, final Long responseDuration)
   {
      this.requestDuration = requestDuration;
      this.waitDuration = waitDuration;
      this.responseDuration = responseDuration;
   }
   
   /**
    * Adjusts the transaction times using the HAR timings.
    */
   public final void adjustTimes(final Transaction tx)
   {
      // The forward pass is anchored on the request begin time.
      if (requestDuration != null && tx.getRequestBeginTime() != null) {
         // Adjust request complete time based on HAR send timing (requestDuration)
         tx.setRequestCompleteTime(new Date(tx.getRequestBeginTime().getTime() + requestDuration));
      }
      // Uses the request complete time that may have just been set above, so these two steps must
      // run in this order.
      if (waitDuration != null && tx.getRequestCompleteTime() != null) {
         // Adjust response begin time based on HAR wait timing (waitDuration)
         tx.setResponseBeginTime(new Date(tx.getRequestCompleteTime().getTime() + waitDuration));
      }

      // The backward pass is anchored on the end time and overrides what the forward pass set. For
      // example, with end 1000, receive 200, wait 300 and send 50, response begin is 800, request
      // complete is 500 and request begin is 450.
      if (responseDuration != null && tx.getEndTime() != null) {
         // Adjust response begin time based on HAR receive timing (responseDuration)
         tx.setResponseBeginTime(new Date(tx.getEndTime().getTime() - responseDuration));
         if (waitDuration != null) {
            // Adjust request complete time based on HAR wait timing (waitDuration)
            tx.setRequestCompleteTime(new Date(tx.getResponseBeginTime().getTime() - waitDuration));
            // Adjust request begin time based on HAR send timing (requestDuration)
            if (requestDuration != null) {
               // Request begin is moved only when both wait and send are known.
               tx.setRequestBeginTime(new Date(tx.getRequestCompleteTime().getTime() - requestDuration));
            }
         }
      }
   }
   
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
