package com.xk72.proxy;

/**
 * A listener that states where it runs among the others: lower orders are called first.
 */
public interface OrderedProxyListener extends ProxyListener {

	/**
	 * Returns the listener's position among the others; the type is int, so negative values are
	 * allowed.
	 */
	int getOrder();

}
