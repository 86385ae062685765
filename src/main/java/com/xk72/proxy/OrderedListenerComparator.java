/*
 * Orders ProxyListener objects by the order value of those implementing OrderedProxyListener,
 * placing every other listener after them.
 */
package com.xk72.proxy;

import java.util.Comparator;

final class OrderedListenerComparator implements Comparator {

	private static int compareOrder(ProxyListener l1, ProxyListener l2) {
		int o1 = Integer.MAX_VALUE;
		int o2 = Integer.MAX_VALUE;
		if (l1 instanceof OrderedProxyListener) o1 = ((OrderedProxyListener)l1).getOrder();
		if (l2 instanceof OrderedProxyListener) o2 = ((OrderedProxyListener)l2).getOrder();
		if (o1 < o2)
			return -1;
		else if (o1 > o2)
			return 1;
		else
			return 0;
	}

	/* (non-JavaDoc)
	 * @see java.util.Comparator#compare(java.lang.Object,
	 *      java.lang.Object)
	 */
	@Override
	public int compare(Object o1, Object o2) {
		ProxyListener l1 = (ProxyListener)o1;
		ProxyListener l2 = (ProxyListener)o2;
		// Listeners without an order get Integer.MAX_VALUE, so for orders 5 and none compare
		// returns -1 and the ordered listener sorts first; two unordered listeners compare as 0.
		int order1 = Integer.MAX_VALUE;
		int order2 = Integer.MAX_VALUE;
		if (l1 instanceof OrderedProxyListener) order1 = ((OrderedProxyListener)l1).getOrder();
		if (l2 instanceof OrderedProxyListener) order2 = ((OrderedProxyListener)l2).getOrder();
		// Compares rather than subtracts, because order1 - order2 overflows when MAX_VALUE meets a
		// negative order.
		if (order1 < order2)
			return -1;
		else if (order1 > order2)
			return 1;
		else
			return 0;
	}
}
