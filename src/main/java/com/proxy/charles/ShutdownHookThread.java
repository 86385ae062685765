package com.proxy.charles;

/**
 * Runs when the VM shuts down, so proxies are restored and preferences saved even when the
 * process is ended without going through CharlesContext.exit (which stops the context itself).
 */
final class ShutdownHookThread extends Thread {
    private final CharlesContext context;

    ShutdownHookThread(CharlesContext context, String name) {
        super(name);
        this.context = context;
    }

    @Override
    public final void run() {
        // While exit is under way the context is already being stopped, so it is not stopped a
        // second time here.
        if (!context.isExiting()) {
            context.stop();
        }
    }
}
