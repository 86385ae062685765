/*
 * Maps ProxyEventStatus ordinals to case numbers: COMPLETE to 1, EXCEPTION to 2, BLOCKED to 3, and
 * every other status to 0.
 */
package com.xk72.charles.gui.navigator;

import com.xk72.proxy.ProxyEventStatus;

final class ProxyEventStatusMap
{
    static final int[] $SwitchMap$com$xk72$proxy$ProxyEventStatus = new int[ProxyEventStatus.values().length];

    static
    {
        // Each entry sits in its own try, so a constant missing from the enum at runtime, which
        // throws NoSuchFieldError, skips only that entry.
        try
        {
            $SwitchMap$com$xk72$proxy$ProxyEventStatus[ProxyEventStatus.COMPLETE.ordinal()] = 1;
        }
        catch (NoSuchFieldError e)
        {
        }
        try
        {
            $SwitchMap$com$xk72$proxy$ProxyEventStatus[ProxyEventStatus.EXCEPTION.ordinal()] = 2;
        }
        catch (NoSuchFieldError e)
        {
        }
        try
        {
            $SwitchMap$com$xk72$proxy$ProxyEventStatus[ProxyEventStatus.BLOCKED.ordinal()] = 3;
        }
        catch (NoSuchFieldError e)
        {
        }
    }
}
