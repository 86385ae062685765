package com.proxy.http;

import com.xk72.proxy.Fields;
import com.xk72.proxy.io.HttpExchange;
import com.xk72.proxy.io.HttpMessageParser;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * HttpFields represents the header block of a HTTP request or response.  HttpFields extends {@link com.xk72.proxy.Fields}
 * and adds support for the request/response first line.
 * <p/>
 * The class also introduces functions for getting particular values that are extracted from the request/response line (e.g. request method, URL etc.)
 */
public class HttpFields extends Fields implements Serializable, Cloneable {
  /**
   * Header block whose first line is either a request or a status line; a null first line means
   * empty.
   */
  private static final Logger LOG = Logger.getLogger("com.xk72.proxy.http.HttpFields");
  private static final long serialVersionUID = 801536825957185047L;

  private String firstLine;
  private transient RequestLine requestLine;
  private transient StatusLine statusLine;
  /**
   * -1 marks size and time as unknown; both are transient and lost on serialization.
   */
  private transient long rawSize = -1;
  private transient long receiveTime = -1;

  private static final int MAX_HEADER_SIZE = 32 * 1024;

  /**
   * Set the size of the fields in bytes when they were received over the network.
   */
  public void setRawSize(long rawSize) {
    this.rawSize = rawSize;
  }

  /**
   * Get the size of the fields in bytes when they were received over the network.
   */
  public long getRawSize() {
    return rawSize;
  }

  /**
   * Set the timestamp of when these fields were received.
   *
   * @param receiveTime the time (in milliseconds) at which the fields were received
   */
  public void setReceiveTime(long receiveTime) {
    this.receiveTime = receiveTime;
  }

  /**
   * Get the timestamp of when these fields were received.
   *
   * @return the time (in milliseconds) at which the fields were received
   */
  public long getReceiveTime() {
    return this.receiveTime;
  }

