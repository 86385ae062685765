/*
 * Holds one captured WebSocket message: the sending side, start and end times, type and raw bytes.
 * getStringContent renders the bytes once and caches the text. Text types decode as strict UTF-8,
 * and close frames show a status code and a reason. Everything else, including undecodable text,
 * becomes a hex dump capped in length.
 */
package com.xk72.proxy.websocket;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.util.Date;

public class WebSocketMessage implements Serializable {

  private static final long serialVersionUID = 0L;

  static final Charset UTF_8 = Charset.forName("UTF-8");

  private static final ThreadLocal<CharsetDecoder> decoders = new DecoderThreadLocal();

  private final static int MAX_HEX_CHARS = 497;
  private final static int HEX_CHARS_PER_BYTE = 2;
  private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

  private static String decodeUtf8(byte[] bytes) {

    final CharsetDecoder decoder = decoders.get();
    // The reused per-thread decoder is reset first. REPORT makes bad bytes throw rather than be
    // replaced, which sends them to the hex fallback.
    decoder.reset();
    decoder.onMalformedInput(CodingErrorAction.REPORT);
    decoder.onUnmappableCharacter(CodingErrorAction.REPORT);

    try {
      return decoder.decode(ByteBuffer.wrap(bytes)).toString();
    }
    catch (CharacterCodingException ex) {
      // fall through
    }

    // It isn't UTF-8 after all
    return toHexDump(bytes);

  }

  private static String formatContent(Type type, byte[] content) {

    // Null and empty content render as "" for every type.
    if (content == null || content.length == 0) {
      return "";
    }

    switch (type) {
      case TEXT:
      case ENCODED_TEXT:
        return decodeUtf8(content);
      case CLOSE:
        if (content.length < 2) {
          // A close payload under two bytes has no status code and falls to the hex dump.
          break;
        }

        // Big-endian status code; example: 0x03 0xE8 gives 3*256+232 = 1000, and with "bye"
        // following, the text is "(1000) bye".
        int status = ((content[0] & 0xff) << 8) + (content[1] & 0xff);
        return "(" + status + ")" + (content.length > 2 ? " " + new String(content, 2, content.length - 2, UTF_8) : "");
    }

    return toHexDump(content);

  }

  private static String toHexDump(byte[] content) {

    if (content == null) {
      return "";
    }

    // Two digits per byte, plus a space after every second byte except the last. Example: 4 bytes
    // give 8 + 3/2 = 9 characters, "AABB CCDD". 0 bytes give 0, since -1/2 truncates to 0.
    final int totalHexChars = (content.length * HEX_CHARS_PER_BYTE) + ((content.length - 1) / 2);

    final char[] hexDump;

    if (totalHexChars > MAX_HEX_CHARS) {
      // Example: 300 bytes need 600 + 149 = 749 characters, so the buffer is 500 long. The first
      // 497 get digits and spaces, and the last three become "...".
      hexDump = new char[MAX_HEX_CHARS + 3];
    }
    else {
      hexDump = new char[totalHexChars];
    }

    int p = 0;

    for (int i = 0; i < content.length; i++) {
      hexDump[p++] = HEX_DIGITS[(content[i] >> 4) & 0x0f];
      hexDump[p++] = HEX_DIGITS[content[i] & 0x0f];

      if ((i+1) % 2 == 0 && p < hexDump.length && p < MAX_HEX_CHARS) {
        hexDump[p++] = ' ';
      }

      if (p >= MAX_HEX_CHARS) {
        break;
      }
    }

    // Runs only when truncated; otherwise p already equals the array length.
    while (p < hexDump.length) {
      hexDump[p++] = '.';
    }

    return new String(hexDump);
  }

  private final Source source;
  private final Date start;
  private final Date end;
  private final Type type;
  private final byte[] content;

  /**
   * Transient, so a deserialized copy formats again on first use.
   */
  private transient String stringContent;

  public WebSocketMessage(Source source, Date start, Date end, Type type, byte[] content) {

    this.source = source;
    this.start = start;
    this.end = end;
    this.type = type;
    this.content = content;

  }

  public Source getSource() {
    return source;
  }

  public Date getStart() {
    return start;
  }

  public Date getEnd() {
    return end;
  }

  public Type getType() {
    return type;
  }

  /**
   * Returns the stored array itself, not a copy.
   */
  public byte[] getContent() {
    return this.content;
  }

  public String getStringContent() {
    // Not synchronized; concurrent callers may both format, but they get identical text.
    if (this.stringContent == null) {
      this.stringContent = formatContent(this.type, this.content);
    }
    return this.stringContent;
  }

  /**
   * Which end sent the message.
   */
  public enum Source {
    CLIENT,
    SERVER
  }

  /**
   * Message kind; the display names follow OpCode's descriptions. The ENCODED kinds are data
   * messages that came through a negotiated extension encoding.
   */
  public enum Type {
    TEXT("Text", false),
    BINARY("Binary", false),
    ENCODED_TEXT("Encoded Text", false),
    ENCODED_BINARY("Encoded Binary", false),
    CLOSE("Close", true),
    PING("Ping", true),
    PONG("Pong", true),
    UNKNOWN_CONTROL("Unrecognised Control", true),
    UNKNOWN("Unrecognised Non-control", false);

    private final String displayName;
    private final boolean control;

    Type(String displayName, boolean control) {
      this.displayName = displayName;
      this.control = control;
    }

    public String getDisplayName() {
      return displayName;
    }

    public boolean isControl() {
      return control;
    }
  }

}
