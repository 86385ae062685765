package com.xk72.proxy;

/**
 * A listener that fans events out to a changeable set of listeners.
 */
public interface ProxyListenerSource extends ProxyListener {

	/**
	 * A source is itself a listener, so one source can be added to another to nest fan-outs.
	 */
	void addListener(ProxyListener listener);

	void removeListener(ProxyListener listener);

}
