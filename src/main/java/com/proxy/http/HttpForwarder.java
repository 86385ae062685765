/*
 * Forwards one HTTP exchange from a client connection to a server connection and relays the
 * response back, reporting each stage to an EventSource recorder through the shared ProxyEvent.
 * sendRequest first runs exchangeRequestHeaders, which rewrites connection and proxy headers,
 * sends the request body (optionally buffered in the event) and reads the response header. It then
 * runs relayResponse, which decides persistence, framing, decoding and buffering while copying the
 * body to the client. When an upstream proxy answers 407, retryProxyAuthentication replays the
 * buffered request with Basic or NTLM credentials, draining intermediate responses through
 * relayResponse in retry mode. The event carries state between these steps: current response
 * header, buffered body and length, sizes and timestamps.
 */
package com.proxy.http;

import com.xk72.proxy.ClientSocketInfo;
import com.xk72.proxy.Fields;
import com.xk72.proxy.EventSource;
import com.xk72.proxy.ProxyEvent;
import com.xk72.proxy.ConfigurableProxy;
import com.xk72.proxy.ProxyException;
import com.xk72.proxy.ProxyHandler;
import com.xk72.proxy.ProxyServer;
import com.xk72.proxy.RemoteEndpointFilter;
import com.proxy.http2.Http2InputStream;
import com.proxy.http2.Http2StreamAdapter;
import com.proxy.http2.Http2OutputStream;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.logging.Level;
import java.util.logging.Logger;

import jcifs.util.Base64;
import lombok.SneakyThrows;

public final class HttpForwarder implements com.xk72.amf.AmfConstants {
   private static final Logger logger;
   private static int stateInitial;
   private static int stateChallenge;
   /**
    * Matches the size of the shared buffer allocated in the constructor and the read length used
    * by every body copy loop.
    */
   private static final int bufferSize = 28960;
   /**
    * 20971520 bytes is 20 MiB; the request and response paths compare against this same literal
    * and stream a body instead of buffering it once its declared length is larger.
    */
   private static final long maxBufferedBodySize = 20971520L;
   private final EventSource recorder;
   private final ProxyEvent event;
   private final com.xk72.proxy.io.HttpMessageParser clientConnection;
   private final com.xk72.proxy.io.ProxyOutputStream clientOutput;
   private final ProxyHandler serverConnection;
   /**
    * When set, the request is written for an upstream proxy: Proxy-Connection may be kept,
    * Proxy-Authorization is retained and a 407 from the proxy triggers retryProxyAuthentication.
    */
   private final boolean useProxyHeaders;
   /**
    * When set, client connection headers are left untouched and relayResponse skips content
    * decoding and authentication header rewriting.
    */
   private final boolean passThrough;
   /**
    * Reused by the request and response copy loops; readResponseHeader does not touch it, so the
    * background header read during 100-continue does not collide with the request body copy.
    */
   private final byte[] buffer;
   
   /**
    * Takes the client's parser and output stream from the socket info and delegates to the full
    * constructor.
    */
   public HttpForwarder(EventSource recorder, ProxyEvent event, ClientSocketInfo connection, ProxyHandler server, boolean useProxyHeaders, boolean passThrough) {
      this(recorder, event, connection.getReader(), connection.getWriter(), server, useProxyHeaders, passThrough);
   }
   
   public HttpForwarder(EventSource recorder, ProxyEvent event, com.xk72.proxy.io.HttpMessageParser client, com.xk72.proxy.io.ProxyOutputStream clientOutput, ProxyHandler server, boolean useProxyHeaders, boolean passThrough) {
      this.recorder = recorder;
      this.event = event;
      this.clientConnection = client;
      this.clientOutput = clientOutput;
      this.serverConnection = server;
      this.useProxyHeaders = useProxyHeaders;
      this.passThrough = passThrough;
      this.buffer = new byte[28960];
   }
   
   /**
    * Returns 2 when relayResponse reports the client connection must close, 1 when it can stay
    * open.
    */
   public final int sendRequest() throws IOException {
      HttpFields requestHeader = (HttpFields)this.event.getRequestHeader();
      HeaderParseResult headerParseResult = this.exchangeRequestHeaders(requestHeader);
      boolean forceClose = headerParseResult.usesProxyConnection();
      return this.relayResponse(requestHeader, headerParseResult.getHeaders(), headerParseResult.isKeepAlive(), forceClose, false) ? 2 : 1;
   }
   
   private int sendRequestStatus(HttpFields requestHeader) {
      HeaderParseResult headerParseResult = this.exchangeRequestHeaders(requestHeader);
      boolean forceClose = headerParseResult.usesProxyConnection();
      return this.relayResponse(requestHeader, headerParseResult.getHeaders(), headerParseResult.isKeepAlive(), forceClose, false) ? 2 : 1;
   }
   
