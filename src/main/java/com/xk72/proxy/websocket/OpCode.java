/*
 * Holds WebSocket opcode values and maps any opcode to the display name that WebSocketMessage.Type
 * also uses.
 */
package com.xk72.proxy.websocket;

public final class OpCode {

  private static int CONTINUATION = 0;
  private static int TEXT = 1;
  private static int BINARY = 2;
  private static int CLOSE = 8;
  private static int PING = 9;
  private static int PONG = 10;

  private static boolean isControl(int opCode) {
    // Opcodes 8 to 15 have this bit set; example: 11 gives "Unrecognised Control", 3 gives
    // "Unrecognised Non-control".
    return (opCode & 8) != 0;
  }

  private static String describeOpcode(int opcode) {
    switch (opcode) {
      case 0: return "Continuation";
      case 1: return "Text";
      case 2: return "Binary";
      case 8: return "Close";
      case 9: return "Ping";
      case 10: return "Pong";
      default: return isControl(opcode) ? "Unrecognised Control" : "Unrecognised Non-control";
    }
  }

}
