/*
 * Declares a single method that returns the ConnectionControl an implementer targets.
 */
package com.xk72.proxy;

public interface EventSupplier {
	ConnectionControl getTarget();
}