   /**
    * Lombok's SneakyThrows lets the IOException and ProxyException thrown below escape without a
    * throws clause. Returns the final response header together with the two connection flags that
    * relayResponse needs.
    */
   @SneakyThrows
   public final HeaderParseResult exchangeRequestHeaders(HttpFields requestHeader) {
      boolean forceClose = false;
      boolean proxyConnectionHeader = false;
      boolean foundConnection = false;
      if (!this.passThrough) {
         if (requestHeader.getField("Proxy-Connection") != null) {
            if (requestHeader.getField("Proxy-Connection").equalsIgnoreCase("close")) {
               forceClose = true;
            }
            proxyConnectionHeader = true;
            requestHeader.removeField("Proxy-Connection");
         }
         
         if (requestHeader.getField("Connection") != null) {
            foundConnection = true;
            String field = requestHeader.getField("Connection");
            String[] fields = field.split(",");
            String[] tokens = fields;
            int tokenCount = fields.length;
            
            // Hop-by-hop headers named in Connection are dropped before forwarding
            for(int index = 0; index < tokenCount; ++index) {
               String name = tokens[index];
               String trimmed = name.trim();
               if (trimmed.equalsIgnoreCase("close")) {
                  forceClose = true;
               } else {
                  requestHeader.removeField(trimmed);
               }
            }
            
            requestHeader.removeField("Connection");
         }
         
         // Example: a request carrying "Proxy-Connection: close" sent with useProxyHeaders gets
         // "Proxy-Connection: close" back; without useProxyHeaders it gets "Connection: close"
         // instead.
         String connectionHeader = this.useProxyHeaders && proxyConnectionHeader ? "Proxy-Connection" : "Connection";
         if (forceClose) {
            requestHeader.addField(connectionHeader, "close");
         } else if (requestHeader.getHttpVersion() <= 1.0D || foundConnection || proxyConnectionHeader) {
            requestHeader.addField(connectionHeader, "keep-alive");
         }
      }
      
      // Copies the client's Proxy-Authorization value into Authorization; it is removed from the
      // request unless the request goes to an upstream proxy.
      boolean ntlmChallenge = NtlmProxyAuthenticator.hasAuthorizationHeader(requestHeader);
      if (ntlmChallenge && !this.passThrough) {
         requestHeader.addField("Authorization", requestHeader.getField("Proxy-Authorization"));
         if (!this.useProxyHeaders) {
            requestHeader.removeField("Proxy-Authorization");
         }
      }
      
      // With an upstream proxy the request line is rebuilt with the resolved remote IP address
      // when one is known, otherwise with the event's host name.
      if (this.useProxyHeaders) {
         String hostname = this.event.getHost();
         if (this.event.getRemoteAddress() != null) {
            hostname = this.event.getRemoteAddress().getHostAddress();
         }
         
         requestHeader.setRequestFields(this.event.getMethod(), this.event.getProtocol(), hostname, this.event.getPort(), this.event.getFile(), this.event.getProtocolVersion(), true);
         // Buffering the body keeps it in the event's receiving buffer, which sendReceivedBuffer
         // replays on each authentication retry.
         ProxyServer upstreamProxy = ((ConfigurableProxy)this.recorder).selectProxy(this.event.getProtocol());
         if (upstreamProxy != null && upstreamProxy.isRequiresAuthentication()) {
            this.event.setBufferRequestBody();
         }
      } else {
         requestHeader.setRequestFields(this.event.getMethod(), this.event.getProtocol(), this.event.getHost(), this.event.getPort(), this.event.getFile(), this.event.getProtocolVersion(), false);
      }
      
      if (logger.isLoggable(Level.FINE)) {
         logger.fine("Sending request " + requestHeader.getFirstLine() + " to " + this.serverConnection);
      }
      
      HttpFields responseHeader;
      if ("100-continue".equalsIgnoreCase(requestHeader.getField("Expect"))) {
         // The response header may arrive while the body is still being sent
         Future responseFuture = com.xk72.util.BackgroundExecutor.submit(() -> {
            return this.readResponseHeader(false);
         });
         // allowHijack is true here so the headers are flushed to the server before the body is
         // copied, letting the server reply while the background read waits.
         this.sendRequestBody(requestHeader, false, true);
         
         try {
            responseHeader = (HttpFields)responseFuture.get();
         } catch (ExecutionException e) {
            // An IOException raised inside readResponseHeader is rethrown as is; any other failure
            // or interruption is wrapped.
            if (e.getCause() instanceof IOException) {
               throw (IOException)e.getCause();
            }
            
            throw new IOException("Unexpected exception receiving response header", e);
         } catch (Exception e) {
            throw new IOException("Unexpected exception receiving response header", e);
         }
      } else {
         this.sendRequestBody(requestHeader, false, false);
         responseHeader = this.readResponseHeader(false);
      }
      
      if (logger.isLoggable(Level.FINE)) {
         logger.fine("Received response " + responseHeader.getFirstLine() + " for request " + requestHeader.getFirstLine());
      }
      
      // Only a 407 from the upstream proxy is retried, and not when the client is already running
      // its own NTLM exchange.
      if (this.useProxyHeaders && responseHeader.getResponseStatus() == 407 && !ntlmChallenge) {
         this.retryProxyAuthentication(requestHeader, forceClose, proxyConnectionHeader, responseHeader);
         // readResponseHeader stores each header it reads in the event, so this picks up the last
         // one read during the retry, or the original 407 if none was read.
         responseHeader = (HttpFields)this.event.getResponseHeader();
      }
      
      return new HeaderParseResult(responseHeader, forceClose, proxyConnectionHeader);
   }
   
