package com.xk72.proxy.websocket;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Parses the WebSocket frames (RFC 6455) of one direction of a connection as the bytes go past,
 * joins fragmented messages, applies the negotiated extensions and hands each message to the
 * listener. Decoding is given up, and the listener told through onClose, when the stream cannot be
 * parsed or a message grows beyond the size kept in memory.
 */
public final class FrameDecoder {

  private static final Logger LOG = Logger.getLogger("com.xk72.proxy.websocket.FrameDecoder");

  /**
   * 20971520 bytes is 20 MiB, the largest message kept in memory.
   */
  private static final long MAX_MESSAGE_SIZE = 20971520L;

  /**
   * RSV1 to RSV3 of the first header byte. Bit 0x40 (RSV1) is the one handed to the extensions.
   */
  private static final int RSV_MASK = 0x70;

  private final WebSocketMessage.Source source;
  private final FrameExtension[] decoders;
  private final MessageListener listener;

  /**
   * Bytes received but not yet parsed into a whole frame.
   */
  private byte[] pending = new byte[0];
  /**
   * Number of valid bytes in pending; the array may be longer.
   */
  private int pendingLength;

  /**
   * The data message being assembled from its fragments, if any.
   */
  private ByteArrayOutputStream message;
  private int messageOpCode;
  /**
   * Taken from the first fragment only. RSV bits of continuation frames are not kept.
   */
  private int messageRsv;
  private Date messageStart;

  /**
   * Start of the frame now arriving, set when its first byte is seen.
   */
  private Date frameStart;
  private boolean aborted;

  public FrameDecoder(WebSocketMessage.Source source, WebSocketExtension[] extensions, MessageListener listener) {
    this.source = source;
    this.listener = listener;
    this.decoders = new FrameExtension[extensions.length];
    for (int i = 0; i < extensions.length; i++) {
      decoders[i] = source == WebSocketMessage.Source.CLIENT ? extensions[i].createClientDecoder() : extensions[i].createServerDecoder();
    }
  }

  public void feed(byte[] buffer, int offset, int length) {
    // Once aborted, the decoder ignores all further input.
    if (aborted || length <= 0) {
      return;
    }

    // An empty buffer means these bytes start a new frame, so its time starts now.
    if (pendingLength == 0) {
      frameStart = new Date();
    }
    if (pendingLength + length > pending.length) {
      // The buffer at least doubles, e.g. 16 bytes with 10 used plus 20 new grows to max(30, 32) =
      // 32, so small reads do not recopy on every call.
      pending = Arrays.copyOf(pending, Math.max(pendingLength + length, pending.length * 2));
    }
    System.arraycopy(buffer, offset, pending, pendingLength, length);
    pendingLength += length;

    try {
      int consumed = 0;
      int frameLength;
      // Parses every whole frame buffered. A partial frame stays for the next feed.
      while ((frameLength = parseFrame(consumed)) > 0) {
        consumed += frameLength;
        // abort has emptied pending, so the compaction below must not run.
        if (aborted) {
          return;
        }
      }
      if (!aborted && consumed > 0) {
        // Moves the unparsed tail, the start of the next frame, to the front.
        System.arraycopy(pending, consumed, pending, 0, pendingLength - consumed);
        pendingLength -= consumed;
        if (pendingLength > 0) {
          // The left-over bytes begin the next frame, which is stamped from now.
          frameStart = new Date();
        }
      }
    } catch (RuntimeException ex) {
      // Extensions report undecodable payloads as runtime exceptions.
      if (LOG.isLoggable(Level.FINE)) {
        LOG.log(Level.FINE, "Failed to decode WebSocket " + source + " frame: " + ex, ex);
      }
      abort();
    }
  }

