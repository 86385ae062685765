package com.xk72.proxy.reverse;

import com.xk72.proxy.Fields;
import com.xk72.proxy.ProxyAdapter;
import com.xk72.proxy.ProxyEvent;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Base of filters that send a request to another location than the client asked for. On the
 * response side, redirects that point at the location the request was sent to are turned back to
 * the one the client used, so the client stays on the original address.
 */
public abstract class AbstractReverseMappingFilter extends ProxyAdapter {

	/**
	 * Each header may hold an absolute URL to the destination, and each one is rewritten on its
	 * own.
	 */
	private static final String[] LOCATION_HEADERS = { "Location", "Content-Location" };

	protected abstract boolean isReverseMappingEnabled();

	/**
	 * The mapping applied to this event, or null if none was.
	 */
	protected abstract MappingRule getReverseMapping(ProxyEvent e);

	@Override
	public void receivedResponseHeader(ProxyEvent e) {
		if (!isReverseMappingEnabled()) {
			return;
		}
		final MappingRule mapping = getReverseMapping(e);
		final Fields header = e.getResponseHeader();
		if (mapping == null || header == null) {
			return;
		}

		for (String name : LOCATION_HEADERS) {
			final String value = header.getField(name);
			if (value != null) {
				final String mapped = reverseMap(e, mapping, value);
				if (mapped != null) {
					header.setField(name, mapped);
					e.addToListAttribute("com.xk72.charles.NOTES", "Reverse mapped " + name + " header from: " + value);
				}
			}
		}
	}

	/**
	 * Returns the URL rewritten to the scheme, host and port of the original request, or null when
	 * it is relative or points elsewhere than where the request was sent.
	 */
	private static String reverseMap(ProxyEvent e, MappingRule mapping, String location) {
		final URL url;
		try {
			url = new URL(location);
		} catch (MalformedURLException ex) {
			// relative references stay relative to the original address
			return null;
		}

		// Only URLs on the host and port the request was sent to are rewritten. A redirect to any
		// other site passes unchanged.
		if (!url.getHost().equalsIgnoreCase(e.getHost())) {
			return null;
		}
		final int port = url.getPort() != -1 ? url.getPort() : url.getDefaultPort();
		final int eventPort = e.getPort() != -1 ? e.getPort() : e.getDefaultPort();
		if (port != eventPort) {
			return null;
		}

		final String scheme = mapping.getScheme() != null ? mapping.getScheme() : url.getProtocol();
		// getAuthority keeps the location's own port when the mapping names no host.
		final String host = mapping.getHost() != null ? mapping.getHost() : url.getAuthority();
		final String hostPort = mapping.getPort() != null ? host + ":" + mapping.getPort() : host;
		// getFile is the path plus the query. The fragment is added back separately.
		return scheme + "://" + hostPort + url.getFile() + (url.getRef() != null ? "#" + url.getRef() : "");
	}

}