   /**
    * Returns true once a retried request gets a non-407 response. Basic is tried first when
    * offered; if it is not offered or still fails, NTLM is tried against the latest 407. Each
    * intermediate response is drained with isRetry true, so nothing reaches the client.
    */
   @SneakyThrows
   protected final boolean retryProxyAuthentication(HttpFields requestHeader, boolean forceClose, boolean proxyConnectionHeader, HttpFields responseHeader) {
      if (!(this.recorder instanceof ConfigurableProxy)) {
         return false;
      } else {
         ProxyServer upstreamProxy = ((ConfigurableProxy)this.recorder).selectProxy(this.event.getProtocol());
         if (upstreamProxy != null && upstreamProxy.isRequiresAuthentication()) {
            boolean receivedHeaders;
            if (BasicAuthHelper.hasBasicChallenge(responseHeader)) {
               // Discard the challenge response, then resend with credentials
               receivedHeaders = this.relayResponse(requestHeader, responseHeader, forceClose, proxyConnectionHeader, true);
               // relayResponse returns whether the connection must close after the drained
               // response; in that case the request can only continue on a new connection from
               // reconnect.
               if (receivedHeaders && !this.reconnect()) {
                  throw new ProxyException("Cannot reconnect this stream to continue Basic negotiation");
               }
               
               // The clone keeps the credentials off the request header the caller and event still
               // hold.
               requestHeader = requestHeader.clone();
               BasicAuthHelper.addAuthorization((ConfigurableProxy)this.recorder, this.event.getProtocol(), requestHeader);
               this.sendReceivedBuffer(requestHeader, true);
               responseHeader = this.readResponseHeader(false);
               boolean authenticated = responseHeader.getResponseStatus() != 407;
               if (authenticated) {
                  return true;
               }
            }
            
            // A null result means the 407 offers nothing this authenticator can answer, so the
            // original 407 stands.
            NtlmMessageHolder ntlmChallenge = NtlmProxyAuthenticator.buildChallengeResponse(responseHeader, upstreamProxy);
            if (ntlmChallenge == null) {
               return false;
            } else {
               // If the Basic attempt failed, this drains the second 407 that attempt produced.
               receivedHeaders = this.relayResponse(requestHeader, responseHeader, forceClose, proxyConnectionHeader, true);
               if (receivedHeaders && !this.reconnect()) {
                  throw new ProxyException("Cannot reconnect this stream to continue NTLM negotiation");
               } else {
                  // The negotiation header replaces any existing Proxy-Authorization with the NTLM
                  // message, Base64-encoded after its scheme name.
                  HttpFields negotiation = requestHeader.clone();
                  negotiation.removeField("Proxy-Authorization");
                  negotiation.addField("Proxy-Authorization", ntlmChallenge.getName() + " " + Base64.encode(ntlmChallenge.getMessage().toByteArray()));
                  negotiation.removeField("Connection");
                  negotiation.removeField("Proxy-Connection");
                  // NTLM authenticates the connection rather than a single request, so the
                  // handshake is forced onto a kept-alive connection.
                  negotiation.addField(proxyConnectionHeader ? "Proxy-Connection" : "Connection", "keep-alive");
                  this.sendReceivedBuffer(negotiation, true);
                  // Reading with isRetry true stores this interim header in the event without
                  // overwriting the recorded header size and begin time.
                  responseHeader = this.readResponseHeader(true);
                  if (responseHeader.getResponseStatus() == 407) {
                     // A second 407 carrying the server's challenge gets the final NTLM message;
                     // relayResponse is called with forceClose false so the drained challenge does
                     // not force a close.
                     ntlmChallenge = NtlmProxyAuthenticator.buildChallengeResponse(responseHeader, upstreamProxy);
                     if (ntlmChallenge != null) {
                        this.relayResponse(negotiation, responseHeader, false, proxyConnectionHeader, true);
                        negotiation.removeField("Proxy-Authorization");
                        negotiation.addField("Proxy-Authorization", ntlmChallenge.getName() + " " + Base64.encode(ntlmChallenge.getMessage().toByteArray()));
                        this.sendReceivedBuffer(negotiation, true);
                        // This read uses isRetry false, so size and begin time of the response
                        // that will reach the client are recorded.
                        responseHeader = this.readResponseHeader(false);
                        boolean authenticated = responseHeader.getResponseStatus() != 407;
                        if (authenticated) {
                           return true;
                        }
                     }
                  }
                  
                  return false;
               }
            }
         } else {
            return false;
         }
      }
   }
   
