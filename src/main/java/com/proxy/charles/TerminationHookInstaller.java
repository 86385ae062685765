/*
 * Installs termination hooks by loading TerminationImpl reflectively and calling its static
 * registerTerminateHook. The class that references sun.misc.Signal is therefore loaded only when
 * this runs. Any failure, including a missing class or method, is logged as SEVERE and not
 * rethrown.
 */
package com.proxy.charles;

import java.lang.reflect.Method;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class TerminationHookInstaller
{
    private static final Logger LOG;

    public static void registerHook(SignalGuard guard)
    {
        try
        {
            Class<?> class_ = Class.forName("com.proxy.charles.TerminationImpl");
            Method method = class_.getMethod("registerTerminateHook", new Class[] { SignalGuard.class });

            // The receiver is null because the target method is static.
            method.invoke((Object)null, new Object[] { guard });
        } catch (Throwable t) {
            TerminationHookInstaller.LOG.log(Level.SEVERE, "Failed to register terminate hook: " + t.getMessage());
        }
    }

    static {
        LOG = Logger.getLogger("com.xk72.charles.Termination");
    }
}
