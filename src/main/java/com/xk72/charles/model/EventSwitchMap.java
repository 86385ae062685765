/*
 * Builds two lookup tables, indexed by enum ordinal, that give each WebSocket message type and
 * each proxy event status a fixed case number starting at 1. A switch over these numbers stays
 * correct even if the enum constants are reordered, because each number is tied to a constant's
 * name rather than its position. Every store sits in its own try block. A constant missing from
 * the enum at run time therefore raises NoSuchFieldError only for that entry, and the rest of the
 * table is still filled.
 */
package com.xk72.charles.model;

import com.xk72.proxy.ProxyEventStatus;
import com.xk72.proxy.websocket.WebSocketMessage;

final class EventSwitchMap {
  static final int[] $SwitchMap$com$xk72$proxy$ProxyEventStatus;
  /**
   * The array is sized from values() when the class loads, so any slot not assigned below stays 0,
   * and 0 matches no case number.
   */
  static final int[] $SwitchMap$com$xk72$proxy$websocket$WebSocketMessage$Type = new int[WebSocketMessage.Type.values().length];

  static {
    // Example: if CLOSE had ordinal 0, slot 0 would hold 1, and a switch on that slot would reach
    // case 1. The empty catch leaves the slot at 0 and lets class initialization go on.
    try {
      $SwitchMap$com$xk72$proxy$websocket$WebSocketMessage$Type[WebSocketMessage.Type.CLOSE.ordinal()] = 1;
    }
    catch(NoSuchFieldError ignored) {
    }

    try {
      $SwitchMap$com$xk72$proxy$websocket$WebSocketMessage$Type[WebSocketMessage.Type.PING.ordinal()] = 2;
    }
    catch(NoSuchFieldError ignored) {
    }

    try {
      $SwitchMap$com$xk72$proxy$websocket$WebSocketMessage$Type[WebSocketMessage.Type.PONG.ordinal()] = 3;
    }
    catch(NoSuchFieldError ignored) {
    }

    try {
      $SwitchMap$com$xk72$proxy$websocket$WebSocketMessage$Type[WebSocketMessage.Type.UNKNOWN_CONTROL.ordinal()] = 4;
    }
    catch(NoSuchFieldError ignored) {
    }

    try {
      $SwitchMap$com$xk72$proxy$websocket$WebSocketMessage$Type[WebSocketMessage.Type.BINARY.ordinal()] = 5;
    }
    catch(NoSuchFieldError ignored) {
    }

    try {
      $SwitchMap$com$xk72$proxy$websocket$WebSocketMessage$Type[WebSocketMessage.Type.TEXT.ordinal()] = 6;
    }
    catch(NoSuchFieldError ignored) {
    }

    try {
      $SwitchMap$com$xk72$proxy$websocket$WebSocketMessage$Type[WebSocketMessage.Type.ENCODED_BINARY.ordinal()] = 7;
    }
    catch(NoSuchFieldError ignored) {
    }

    try {
      $SwitchMap$com$xk72$proxy$websocket$WebSocketMessage$Type[WebSocketMessage.Type.ENCODED_TEXT.ordinal()] = 8;
    }
    catch(NoSuchFieldError ignored) {
    }

    try {
      $SwitchMap$com$xk72$proxy$websocket$WebSocketMessage$Type[WebSocketMessage.Type.UNKNOWN.ordinal()] = 9;
    }
    catch(NoSuchFieldError ignored) {
    }

    // This table is created inside the static block, after the message-type table is filled. Its
    // numbers run from BEFORE as 1 through BLOCKED as 15, and any status left out keeps 0.
    $SwitchMap$com$xk72$proxy$ProxyEventStatus = new int[ProxyEventStatus.values().length];
    try {
      $SwitchMap$com$xk72$proxy$ProxyEventStatus[ProxyEventStatus.BEFORE.ordinal()] = 1;
    }
    catch(NoSuchFieldError ignored) {
    }

    try {
      $SwitchMap$com$xk72$proxy$ProxyEventStatus[ProxyEventStatus.RECEIVED_REQUEST_FIRST_LINE.ordinal()] = 2;
    }
    catch(NoSuchFieldError ignored) {
    }

    try {
      $SwitchMap$com$xk72$proxy$ProxyEventStatus[ProxyEventStatus.RECEIVED_REQUEST_URL.ordinal()] = 3;
    }
    catch(NoSuchFieldError ignored) {
    }

    try {
      $SwitchMap$com$xk72$proxy$ProxyEventStatus[ProxyEventStatus.RECEIVED_REQUEST_HEADER.ordinal()] = 4;
    }
    catch(NoSuchFieldError ignored) {
    }

    try {
      $SwitchMap$com$xk72$proxy$ProxyEventStatus[ProxyEventStatus.RESOLVING.ordinal()] = 5;
    }
    catch(NoSuchFieldError ignored) {
    }

    try {
      $SwitchMap$com$xk72$proxy$ProxyEventStatus[ProxyEventStatus.CONNECTING.ordinal()] = 6;
    }
    catch(NoSuchFieldError ignored) {
    }

    try {
      $SwitchMap$com$xk72$proxy$ProxyEventStatus[ProxyEventStatus.CONNECTED.ordinal()] = 7;
    }
    catch(NoSuchFieldError ignored) {
    }

    try {
      $SwitchMap$com$xk72$proxy$ProxyEventStatus[ProxyEventStatus.RECEIVING_REQUEST_BODY.ordinal()] = 8;
    }
    catch(NoSuchFieldError ignored) {
    }

    try {
      $SwitchMap$com$xk72$proxy$ProxyEventStatus[ProxyEventStatus.RECEIVED_REQUEST_BODY.ordinal()] = 9;
    }
    catch(NoSuchFieldError ignored) {
    }

    try {
      $SwitchMap$com$xk72$proxy$ProxyEventStatus[ProxyEventStatus.RECEIVED_RESPONSE_HEADER.ordinal()] = 10;
    }
    catch(NoSuchFieldError ignored) {
    }

    try {
      $SwitchMap$com$xk72$proxy$ProxyEventStatus[ProxyEventStatus.RECEIVING_RESPONSE_BODY.ordinal()] = 11;
    }
    catch(NoSuchFieldError ignored) {
    }

    try {
      $SwitchMap$com$xk72$proxy$ProxyEventStatus[ProxyEventStatus.RECEIVED_RESPONSE_BODY.ordinal()] = 12;
    }
    catch(NoSuchFieldError ignored) {
    }

    try {
      $SwitchMap$com$xk72$proxy$ProxyEventStatus[ProxyEventStatus.COMPLETE.ordinal()] = 13;
    }
    catch(NoSuchFieldError ignored) {
    }

    try {
      $SwitchMap$com$xk72$proxy$ProxyEventStatus[ProxyEventStatus.EXCEPTION.ordinal()] = 14;
    }
    catch(NoSuchFieldError ignored) {
    }

    try {
      $SwitchMap$com$xk72$proxy$ProxyEventStatus[ProxyEventStatus.BLOCKED.ordinal()] = 15;
    }
    catch(NoSuchFieldError ignored) {
    }
  }
}