   /**
    * isRetry suppresses every event and recorder update so a replay does not overwrite the first
    * attempt's figures; allowHijack flushes headers before the body for the 100-continue path.
    */
   public final void sendRequestBody(Fields requestHeader, boolean isRetry, boolean allowHijack) throws ProxyException, IOException {
      boolean isChunked = requestHeader.getField("Transfer-Encoding") != null && requestHeader.getField("Transfer-Encoding").equalsIgnoreCase("chunked");
      boolean bufferBody = this.event.isBufferRequestBody() && !isRetry;
      InputStream requestBodyInput = null;
      long contentLength;
      // Chunked bodies are read until the decoder reports end of stream, so the length is treated
      // as unbounded.
      if (isChunked) {
         requestBodyInput = new com.xk72.proxy.io.ChunkedInputStream(this.clientConnection);
         contentLength = Long.MAX_VALUE;
      } else {
         // A negative length means no Content-Length; unless the HTTP/2 case below applies,
         // requestBodyInput stays null and the request is sent with no body.
         contentLength = requestHeader.getLongField("Content-Length");
         // An HTTP/2 client stream that is still open may carry a body without Content-Length, so
         // it is read until it ends.
         if (contentLength < 0L && this.clientConnection instanceof Http2InputStream) {
            Http2InputStream http2Input = (Http2InputStream)this.clientConnection;
            if (!http2Input.isFinishedAndDrained()) {
               contentLength = Long.MAX_VALUE;
            }
         }
         
         // Only declared lengths reach this check; a chunked or open-ended HTTP/2 body is buffered
         // whatever its size.
         if (bufferBody && contentLength > 20971520L) {
            logger.warning("Requested to buffer request body but it is too large (" + contentLength + ") for " + this.event);
            bufferBody = false;
         }
         
         // A zero length still counts as a body, read through a zero-limit stream, so the recorder
         // gets its empty onRequestBody call.
         if (contentLength == 0L) {
            requestBodyInput = new com.xk72.proxy.io.LimitedInputStream(this.clientConnection, 0L);
         } else if (contentLength >= 0L) {
            requestBodyInput = this.clientConnection;
         }
      }
      
      boolean hasBody = requestBodyInput != null;
      // The client's HTTP/2 stream is half-closed on its local side unless an unbuffered,
      // non-chunked body of positive length is relayed to an HTTP/2 server stream.
      if ((bufferBody || isChunked || contentLength <= 0L || !(this.serverConnection instanceof Http2StreamAdapter)) && this.clientConnection instanceof Http2InputStream) {
         Http2InputStream http2Input = (Http2InputStream)this.clientConnection;
         http2Input.halfCloseLocal();
      }
      
      OutputStream requestBodyOutput = null;
      if (!isRetry) {
         this.event.setRequestBeginTime(new Date());
      }
      
      // When buffering, headers are written later by sendReceivedBuffer with a corrected
      // Content-Length.
      if (!bufferBody) {
         this.writeRequestHeaders(requestHeader, isRetry, hasBody);
         if (allowHijack) {
            this.serverConnection.getOutput().flush();
         }
      }
      
      long bytesWritten = 0L;
      int bytesRead;
      if (hasBody) {
         OutputStream bufferOutput = null;
         if (bufferBody) {
            // For a chunked or open-ended body contentLength is Long.MAX_VALUE, so the initial
            // capacity is 20971520 bytes.
            bufferOutput = new ByteArrayOutputStream((int)Math.min(contentLength, 20971520L));
         } else if (isChunked) {
            requestBodyOutput = new com.xk72.proxy.io.ChunkedOutputStream(new com.xk72.proxy.io.FlushOnCloseOutputStream(this.serverConnection.getOutput()));
         } else {
            requestBodyOutput = new com.xk72.proxy.io.FlushOnCloseOutputStream(this.serverConnection.getOutput());
         }
         
         if (contentLength > 0L) {
            // Each read asks for at most the remaining length or 28960 bytes. Example: with 30000
            // declared, reads request 28960 then 1040; with Long.MAX_VALUE the loop ends only at
            // end of stream.
            while(bytesWritten < contentLength && (bytesRead = requestBodyInput.read(this.buffer, 0, (int)Math.min(contentLength - bytesWritten, 28960L))) != -1) {
               bytesWritten += (long)bytesRead;
               if (!isRetry) {
                  this.event.setRequestSize(bytesWritten);
                  this.recorder.onRequestBody(this.event, this.buffer, bytesRead);
               }
               
               if (bufferBody) {
                  ((OutputStream)bufferOutput).write(this.buffer, 0, bytesRead);
               } else {
                  requestBodyOutput.write(this.buffer, 0, bytesRead);
               }
            }
         } else if (!isRetry) {
            this.event.setRequestSize(0L);
            this.recorder.onRequestBody(this.event, this.buffer, 0);
         }
         
         // The buffered bytes and their length go into the event, where sendReceivedBuffer and any
         // authentication retry read them back.
         if (bufferBody) {
            ((OutputStream)bufferOutput).close();
            byte[] bufferBytes = ((ByteArrayOutputStream)bufferOutput).toByteArray();
            this.event.setReceivingBuffer(bufferBytes);
            this.event.setReceivingBufferLength(bufferBytes.length);
         } else if (!isRetry) {
            this.event.setReceivingBuffer(null);
            this.event.setReceivingBufferLength(0);
         }
         
         if (!isRetry) {
            this.event.setRequestSize(bytesWritten);
            this.recorder.afterResponse(this.event);
         }
      } else if (!isRetry) {
         this.event.setRequestSize(0L);
         this.event.setReceivingBuffer((byte[])null);
         this.event.setReceivingBufferLength(0);
         this.recorder.afterResponse(this.event);
      }
      
      // The event's request header is the one exchangeRequestHeaders rewrote, so the buffered copy
      // goes out with the same headers.
      if (bufferBody) {
         this.sendReceivedBuffer(this.event.getRequestHeader(), isRetry);
      } else {
         // endBody is signalled before the body stream is closed; with no body stream the server
         // output is flushed directly.
         this.serverConnection.getOutput().endBody();
         if (requestBodyOutput != null) {
            requestBodyOutput.close();
         } else {
            this.serverConnection.getOutput().flush();
         }
         
         if (!isRetry) {
            this.event.setRequestCompleteTime(new Date(System.currentTimeMillis()));
         }
      }
      
   }
   
   private void ensureServerConnected() throws IOException {
      if (!this.serverConnection.isReadable() && !this.canReconnect()) {
         throw new RemoteServerClosedConnectionException("Remote server closed the connection before receiving request header");
      }
   }
   
