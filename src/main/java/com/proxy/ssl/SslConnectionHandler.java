/*
 * Runs the server side of a TLS handshake with a client over an already accepted proxy socket,
 * then serves the decrypted streams as a ClientSocketInfo. The constructor replays bytes the plain
 * reader already buffered, passes every record read or written through its own SSLRecordParser,
 * narrows protocols and cipher suites from the captured HttpMessageInfo, and blocks in
 * performHandshake until both the completion listener and the ALPN selector report. Handshake
 * results go onto the ProxyEvent, while timeouts, addresses, error reporting and stream opening
 * delegate to the raw connection.
 */
package com.proxy.ssl;

import com.xk72.proxy.ClientSocketInfo;
import com.xk72.proxy.ConnectionControl;
import com.xk72.proxy.EventSupplier;
import com.xk72.proxy.server.SocketProxyConnection;
import com.xk72.proxy.ProxyEvent;
import com.proxy.http.HttpMessageInfo;
import com.xk72.proxy.io.DuplexConnection;
import com.xk72.proxy.io.HttpMessageParser;
import com.xk72.proxy.io.PrefixedInputStream;
import com.xk72.proxy.io.ProxyOutputStream;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public final class SslConnectionHandler implements ClientSocketInfo {
  private final ClientSocketInfo rawConnection;
  private final SSLSocket sslSocket;
  private final HttpMessageParser inputBuffer;
  private final ProxyOutputStream outputBuffer;
  private final String alpnProtocol;

  public SslConnectionHandler(SSLContext sslContext, ClientSocketInfo rawConnection, HttpMessageInfo info, ProxyEvent event) throws IOException {
    this.rawConnection = rawConnection;
    // Any ClientSocketInfo other than a SocketProxyConnection throws ClassCastException here.
    SocketProxyConnection connection = (SocketProxyConnection) rawConnection;
    Socket socket = connection.getSocket();
    InputStream socketInputStream = socket.getInputStream();
    OutputStream socketOutputStream = socket.getOutputStream();
    HttpMessageParser bufferedReader = rawConnection.getReader();
    // Bytes already pulled off the socket by the plain reader would otherwise never reach the TLS
    // engine, so they are placed in front of the socket stream.
    if (bufferedReader.hasBufferedData()) {
      socketInputStream = new PrefixedInputStream(bufferedReader.drainBuffer(), socket.getInputStream());
    }
        
    HandshakeStatsRecorder handshakeRecorder = new HandshakeStatsRecorder(event);
    ClientExtensionRecorder clientExtensionRecorder = new ClientExtensionRecorder(this, event);
    SSLRecordParser inRecordParser = new SSLRecordParser(handshakeRecorder);
    SSLRecordParser outRecordParser = new SSLRecordParser(clientExtensionRecorder);

    // The SSL socket sits on this wrapper instead of the raw socket, so that every TLS record
    // passes through the two record parsers.
    DuplexConnection sslSocketConnection = new DuplexConnection(
        socket,
        new SslRecordInputStream(socketInputStream, inRecordParser),
        new SslRecordOutputStream(socketOutputStream, outRecordParser));

    int port = rawConnection.getRemotePort();
    SSLSocketFactory sslFactory = sslContext.getSocketFactory();
    // autoClose is false, so closing the SSL socket leaves the underlying socket open; close()
    // therefore also closes the raw connection.
    SSLSocket sslServerSocket = (SSLSocket) sslFactory.createSocket(sslSocketConnection, "localhost", port, false);
    sslServerSocket.setNeedClientAuth(false);
    // Server mode makes the proxy answer the client's ClientHello itself, using the key material
    // of the given context.
    sslServerSocket.setUseClientMode(false);

    // restrict protocol to the initially received.
    if ((info.getHost() != null) && (info.getStartLine() != null) && info.getHost().equals(info.getStartLine().getName())) {
      sslServerSocket.setEnabledProtocols(new String[] { info.getHost() });
    }

    // restrict cipher to the initially received.
    CipherSuite[] cipherSuites = info.getCipherSuites();
    String suiteName = info.getProtocol();
    // Applies only when the suite named by info.getProtocol() is among the captured suites;
    // otherwise the default suites stay enabled. With PREFERRED_CIPHER and suite X both captured
    // and X named, the enabled list is [PREFERRED_CIPHER, X]; without PREFERRED_CIPHER it is [X].
    if (containsCipherSuiteNamed(cipherSuites, suiteName)) {
      if (containsCipherSuite(cipherSuites, CipherSuite.PREFERRED_CIPHER)) {
        sslServerSocket.setEnabledCipherSuites(new String[] { CipherSuite.PREFERRED_CIPHER.getName(), suiteName });
      } else {
        sslServerSocket.setEnabledCipherSuites(new String[] { suiteName });
      }
    }

    // A failed handshake throws out of startHandshake, so none of the event fields below are set.
    SslSessionInfo sslResult = performHandshake(sslServerSocket, info.getTarget());
    alpnProtocol = sslResult.alpnProtocol;
    event.setClientSslDuration(sslResult.duration);
    event.setClientCipherSuite(sslResult.cipherSuite);
    event.setClientSslProtocol(sslResult.protocol);
    event.setClientSslSessionID(sslResult.sessionId);

    if (event.getConnection() != null) {
      event.getConnection().describe(sslResult.protocol, sslResult.cipherSuite, sslResult.alpnProtocol);
    }

    // Client certificates already on the event are not replaced.
    if ((sslResult.peerCertificates != null) && (event.getClientCertificates() == null)) {
      event.setClientCertificates(Arrays.asList(sslResult.peerCertificates));
    }

    sslSocket = sslServerSocket;
    // The readers are built on the SSL streams only after the handshake, so they carry decrypted
    // application data.
    inputBuffer = new HttpMessageParser(sslServerSocket.getInputStream());
    outputBuffer = new ProxyOutputStream(new BufferedOutputStream(sslServerSocket.getOutputStream()));
  }

  /**
   * Compares by name, so a suite string taken from the captured info can be looked up; a null
   * array or null name gives false.
   */
  private static boolean containsCipherSuiteNamed(CipherSuite[] suites, String target) {
    if ((target == null) || (suites == null)) {
      return false;
    }

    for (CipherSuite suite : suites) {
      if (suite.getName().equals(target)) {
        return true;
      }
    }

    return false;
  }

  /**
   * Compares identity (==), so target must be the same constant instance, such as
   * CipherSuite.PREFERRED_CIPHER.
   */
  private static boolean containsCipherSuite(CipherSuite[] suites, CipherSuite target) {
    if ((target == null) || (suites == null)) {
      return false;
    }

    for (CipherSuite suite : suites) {
      if (suite == target) {
        return true;
      }
    }

    return false;
  }

  /**
   * Returns once the listener has set a non-negative duration and alpnProtocol is non-null.
   * Without a target, alpnProtocol is preset to the empty string so that only the listener is
   * waited for; otherwise the selector sets it during the handshake.
   */
  private SslSessionInfo performHandshake(SSLSocket socket, String target) throws IOException {
    SslSessionInfo result = new SslSessionInfo();
    long startTime = System.currentTimeMillis();
    socket.addHandshakeCompletedListener(new HandshakeInfoListener(this, result, startTime));

    if (target == null) {
      synchronized (result) {
        result.alpnProtocol = "";
        result.notifyAll();
      }
    } else {
      // Picks the offered protocol equal to target, else http/1.1, else null for no ALPN; target
      // h2 with offers [h2, http/1.1] gives h2, and with offers [http/1.1] gives http/1.1. Storing
      // an empty string marks the choice as made even when it is null.
      socket.setHandshakeApplicationProtocolSelector((sslSocket, protocols) -> {
        String selectedProtocol = null;
        if ((target != null) && protocols.contains(target)) {
          selectedProtocol = target;
        } else if (protocols.contains("http/1.1")) {
          selectedProtocol = "http/1.1";
        }

        synchronized (result) {
          result.alpnProtocol = (selectedProtocol != null) ? selectedProtocol : "";
          result.notifyAll();
        }

        return selectedProtocol;
      });
    }

    // Completion listeners can run on another thread after startHandshake returns, hence the wait
    // below.
    socket.startHandshake();

    try {
      // wait until both the handshake listener and the ALPN selection have reported
      synchronized (result) {
        while ((result.duration < 0) || (result.alpnProtocol == null)) {
          result.wait();
        }
      }

      // The empty string only marked the choice as made; callers get null when no protocol was
      // agreed.
      if (result.alpnProtocol.isEmpty()) {
        result.alpnProtocol = null;
      }

      return result;
    } catch (InterruptedException ie) {
      // Interruption during the wait surfaces to the caller as an IOException.
      throw new IOException(ie);
    }
  }

  private static String selectAlpnProtocol(List<String> protocols, String target) {
    if ((target != null) && protocols.contains(target)) {
      return target;
    } else if (protocols.contains("http/1.1")) {
      return "http/1.1";
    } else {
      return null;
    }
  }

  @Override
  public final void setTimeout(int timeout) throws SocketException {
    rawConnection.setTimeout(timeout);
  }

  @Override
  public final int getTimeout() throws SocketException {
    return rawConnection.getTimeout();
  }

  @Override
  public final String getDescription() {
    // Returns the agreed ALPN protocol, or null when none was agreed or no target was given.
    return alpnProtocol;
  }

  @Override
  public final HttpMessageParser getReader() {
    return inputBuffer;
  }

  @Override
  public final ProxyOutputStream getWriter() {
    return outputBuffer;
  }

  @Override
  public final InetAddress getRemoteAddress() {
    return rawConnection.getRemoteAddress();
  }

  @Override
  public final int getRemotePort() {
    return rawConnection.getRemotePort();
  }

  @Override
  public final InetAddress getLocalAddress() {
    return rawConnection.getLocalAddress();
  }

  @Override
  public final int getLocalPort() {
    return rawConnection.getLocalPort();
  }

  @Override
  public final void close() throws IOException {
    // Both closes are needed because the SSL socket does not close the socket it wraps.
    sslSocket.close();
    rawConnection.close();
  }

  @Override
  public final void reportError(ProxyEvent event, int code, String message, Exception e, boolean sendClientMessage, boolean logToEvents) {
    rawConnection.reportError(event, code, message, e, sendClientMessage, logToEvents);
  }

  @Override
  public final ConnectionControl openStream(EventSupplier supplier) {
    return rawConnection.openStream(supplier);
  }
}
