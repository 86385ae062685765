/*
 * Inflates permessage-deflate payloads with one raw Inflater per instance. Compressed payloads are
 * inflated into a reused output buffer, and uncompressed ones pass through unchanged. transformRsv
 * clears the 0x40 bit on the frame's reserved bits.
 */
package com.xk72.proxy.websocket.deflate;

import com.xk72.proxy.websocket.FrameExtension;

import java.io.ByteArrayOutputStream;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

public final class DeflateDecoder implements FrameExtension {

  private static final int MAX_RETAINED_BUFFER = 8192;

  /**
   * These four bytes are fed after each message's data, since permessage-deflate senders leave
   * them off the end of each message.
   */
  private static byte[] DEFLATE_TAIL = { 0x00, 0x00, (byte)0xFF, (byte)0xFF };

  private final boolean noContextTakeover;
  /**
   * true selects raw deflate data with no zlib header or checksum.
   */
  private final Inflater inflater = new Inflater(true);

  private final byte[] readBuffer = new byte[1024];
  private ByteArrayOutputStream output = new ByteArrayOutputStream(readBuffer.length);

  public DeflateDecoder(boolean noContextTakeover) {
    this.noContextTakeover = noContextTakeover;
  }

  @Override
  public final int transformRsv(int rsv) {
    // Only the 0x40 bit is cleared; the other reserved bits pass through unchanged.
    return rsv & ~0x40;
  }

  @Override
  public final byte[] transformPayload(boolean compressed, byte[] data) {
    if (compressed) {
      try {
        inflater.setInput(data);
        boolean wroteDeflateTail = false;
        int read;
        // inflate never returns a negative count, so the loop ends only through one of the breaks
        // below.
        while ((read = inflater.inflate(readBuffer)) >= 0) {
          if (read != 0) {
            output.write(readBuffer, 0, read);
          } else if (wroteDeflateTail || !inflater.needsInput()) {
            break;
          } else {
            // once the input is used up, feed the 0x00 0x00 0xFF 0xFF tail a single time
            inflater.setInput(DEFLATE_TAIL);
            wroteDeflateTail = true;
          }
        }
        // Without reset, the Inflater keeps its window, so later messages may refer back to
        // earlier ones.
        if (noContextTakeover) {
          // reset the Inflater to clear its window
          inflater.reset();
        }
        return output.toByteArray();
      } catch (DataFormatException ex) {
        throw new IllegalStateException(ex);
      }
      finally {
        // Both branches run after the result has been copied out by toByteArray, so clearing the
        // buffer does not affect the returned array.
        if (output.size() > MAX_RETAINED_BUFFER) {
          // drop an oversized buffer rather than keep it around
          output = new ByteArrayOutputStream();
        }
        else {
          output.reset();
        }
      }
    }
    return data;
  }

}
