/*
 * Installs a separate SignalChainHandler, each built from the same guard, for TERM and for INT.
 * Any failure is logged with its stack trace and swallowed; if installing the TERM handler throws,
 * INT is not attempted.
 */
package com.proxy.charles;

import java.util.logging.Level;
import java.util.logging.Logger;

import sun.misc.Signal;

public class TerminationImpl
{
    private static final Logger logger;

    static {
        logger = Logger.getLogger(TerminationImpl.class.getName());
    }

    public static void registerTerminateHook(final SignalGuard guard) {
        try {
            new SignalChainHandler(guard).install(new Signal("TERM"));
            new SignalChainHandler(guard).install(new Signal("INT"));
        }
        catch (Throwable t) {
            TerminationImpl.logger.log(Level.SEVERE, "Failed to install terminate hooks: " + t, t);
        }
    }
}
