/*
 * Wraps an InputStream and has a ThrottleControl pace its reads. Each read first blocks for one
 * byte and charges its time to delay. A bulk read then asks getBytesAllowed how many more bytes to
 * take and reads them only if the source already has data ready. Mark, reset, available, skip and
 * close go straight to the source without pacing.
 */
package com.xk72.throttle;

import com.xk72.proxy.io.WrappingStream;

import java.io.IOException;
import java.io.InputStream;

/**
 * An InputStream implementation which rate-limits/delays input.
 */
public final class ThrottledInputStream extends InputStream implements WrappingStream {

  private final InputStream source;
  private final ThrottleControl throttle;

  public ThrottledInputStream(InputStream source, ThrottleControl throttle) {
    this.source = source;
    this.throttle = throttle;
  }

  @Override
  public final InputStream getInputStream() {
    return source;
  }

  @Override
  public final int read() throws IOException {
    long startTime = System.currentTimeMillis();
    int ret = source.read();
    if (ret != -1) {
      // Only bytes actually read are charged; at end of stream neither delay nor getBytesAllowed
      // is called.
      throttle.delay(1, startTime);
      throttle.getBytesAllowed(1);
    }
    return ret;
  }

  @Override
  public final int read(byte[] b) throws IOException {
    return read(b, 0, b.length);
  }

  @Override
  public final int read(byte[] b, int off, int len) throws IOException {
    if (len < 0) {
      throw new IndexOutOfBoundsException();
    }
    if (len == 0) {
      return len;
    }
    // A one-byte request goes through read() so that its byte is charged the same way.
    if (len == 1) {
      int ret = read();
      if (ret < 0) {
        return ret;
      }
      b[off] = (byte)ret;
      return 1;
    }
    long startTime = System.currentTimeMillis();
    int ret = source.read();
    if (ret < 0) {
      return ret;
    }
    throttle.delay(1, startTime);
    b[off] = (byte)ret;
    int allowed;
    // The byte already in b takes one slot. With len 10 and all 10 allowed, at most 9 more are
    // read at off + 1, so the total never exceeds len.
    if ((allowed = throttle.getBytesAllowed(len)) == len) {
      --allowed;
    }
    // Returning the single byte here avoids blocking a second time when nothing more is ready.
    if (source.available() == 0) {
      // nothing more is ready yet, so return the one byte we have
      return 1;
    }
    startTime = System.currentTimeMillis();
    // When getBytesAllowed gives 0, no second read happens, delay is charged 0 bytes and only the
    // first byte is returned.
    if ((ret = (allowed == 0 ? 0 : source.read(b, off + 1, allowed))) < 0) {
      // the rest was end of stream, so return just the one byte we originally got
      return 1;
    }
    throttle.delay(ret, startTime);
    // The count includes the first byte. For example, 4 more bytes read returns 5.
    return ret + 1;
  }

  @Override
  public final boolean markSupported() {
    return source.markSupported();
  }

  @Override
  public final void mark(int readLimit) {
    source.mark(readLimit);
  }

  @Override
  public final int available() throws IOException {
    return source.available();
  }

  @Override
  public final void close() throws IOException {
    source.close();
  }

  @Override
  public final void reset() throws IOException {
    source.reset();
  }

  @Override
  public final long skip(long n) throws IOException {
    return source.skip(n);
  }

}
