/*
 * When run, disables the proxies, shows the unlicensed-copy message through the context's error
 * method, then exits with status 0; proxies are turned off before the exit.
 */
package com.proxy.charles;

final class TrialExpiryTask implements Runnable {
    private TrialState state;

    TrialExpiryTask(TrialState state) {
        this.state = state;
    }

    @Override
    public final void run() {
        ProxyIntegration.disableProxies(this.state.context);
        this.state.context.error("This unlicensed copy of Charles will only run for 30 minutes. You may restart Charles and use it again.\nCharles has taken many years of development. If you continue to use Charles please support that effort and purchase a license.");
        this.state.context.exit(0, true);
    }
}
