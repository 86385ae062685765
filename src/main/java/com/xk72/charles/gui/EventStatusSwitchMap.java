/*
 * Maps each ProxyEventStatus to a fixed small integer, from 1 for BEFORE to 15 for BLOCKED,
 * indexed by the constant's ordinal, so code can switch on stable numbers even if the enum's order
 * changes. Each entry is set in its own try block, so a constant missing from the enum at run time
 * leaves only that slot unset.
 */
package com.xk72.charles.gui;

import com.xk72.proxy.ProxyEventStatus;

final class EventStatusSwitchMap {
  /**
   * The array is sized from the enum at run time, so every ordinal has a slot; any status not
   * listed below keeps the value 0.
   */
  static final int[] EVENT_STATUS_SWITCH = new int[ProxyEventStatus.values().length];

  static {
    try {
      // NoSuchFieldError is caught for each entry separately, so one absent constant does not stop
      // the remaining slots from being filled.
      EVENT_STATUS_SWITCH[ProxyEventStatus.BEFORE.ordinal()] = 1;
    } catch (NoSuchFieldError e) {}
    try {
      EVENT_STATUS_SWITCH[ProxyEventStatus.RECEIVED_REQUEST_FIRST_LINE.ordinal()] = 2;
    } catch (NoSuchFieldError e) {}
    try {
      EVENT_STATUS_SWITCH[ProxyEventStatus.RECEIVED_REQUEST_URL.ordinal()] = 3;
    } catch (NoSuchFieldError e) {}
    try {
      EVENT_STATUS_SWITCH[ProxyEventStatus.RECEIVED_REQUEST_HEADER.ordinal()] = 4;
    } catch (NoSuchFieldError e) {}
    try {
      EVENT_STATUS_SWITCH[ProxyEventStatus.RESOLVING.ordinal()] = 5;
    } catch (NoSuchFieldError e) {}
    try {
      EVENT_STATUS_SWITCH[ProxyEventStatus.CONNECTING.ordinal()] = 6;
    } catch (NoSuchFieldError e) {}
    try {
      EVENT_STATUS_SWITCH[ProxyEventStatus.CONNECTED.ordinal()] = 7;
    } catch (NoSuchFieldError e) {}
    try {
      EVENT_STATUS_SWITCH[ProxyEventStatus.RECEIVING_REQUEST_BODY.ordinal()] = 8;
    } catch (NoSuchFieldError e) {}
    try {
      EVENT_STATUS_SWITCH[ProxyEventStatus.RECEIVED_REQUEST_BODY.ordinal()] = 9;
    } catch (NoSuchFieldError e) {}
    try {
      EVENT_STATUS_SWITCH[ProxyEventStatus.RECEIVED_RESPONSE_HEADER.ordinal()] = 10;
    } catch (NoSuchFieldError e) {}
    try {
      EVENT_STATUS_SWITCH[ProxyEventStatus.RECEIVING_RESPONSE_BODY.ordinal()] = 11;
    } catch (NoSuchFieldError e) {}
    try {
      EVENT_STATUS_SWITCH[ProxyEventStatus.RECEIVED_RESPONSE_BODY.ordinal()] = 12;
    } catch (NoSuchFieldError e) {}
    try {
      EVENT_STATUS_SWITCH[ProxyEventStatus.COMPLETE.ordinal()] = 13;
    } catch (NoSuchFieldError e) {}
    try {
      EVENT_STATUS_SWITCH[ProxyEventStatus.EXCEPTION.ordinal()] = 14;
    } catch (NoSuchFieldError e) {}
    try {
      EVENT_STATUS_SWITCH[ProxyEventStatus.BLOCKED.ordinal()] = 15;
    } catch (NoSuchFieldError e) {}
  }
}
