/*
 * Declares open, reset and close operations plus label and name accessors.
 */
package com.xk72.proxy;

public interface ConnectionControl {

	void open();

	String getLabel();

	String getName();

	void reset();

	void close();

}
