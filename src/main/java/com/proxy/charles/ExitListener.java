/*
 * Callback taking a previous boolean state and returning a boolean.
 */
package com.proxy.charles;

public interface ExitListener
{

	public boolean apply(boolean previousState);
}