  /**
   * Parses one frame starting at pos. Returns its length in bytes, or 0 if it has not fully
   * arrived yet.
   */
  private int parseFrame(int pos) {
    final int available = pendingLength - pos;
    // Two bytes is the smallest possible header.
    if (available < 2) {
      return 0;
    }

    final int b0 = pending[pos] & 0xFF;
    final int b1 = pending[pos + 1] & 0xFF;
    final boolean fin = (b0 & 0x80) != 0;
    final int rsv = b0 & RSV_MASK;
    final int opCode = b0 & 0x0F;
    final boolean masked = (b1 & 0x80) != 0;

    int headerLength = 2;
    // 0 to 125 is the length itself. 126 means a 16-bit length follows and 127 a 64-bit one.
    long payloadLength = b1 & 0x7F;
    if (payloadLength == 126) {
      if (available < 4) {
        return 0;
      }
      // Big-endian, e.g. 0x01 0x00 gives 256.
      payloadLength = ((pending[pos + 2] & 0xFF) << 8) | (pending[pos + 3] & 0xFF);
      headerLength = 4;
    } else if (payloadLength == 127) {
      if (available < 10) {
        return 0;
      }
      payloadLength = 0;
      // A set top bit makes the long negative, which is rejected below.
      for (int i = 2; i < 10; i++) {
        payloadLength = (payloadLength << 8) | (pending[pos + i] & 0xFF);
      }
      headerLength = 10;
    }

    // Checked on the header alone, before the payload has arrived, so an oversized message is
    // never buffered. The limit counts the fragments already joined.
    final long messageSize = payloadLength + (message != null ? message.size() : 0);
    if (payloadLength < 0 || messageSize > MAX_MESSAGE_SIZE) {
      abort();
      return 0;
    }

    // The mask key follows the length fields and comes before the payload.
    final int maskOffset = pos + headerLength;
    if (masked) {
      headerLength += 4;
    }
    // Waits until the header, any mask key and the whole payload are buffered.
    if (available < headerLength + payloadLength) {
      return 0;
    }

    // The cast cannot overflow: the payload is at most MAX_MESSAGE_SIZE.
    final byte[] payload = new byte[(int) payloadLength];
    System.arraycopy(pending, pos + headerLength, payload, 0, payload.length);
    if (masked) {
      for (int i = 0; i < payload.length; i++) {
        // Byte i uses key byte i mod 4, e.g. payload byte 5 uses key byte 1.
        payload[i] ^= pending[maskOffset + (i & 3)];
      }
    }

    onFrame(fin, rsv, opCode, payload);
    return headerLength + payload.length;
  }

  private void onFrame(boolean fin, int rsv, int opCode, byte[] payload) {
    // Opcodes 8 to 15 are control frames.
    if ((opCode & 8) != 0) {
      // Control frames are never fragmented and may arrive between the fragments of a message.
      emit(opCode, rsv, payload, frameStart);
      return;
    }

    // A nonzero data opcode starts a new message and drops any unfinished one.
    if (opCode != 0) {
      message = new ByteArrayOutputStream(payload.length);
      messageOpCode = opCode;
      messageRsv = rsv;
      messageStart = frameStart;
    } else if (message == null) {
      // A continuation without a message to continue.
      abort();
      return;
    }
    message.write(payload, 0, payload.length);

    if (fin) {
      final byte[] content = message.toByteArray();
      // Cleared first, so the next data frame must start a new message.
      message = null;
      emit(messageOpCode, messageRsv, content, messageStart);
    }
  }

  private void emit(int opCode, int rsv, byte[] payload, Date start) {
    for (FrameExtension decoder : decoders) {
      // Extensions run in array order. Each one gets the RSV1 flag and the payload left by the one
      // before it.
      payload = decoder.transformPayload((rsv & 0x40) != 0, payload);
      rsv = decoder.transformRsv(rsv);
    }

    final WebSocketMessage.Type type;
    switch (opCode) {
      case 1:
        // RSV bits still set after the extensions mark a payload that stays encoded.
        type = rsv != 0 ? WebSocketMessage.Type.ENCODED_TEXT : WebSocketMessage.Type.TEXT;
        break;
      case 2:
        type = rsv != 0 ? WebSocketMessage.Type.ENCODED_BINARY : WebSocketMessage.Type.BINARY;
        break;
      case 8:
        type = WebSocketMessage.Type.CLOSE;
        break;
      case 9:
        type = WebSocketMessage.Type.PING;
        break;
      case 10:
        type = WebSocketMessage.Type.PONG;
        break;
      default:
        type = (opCode & 8) != 0 ? WebSocketMessage.Type.UNKNOWN_CONTROL : WebSocketMessage.Type.UNKNOWN;
        break;
    }

    listener.onMessage(new WebSocketMessage(source, start, new Date(), type, payload));
  }

  private void abort() {
    // The aborted guard makes onClose reach the listener only once.
    if (!aborted) {
      aborted = true;
      pending = new byte[0];
      pendingLength = 0;
      message = null;
      listener.onClose();
    }
  }

}
