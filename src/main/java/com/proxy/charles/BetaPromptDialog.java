/*
 * Shows an info message stating that the installed Charles version is current.
 */
package com.proxy.charles;

final class BetaPromptDialog implements Runnable {

	@Override
	public final void run()
	{
		CharlesContext.getInstance().info("Charles Update Check", "You have the latest version of Charles." );
	}
}