   /**
    * Writes headers and the buffered body from the event to the server; it serves both the
    * deferred send after buffering and every authentication replay.
    */
   private void sendReceivedBuffer(Fields requestHeader, boolean isRetry) throws IOException {
      boolean isChunked = requestHeader.getField("Transfer-Encoding") != null && requestHeader.getField("Transfer-Encoding").equalsIgnoreCase("chunked");
      byte[] byteBuffer = this.event.getReceivingBuffer();
      // Example: a 100-byte array with a recorded length of 60 is copied into a 60-byte array
      // before sending.
      if (byteBuffer != null && byteBuffer.length != this.event.getReceivingBufferLength()) {
         byte[] trimmed = new byte[this.event.getReceivingBufferLength()];
         System.arraycopy(byteBuffer, 0, trimmed, 0, this.event.getReceivingBufferLength());
         byteBuffer = trimmed;
      }
      
      // Content-Length is replaced with the real buffer size so a header edited or buffered body
      // stays consistent; a chunked request keeps its Transfer-Encoding instead.
      if (!isChunked && byteBuffer != null) {
         int bufferSize = byteBuffer.length;
         requestHeader.removeField("Content-Length");
         requestHeader.addField("Content-Length", "" + bufferSize);
      }
      
      if (!isRetry) {
         this.event.setRequestBeginTime(new Date());
      }
      
      // A null buffer means no body was captured, so headers are written as bodiless.
      boolean hasBody = byteBuffer != null;
      this.writeRequestHeaders(requestHeader, isRetry, hasBody);
      OutputStream body = null;
      if (hasBody) {
         // The counter sits beneath any chunked layer, so the recorded request size counts bytes
         // as they reach the server output.
         com.xk72.proxy.io.CountingOutputStream requestBodyCountingOutput = new com.xk72.proxy.io.CountingOutputStream(this.serverConnection.getOutput());
         if (isChunked) {
            body = new com.xk72.proxy.io.ChunkedOutputStream(new com.xk72.proxy.io.FlushOnCloseOutputStream(requestBodyCountingOutput));
         } else {
            body = new com.xk72.proxy.io.FlushOnCloseOutputStream(requestBodyCountingOutput);
         }
         
         body.write(byteBuffer, 0, byteBuffer.length);
         if (!isRetry) {
            this.event.setRequestSize((int)requestBodyCountingOutput.getBytesWritten());
         }
      } else if (!isRetry) {
         this.event.setRequestSize(0L);
      }
      
      this.serverConnection.getOutput().endBody();
      if (body != null) {
         body.close();
      }
      
      this.serverConnection.getOutput().flush();
      if (!isRetry) {
         this.event.setRequestCompleteTime(new Date(System.currentTimeMillis()));
      }
      
   }
   
   /**
    * When the server side is not readable, canReconnect opens a new connection; if that is
    * impossible the request fails before any byte is written.
    */
   private void writeRequestHeaders(Fields header, boolean isRetry, boolean hasBody) throws IOException {
      if (!this.serverConnection.isReadable() && !this.canReconnect()) {
         throw new RemoteServerClosedConnectionException("Remote server closed the connection before receiving request header");
      }
      
      // reconnect clears the event's kept-alive flag, so a second write failure is rethrown rather
      // than retried again.
      while(true) {
         com.xk72.proxy.io.WriteResult headerResult;
         try {
            headerResult = this.serverConnection.getOutput().writeHeaders(header, hasBody);
         } catch (IOException e) {
            // A kept-alive connection may have gone stale; retry once on a fresh one
            if (this.event.isKeptAlive() && this.canReconnect()) {
               continue;
            }
            
            throw e;
         }
         
         if (!isRetry) {
            this.event.setRequestHeaderSize(headerResult.getSize());
         }
         return;
      }
   }
   
   /**
    * A true result means reconnect has already run, not merely that it could.
    */
   private boolean canReconnect() {
      return this.serverConnection instanceof RemoteEndpointFilter ? this.reconnect() : false;
   }
   
   /**
    * Reprocesses the event through the endpoint filter to obtain a fresh server connection and
    * marks the event as not kept alive.
    */
   private boolean reconnect() {
      if (this.serverConnection instanceof RemoteEndpointFilter) {
         RemoteEndpointFilter rc = (RemoteEndpointFilter)this.serverConnection;
         rc.process(this.event);
         this.event.setKeptAlive(false);
         return true;
      } else {
         return false;
      }
   }
   
   /**
    * Returns the first non-100 response header and stores it in the event; isRetry true skips
    * recording its size and begin time.
    */
   public final HttpFields readResponseHeader(boolean isRetry) throws IOException {
      this.serverConnection.getInput().setHeadersPending();
      HttpFields responseHeader;
      try {
         responseHeader = this.serverConnection.getInput().readHeaders(false);
      } catch (EOFException e) {
         throw new RemoteServerClosedConnectionException("Remote server closed the connection before sending response header");
      }
      
      // Pass interim 100 Continue responses to the client and wait for the final one
      while(responseHeader.getResponseStatus() == 100) {
         this.clientOutput.writeHeaders((Fields)responseHeader, true);
         this.clientOutput.flush();
         String code = responseHeader.getFirstLine();
         // Example: a 25-byte 100 response followed by a 200-byte final header gives a recorded
         // raw size of 225, and the final header gains a field holding the interim status line.
         long originalRawSize = responseHeader.getRawSize();
         responseHeader = this.serverConnection.getInput().readHeaders(false);
         responseHeader.setRawSize(responseHeader.getRawSize() + originalRawSize);
         responseHeader.addField("X-Charles-Received-Continue", "" + code);
      }
      
      this.event.setResponseHeader((Fields)responseHeader);
      if (!isRetry) {
         this.event.setResponseHeaderSize((int)responseHeader.getRawSize());
         this.event.setResponseBeginTime(new Date(responseHeader.getReceiveTime()));
      }
      
      return responseHeader;
   }
   
   /**
    * Compares the whole field value case-insensitively, so "keep-alive, Upgrade" does not match
    * the token keep-alive. Proxy-Connection takes precedence when useProxyHeaders is set and it is
    * present.
    */
   private boolean hasConnectionToken(HttpFields headers, String token) {
      if (this.useProxyHeaders && headers.getField("Proxy-Connection") != null) {
         return headers.getField("Proxy-Connection").equalsIgnoreCase(token);
      } else {
         return headers.getField("Connection") != null && headers.getField("Connection").equalsIgnoreCase(token);
      }
   }
   
