/*
 * Chains a handler in front of a signal's existing one: install keeps the handler that
 * Signal.handle replaced and must run before any signal arrives, and handle passes the signal on
 * when the guard agrees or its check throws.
 */
package com.proxy.charles;

import sun.misc.Signal;
import sun.misc.SignalHandler;

public final class SignalChainHandler implements SignalHandler {
    private SignalHandler previousHandler;
    private final SignalGuard guard;
    private int invocations;
    private final int maxRetries;

    public SignalChainHandler(SignalGuard guard) {
        this.guard = guard;
        // -1 turns off the retry limit, so every signal consults the guard.
        this.maxRetries = -1;
    }

    private SignalChainHandler(SignalGuard guard, int maxRetries) {
        this.guard = guard;
        this.maxRetries = maxRetries;
    }

    public final void install(Signal signal) {
        this.previousHandler = Signal.handle(signal, this);
    }

    // Asks the guard whether to pass the signal on; once the limit is reached it is always passed on.
    @Override
    public final void handle(Signal signal) {
        // With maxRetries 2 the first two signals ask the guard and later ones skip it.
        if (this.maxRetries >= 0 && this.invocations >= this.maxRetries) {
            this.previousHandler.handle(signal);
            return;
        }
        ++this.invocations;
        try {
            if (this.guard.check()) {
                this.previousHandler.handle(signal);
            }
            return;
        }
        catch (Throwable t) {
            t.printStackTrace();
            this.previousHandler.handle(signal);
            return;
        }
    }
}
