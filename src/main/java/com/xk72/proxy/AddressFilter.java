/*
 * Decides per InetAddress whether that address is accepted, returning true or false.
 */
package com.xk72.proxy;

import java.net.InetAddress;

public interface AddressFilter {

	boolean accepts(InetAddress address);

}
