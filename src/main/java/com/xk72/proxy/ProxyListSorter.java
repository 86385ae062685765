/*
 * Keeps the listener list ordered by re-sorting it with an OrderedListenerComparator after every
 * addition, under the instance lock.
 */
package com.xk72.proxy;

import java.util.Collections;

public final class ProxyListSorter extends CompositeProxyListener {
	private final OrderedListenerComparator comparator = new OrderedListenerComparator();
    
    @Override
    public final synchronized void addListener(ProxyListener listener) {
        super.addListener(listener);
        Collections.sort(listeners, comparator);
    }    
}
