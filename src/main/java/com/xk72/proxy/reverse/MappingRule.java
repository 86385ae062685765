package com.xk72.proxy.reverse;

import com.xk72.net.Location;

/**
 * A mapping applied to a request, seen from the response side: the scheme, host, port and path
 * the client originally asked for, and the source and destination locations of the mapping.
 */
public interface MappingRule {

	/**
	 * For the scheme, host and port, null keeps the value from the URL being rewritten.
	 */
	String getScheme();

	String getHost();

	/**
	 * Port as text. Null adds no port to the host.
	 */
	String getPort();

	String getPath();

	Location getSourceLocation();

	Location getDestLocation();

}