   /**
    * Returns true when the client connection must close after this response. With isRetry true the
    * response is read and discarded to a null output, and recorder notifications are skipped.
    */
   @SneakyThrows
   public final boolean relayResponse(HttpFields requestHeader, HttpFields responseHeader, boolean forceClose, boolean proxyConnectionHeader, boolean isRetry) {
      if (!isRetry) {
         this.recorder.onComplete(this.event);
      }
      
      long contentLength = responseHeader.getLongField("Content-Length");
      // The wrapper's getBytesTransferred supplies the raw response size, counted before chunk
      // decoding or content decoding.
      com.xk72.proxy.io.ReadTimestamp rawResponseInput = new com.xk72.proxy.io.ReadTimestamp(this.serverConnection.getInput());
      InputStream responseInput = rawResponseInput;
      // A server asking to close forces a close. Otherwise a non-pass-through HTTP/1.0 request
      // always closes, and if either side is below HTTP/1.1 the connection persists only with an
      // explicit keep-alive from the server.
      boolean forceCloseResponse = this.hasConnectionToken(responseHeader, "close");
      if (!forceCloseResponse) {
         if (this.passThrough || requestHeader.getHttpVersion() >= 1.1D) {
            if (!(requestHeader.getHttpVersion() >= 1.1D && responseHeader.getHttpVersion() >= 1.1D)) {
               if (!this.hasConnectionToken(responseHeader, "keep-alive")) {
                  forceCloseResponse = true;
               }
            }
         } else {
            forceCloseResponse = true;
         }
      }
      
      boolean isChunked = false;
      String xferEncoding = responseHeader.getField("Transfer-Encoding");
      if (xferEncoding != null && xferEncoding.equalsIgnoreCase("chunked")) {
         isChunked = true;
         responseInput = new com.xk72.proxy.io.ChunkedInputStream((InputStream)responseInput);
      }
      
      if (!responseHeader.isEmpty()) {
         // A HEAD response never has a body, even with a Content-Length.
         if ("HEAD".equalsIgnoreCase(this.event.getMethod())) {
            responseInput = null;
         } else {
            int responseStatus = responseHeader.getResponseStatus();
            String method = this.event.getMethod();
            // A 304 response has no body; one to HEAD, or with status 204, 205 or 1xx, has none
            // unless Content-Length is positive. An empty header always keeps the input.
            responseInput = responseStatus != 304 && responseStatus != 204 && responseStatus != 205 && responseStatus / 100 != 1 && !"HEAD".equalsIgnoreCase(method) || contentLength > 0L && responseStatus != 304 ? responseInput : null;
         }
      }
      
      // A chunked body is delimited by its chunks, so any Content-Length is ignored.
      if (isChunked) {
         contentLength = -1L;
      }
      
      // A body with neither length nor chunking ends only when the server closes, so the
      // connection cannot be reused.
      if (!forceCloseResponse && contentLength == -1L && !isChunked && responseInput != null) {
         forceCloseResponse = true;
      }
      
      // Limiting the stream to Content-Length stops reads at the body's end so the next response
      // on the same connection is left unread.
      if (contentLength != -1L && responseInput != null) {
         responseInput = new com.xk72.proxy.io.LimitedInputStream((InputStream)responseInput, contentLength);
      }
      
      String contentEncoding = responseHeader.getField("Content-Encoding");
      // Decoding is requested only for HTTP/1.0 clients on the first attempt, outside pass-through
      // mode, and when a body exists.
      if (contentEncoding != null && !this.passThrough && requestHeader.getHttpVersion() <= 1.0D && !isRetry && responseInput != null) {
         this.event.setWantResponseBodyDecoded();
      }
      
      boolean bufferResponse = this.event.isBufferResponseBody() && !isRetry;
      boolean bufferDecisionMade = false;
      if (bufferResponse) {
         // A body of unknown length (-1), including chunked ones, passes this check and is
         // buffered whatever its size.
         if (responseInput != null && contentLength > 20971520L) {
            logger.warning("Requested to buffer response body but it is too large (" + contentLength + ") for " + this.event);
            bufferResponse = false;
         } else {
            bufferDecisionMade = true;
         }
      }
      
      // The undecoded stream is kept so whatever the decoder leaves unread can be drained, leaving
      // the server connection positioned at the next response.
      InputStream originalInput = responseInput;
      // bufferDecisionMade is set only when decodeStream returns a new stream, because the body's
      // length then no longer matches Content-Length.
      if (contentEncoding != null && this.event.isWantResponseBodyDecoded() && responseInput != null) {
         InputStream decodedInput = com.xk72.charles.gui.transaction.chart.ContentEncodings.decodeStream((InputStream)responseInput, com.xk72.charles.gui.transaction.chart.ContentEncodings.normalizeEncoding(contentEncoding));
         if (decodedInput != responseInput) {
            responseInput = decodedInput;
            bufferDecisionMade = true;
            this.event.setResponseBodyDecoded(true);
         }
      }
      
      if (bufferResponse) {
         if (responseInput != null) {
            // The initial capacity is the declared length when positive, otherwise 1024 bytes.
            ByteArrayOutputStream bufferOutput = new ByteArrayOutputStream(contentLength > 0L ? (int)contentLength : 1024);
            int rc = responseInput.read(this.buffer, 0, 28960);
            
            while(rc != -1) {
               this.event.setResponseSize(rawResponseInput.getBytesTransferred());
               this.recorder.onResponseBody(this.event, this.buffer, rc);
               bufferOutput.write(this.buffer, 0, rc);
               rc = responseInput.read(this.buffer, 0, 28960);
            }
            
            // Drain whatever is left of the undecoded body
            for(rc = originalInput.read(this.buffer, 0, 28960); rc != -1; rc = originalInput.read(this.buffer, 0, 28960)) {
            }
            
            // The captured, possibly decoded, bytes replace the receiving buffer that the request
            // path had stored in the event.
            byte[] bufferBytes = bufferOutput.toByteArray();
            this.event.setReceivingBuffer(bufferBytes);
            this.event.setReceivingBufferLength(bufferOutput.size());
         } else {
            this.event.setReceivingBuffer((byte[])null);
            this.event.setReceivingBufferLength(0);
         }
         
         // In the buffered path the recorder sees the finished body before anything is sent to the
         // client.
         this.event.setResponseSize(rawResponseInput.getBytesTransferred());
         this.event.setEndTime(new Date());
         this.recorder.onRedirect(this.event);
      }
      
      // The header copy sent to the client comes from the event, which readResponseHeader last
      // updated, so the event's stored header stays unmodified until the written one replaces it.
      HttpFields responseHeaderCopy = (HttpFields)this.event.getResponseHeader().clone();
      if (this.event.isResponseBodyDecoded()) {
         responseHeaderCopy.removeField("Content-Encoding");
      }
      
      // A server's NTLM challenge is turned into a proxy challenge: each WWW-Authenticate value
      // becomes Proxy-Authenticate and the status becomes 407.
      if (!this.passThrough && !responseHeaderCopy.isEmpty()) {
         if (responseHeaderCopy.getField("WWW-Authenticate") != null) {
            String[] auths = responseHeaderCopy.getFieldValues("WWW-Authenticate");
            if (auths != null && NtlmProxyAuthenticator.containsNtlmToken(auths)) {
               String[] authValues = auths;
               int authCount = auths.length;
               
               // Present the server's challenge to the client as a proxy challenge
               for(int index = 0; index < authCount; ++index) {
                  String auth = authValues[index];
                  responseHeaderCopy.addField("Proxy-Authenticate", auth);
               }
               
               responseHeaderCopy.removeField("WWW-Authenticate");
               // The status line reuses the event's protocol version and falls back to HTTP/1.0
               // when it has none.
               if (this.event.getProtocolVersion() != null) {
                  responseHeaderCopy.setResponseStatus(this.event.getProtocolVersion(), 407, "Proxy Authentication Required");
               } else {
                  responseHeaderCopy.setResponseStatus("HTTP/1.0", 407, "Proxy Authentication Required");
               }
               
               // Keeping the connection open here lets the client continue the NTLM handshake on
               // the same connection.
               if (NtlmProxyAuthenticator.containsNtlmHeader(auths)) {
                  forceCloseResponse = false;
               }
            }
         }
         
         if (this.useProxyHeaders && responseHeaderCopy.getField("Proxy-Authenticate") != null) {
            String[] proxyAuths = responseHeaderCopy.getFieldValues("Proxy-Authenticate");
            if (proxyAuths != null && NtlmProxyAuthenticator.containsNtlmHeader(proxyAuths)) {
               forceCloseResponse = false;
            }
         }
      }
      
      // HTTP/2 clients and empty response headers are excluded from connection persistence
      // handling.
      boolean willPersistConnection = requestHeader.getHttpVersion() >= 1.1D && !(this.clientOutput instanceof Http2OutputStream) && !responseHeaderCopy.isEmpty();
      if (!willPersistConnection) {
         // Without persistence a chunked body is sent unchunked and delimited by closing the
         // connection.
         if (isChunked) {
            responseHeaderCopy.removeField("Transfer-Encoding");
            forceCloseResponse = true;
         } else if (bufferDecisionMade && !bufferResponse) {
            forceCloseResponse = true;
         }
      }
      
      // The caller's forceClose overrides every persistence decision above.
      if (forceClose) {
         forceCloseResponse = true;
      }
      
      // Any Connection or Proxy-Connection from the server is replaced with one value reflecting
      // this method's decision.
      if (!responseHeaderCopy.isEmpty()) {
         responseHeaderCopy.removeField("Connection");
         responseHeaderCopy.removeField("Proxy-Connection");
         String connectionHeaderName = !this.passThrough && proxyConnectionHeader ? "Proxy-Connection" : "Connection";
         if (forceCloseResponse) {
            responseHeaderCopy.addField(connectionHeaderName, "close");
         } else {
            responseHeaderCopy.addField(connectionHeaderName, "keep-alive");
         }
      }
      
      com.xk72.proxy.io.ProxyOutputStream targetOutput = this.clientOutput;
      if (isRetry) {
         // Responses consumed during authentication retries are not sent to the client
         targetOutput = new com.xk72.proxy.io.ProxyOutputStream(OutputStream.nullOutputStream());
      }
      
      OutputStream responseOutputStream = new com.xk72.proxy.io.FlushOnCloseOutputStream(targetOutput);
      boolean clientClosedEarly = false;
      // The server connection is reset in every case except a plain, unbuffered, undecoded first
      // attempt to an HTTP/2 client.
      if (bufferResponse || bufferDecisionMade || isRetry || !(this.clientOutput instanceof Http2OutputStream)) {
         this.serverConnection.reset();
      }
      
      if (!bufferResponse) {
         // Example: a gzip body decoded for an HTTP/1.1 client on a persistent connection is
         // re-chunked and loses Content-Length; on a non-persistent one it only loses
         // Content-Length and ends at close.
         boolean isRechunked = (bufferDecisionMade || isChunked) && willPersistConnection && responseInput != null;
         if (isRechunked) {
            responseHeaderCopy.setField("Transfer-Encoding", "chunked");
            if (!isChunked) {
               responseHeaderCopy.removeField("Content-Length");
            }
         } else if (bufferDecisionMade) {
            responseHeaderCopy.removeField("Content-Length");
         }
         
         com.xk72.proxy.io.WriteResult headerResult = targetOutput.writeHeaders((Fields)responseHeaderCopy, responseInput != null);
         // The event keeps the header exactly as written to the client.
         this.event.setResponseHeader(headerResult.getHeader());
         targetOutput.flush();
         if (responseInput != null) {
            if (isRechunked) {
               responseOutputStream = new com.xk72.proxy.io.ChunkedOutputStream((OutputStream)responseOutputStream);
            }
            
            if (!isRetry) {
               // A zero-length notification is sent before the first real chunk.
               this.recorder.onResponseBody(this.event, this.buffer, 0);
            }
            
            int rc = responseInput.read(this.buffer, 0, 28960);
            
            while(rc != -1) {
               if (!isRetry) {
                  this.event.setResponseSize(rawResponseInput.getBytesTransferred());
                  this.recorder.onResponseBody(this.event, this.buffer, rc);
               }
               
               try {
                  ((OutputStream)responseOutputStream).write(this.buffer, 0, rc);
                  // Full 28960-byte reads are not flushed while more input is available, batching
                  // large bodies; a short read or an empty pipe flushes immediately.
                  if (rc != 28960 || responseInput.available() == 0) {
                     ((OutputStream)responseOutputStream).flush();
                  }
               } catch (IOException e) {
                  // A write failure after response bytes have been read from the server is taken
                  // as the client leaving; the copy stops and the server side is not drained.
                  if (rawResponseInput.getBytesTransferred() != 0L) {
                     clientClosedEarly = true;
                     break;
                  }
                  
                  throw e;
               }
               
               rc = responseInput.read(this.buffer, 0, 28960);
            }
            
            // Draining is skipped when the client left early, since the connection is then closed
            // anyway.
            if (!clientClosedEarly) {
               for(rc = originalInput.read(this.buffer, 0, 28960); rc != -1; rc = originalInput.read(this.buffer, 0, 28960)) {
               }
            }
            
            if (!isRetry) {
               this.event.setReceivingBuffer((byte[])null);
               this.event.setReceivingBufferLength(0);
               this.event.setResponseSize(rawResponseInput.getBytesTransferred());
            }
         } else if (!isRetry) {
            this.event.setReceivingBuffer((byte[])null);
            this.event.setReceivingBufferLength(0);
            this.event.setResponseSize(0L);
         }
         
         if (!isRetry) {
            this.event.setEndTime(new Date());
            this.recorder.onRedirect(this.event);
         }
      } else {
         // Example: a 1000-byte gzip body decoded into 4000 buffered bytes is sent with
         // Content-Length 4000, as the field is rewritten below when present.
         boolean hasBufferedBody = this.event.getReceivingBufferLength() > 0 && responseInput != null;
         // Re-chunking applies only when the server's body was chunked and the client connection
         // persists; otherwise a chunked body lost Transfer-Encoding above and ends at close.
         boolean rechunk = isChunked && willPersistConnection && hasBufferedBody;
         if (rechunk) {
            responseHeaderCopy.setField("Transfer-Encoding", "chunked");
         } else if ((responseInput != null || this.event.getReceivingBufferLength() > 0) && responseHeaderCopy.getField("Content-Length") != null) {
            responseHeaderCopy.setField("Content-Length", String.valueOf(this.event.getReceivingBufferLength()));
         }
         
         com.xk72.proxy.io.WriteResult headerResult = targetOutput.writeHeaders((Fields)responseHeaderCopy, hasBufferedBody);
         this.event.setResponseHeader(headerResult.getHeader());
         targetOutput.flush();
         if (hasBufferedBody) {
            if (rechunk) {
               responseOutputStream = new com.xk72.proxy.io.ChunkedOutputStream((OutputStream)responseOutputStream);
            }
            
            try {
               ((OutputStream)responseOutputStream).write(this.event.getReceivingBuffer(), 0, this.event.getReceivingBufferLength());
            } catch (IOException e) {
               // As in the streaming path, a failure before any server byte was read is rethrown.
               if (rawResponseInput.getBytesTransferred() == 0L) {
                  throw e;
               }
               
               clientClosedEarly = true;
            }
         }
      }
      
      // endBody precedes closing the body stream, matching the order used on the request side.
      targetOutput.endBody();
      
      try {
         ((OutputStream)responseOutputStream).close();
      } catch (IOException e) {
         // A failure while finishing the body leaves the client stream in an unknown state, so the
         // connection is closed.
         forceCloseResponse = true;
      }
      
      // An early client close is recorded on the event as an exception and reported to the
      // recorder as a cancel.
      if (clientClosedEarly) {
         forceCloseResponse = true;
         this.event.setException(new ProxyException("Client closed connection before receiving entire response"));
         this.recorder.onCancel(this.event);
      }
      
      if (!isRetry) {
         this.recorder.onDataSent(this.event);
      }
      
      return forceCloseResponse;
   }
   
   static {
      // The logger is shared by every forwarder instance; FINE level logs each request and
      // response first line.
      logger = Logger.getLogger("com.xk72.proxy.http.ProxyHttp");
      stateInitial = 1;
      stateChallenge = 2;
   }
}
