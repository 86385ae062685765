/*
 * Lists the stages of a proxied transaction with raw numbers that rise with each stage and leave
 * gaps between them. before compares these numbers, and fromRawValue maps a number back or throws
 * for an unlisted one such as 15.
 */
package com.xk72.proxy;

public enum ProxyEventStatus {
	BEFORE(0),
	RECEIVED_REQUEST_FIRST_LINE(5),
	RECEIVED_REQUEST_URL(10),
	RECEIVED_REQUEST_HEADER(20),
	RESOLVING(23),
	CONNECTING(24),
	CONNECTED(25),
	RECEIVING_REQUEST_BODY(30),
	RECEIVED_REQUEST_BODY(40),
	RECEIVED_RESPONSE_HEADER(50),
	RECEIVING_RESPONSE_BODY(60),
	RECEIVED_RESPONSE_BODY(70),
	COMPLETE(80),
	EXCEPTION(90),
	BLOCKED(100);

	private int rawValue;

	ProxyEventStatus(int val) {
		rawValue = val;
	}

	public final int getRawValue() {
		return rawValue;
	}

	/**
	 * is this value before <code>before</code> value?
	 */
	public final boolean before(ProxyEventStatus before) {
		// RESOLVING (23) is before CONNECTED (25); a status is never before itself.
		return (rawValue < before.rawValue);
	}

	public static ProxyEventStatus fromRawValue(int rawValue) {
		ProxyEventStatus[] list = ProxyEventStatus.values();
		for (int i=0; i < list.length; i++) {
			if (list[i].rawValue == rawValue) {
				return list[i];
			}
		}
		throw new IllegalArgumentException("Invalid ProxyEventStatus rawValue: " + rawValue);
	}
}
