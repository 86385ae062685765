package com.proxy.charles;

/**
 * Passed to the TERM and INT signal handlers that TerminationImpl installs.
 */
public interface SignalGuard
{
    boolean check();
}