  /**
   * Only names, values and first line are restored; cached parsed lines are rebuilt lazily.
   */
  private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
    fieldNames = (ArrayList<String>) in.readObject();
    fieldValues = (ArrayList<String>) in.readObject();
    firstLine = (String) in.readObject();
  }

  private void writeObject(ObjectOutputStream out) throws IOException {
    out.writeObject(fieldNames);
    out.writeObject(fieldValues);
    out.writeObject(firstLine);
  }

  @Override
  public void reset() {
    super.reset();
    firstLine = null;
    requestLine = null;
    statusLine = null;
    rawSize = -1;
    receiveTime = -1;
  }

  @Override
  public void read(HttpExchange exchange, boolean isRequest) throws IOException {
    // Clears all state so a failed read leaves no data from a previous message.
    firstLine = null;
    requestLine = null;
    statusLine = null;
    rawSize = -1;
    receiveTime = -1;
    if (!readFirstLine(exchange, isRequest)) {
      super.reset();
    } else {
      super.read(exchange, isRequest);
    }
  }

  /**
   * Returns false when the first line lacks "HTTP/" or fails to parse; blank lines before it are
   * skipped.
   */
  protected boolean readFirstLine(HttpExchange exchange, boolean isRequest) throws IOException {
    // Read the request/status line...
    if (readUntilHeadersEnd(exchange, isRequest)) {
      firstLine = exchange.readLine();
      if (firstLine == null) {
        // End of stream before any line is an error, not an empty message.
        throw new EOFException("EOF reading HTTP headers");
      }
      while (HttpMessageParser.stripLineEnding(firstLine).length() == 0) {
        //Skip any CRLF's sent in as an artifact of previous response
        firstLine = exchange.readLine();
        if (firstLine == null) {
          throw new EOFException("EOF reading HTTP headers");
        }
      }
      if (firstLine.indexOf("HTTP/") == -1) {
        firstLine = null;
      } else {
        firstLine = HttpMessageParser.stripLineEnding(firstLine);
      }
      try {
        if (isRequest) {
          getRequestLine();
        } else {
          getStatusLine();
        }
      } catch (HttpFieldsException e) {
        firstLine = null;
      }
    }
    return firstLine != null;
  }

  /**
   * Buffers until the header end is seen, then pushes every byte back so line reading starts from
   * the beginning.
   */
  private static boolean readUntilHeadersEnd(HttpExchange exchange, boolean front) throws IOException {
    byte[] buffer = new byte[128];
    int total = 0;
    try {
      int avail;
      // Buffer doubles from 128 bytes: 128, 256, ..., 32768; at 32 KiB without an end, headers are
      // rejected.
      while ((avail = exchange.read(buffer, total, buffer.length - total)) >= 0) {
        total += avail;
        Boolean result = HttpHeaderValidator.validateHeaderBlock(front, buffer, 0, total);
        if (Boolean.TRUE.equals(result)) {
          return true;
        }
        if (Boolean.FALSE.equals(result)) {
          return false;
        }
        if (total == buffer.length) {
          if (total == MAX_HEADER_SIZE) {
            return false;
          }

          byte[] next = new byte[buffer.length << 1];
          System.arraycopy(buffer, 0, next, 0, total);
          buffer = next;
        }
      }
      // Stream end without a decision still counts as complete; the line reader then reports EOF.
      return true;
    } finally {
      // Unread runs even on exception so no bytes are lost from the stream.
      exchange.unread(buffer, 0, total);
    }
  }

  @Override
  protected void write(ByteArrayOutputStream out) throws IOException {
    // An empty message writes nothing, not even the header lines.
    if (!isEmpty()) {
      writeFirstLine(out);
      super.write(out);
    }
  }

  public boolean isEmpty() {
    return firstLine == null;
  }

  protected void writeFirstLine(ByteArrayOutputStream out) throws IOException {
    out.write(HttpMessageParser.toLatin1Bytes(firstLine));
    out.write(CRLF);
  }

  public String getFirstLine() {
    return firstLine;
  }

  /**
   * Cached parsed lines are dropped so they are re-parsed from the new text.
   */
  public void setFirstLine(String firstLine) {
    this.firstLine = firstLine;
    this.requestLine = null;
    this.statusLine = null;
  }

  private RequestLine getRequestLine() throws HttpFieldsException {
    if (requestLine == null) {
      requestLine = new RequestLine(firstLine);
    }
    return requestLine;
  }

  private StatusLine getStatusLine() throws HttpFieldsException {
    if (statusLine == null) {
      statusLine = new StatusLine(firstLine);
    }
    return statusLine;
  }

  public String getRequestMethod() throws HttpFieldsException {
    return getRequestLine().getMethod();
  }

  public String getRequestString() throws HttpFieldsException {
    return getRequestLine().getUri();
  }

  public String getRequestProtocolVersion() throws HttpFieldsException {
    return getRequestLine().getVersion();
  }

  public String getResponseProtocolVersion() throws HttpFieldsException {
    return getStatusLine().getVersion();
  }

  /**
   * Returns -1 instead of throwing when there is no valid status line.
   */
  public int getResponseStatus() {
    try {
      return getStatusLine().getStatusCode();
    } catch (HttpFieldsException e) {
      return -1;
    }
  }

  public void setResponseStatus(int statusCode, String reason) {
    setResponseStatus(null, statusCode, reason);
  }

  /**
   * A null protocol keeps the existing version, or HTTP/1.1 when none parses.
   */
  public void setResponseStatus(String protocol, int status, String reason) {
    if (protocol == null) {
      try {
        protocol = getResponseProtocolVersion();
      } catch (HttpFieldsException e) {
        protocol = HttpConstants.HTTP_1_1;
      }
    }
    if (reason != null) {
      setFirstLine(protocol + " " + status + " " + reason);
    } else {
      setFirstLine(protocol + " " + status);
    }
  }

  public void setConnect(String remoteHost, int remotePort, String protocol) {
    if (protocol == null) {
      try {
        protocol = getRequestProtocolVersion();
      } catch (HttpFieldsException e) {
        protocol = HttpConstants.HTTP_1_1;
      }
    }
    if (remotePort < 0) {
      remotePort = 443;
    }
    setFirstLine("CONNECT " + remoteHost + ":" + remotePort + " " + protocol);
  }

  public void setRequestFields(String method, String protocol, String remoteHost, int remotePort, String file, String version, boolean hackAFrame) {
    if (version == null) {
      try {
        version = getRequestProtocolVersion();
      } catch (HttpFieldsException e) {
        version = HttpConstants.HTTP_1_1;
      }
    }
    if (hackAFrame) {
      setFirstLine(method + " " + protocol + "://" + remoteHost + (remotePort < 0 ? "" : ":" + remotePort) + file + " " + version);
    } else {
      setFirstLine(method + " " + file + " " + version);
    }
  }

  public String getResponseStatusDescription() throws HttpFieldsException {
    return getStatusLine().getReason();
  }

  /**
   * Get the HTTP version of this message as a double.
   * Returns a number such as 1.0 or 1.1.  If the HTTP version string could not be parsed or there was no string at all
   * -1 will be returned.
   */
  public double getHttpVersion() {
    if (firstLine != null) {
      // Reads the text after the last "HTTP/" up to a space; "HTTP/1.1 200 OK" gives 1.1.
      int httpIdx = firstLine.lastIndexOf("HTTP/");
      if (httpIdx != -1) {
        int spaceIdx = firstLine.indexOf(' ', httpIdx);
        try {
          return spaceIdx != -1 ? Double.parseDouble(firstLine.substring(httpIdx + 5, spaceIdx)) :
              Double.parseDouble(firstLine.substring(httpIdx + 5));
        } catch (NumberFormatException e) {
          LOG.log(Level.WARNING, e.toString(), e);
          return -1;
        }
      }
    }
    return -1;
  }

  @Override
  public HttpFields clone() {
    HttpFields result = new HttpFields();
    result.firstLine = this.firstLine;
    result.fieldNames = new ArrayList<String>(this.fieldNames);
    result.fieldValues = new ArrayList<String>(this.fieldValues);
    return result;
  }
}
