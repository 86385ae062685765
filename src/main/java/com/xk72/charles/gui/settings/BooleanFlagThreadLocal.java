/*
 * Gives each thread its own one-element boolean array, starting false, for use as a mutable
 * per-thread flag.
 */
package com.xk72.charles.gui.settings;

final class BooleanFlagThreadLocal extends ThreadLocal<boolean[]>
{
    private static boolean[] createFlag()
    {
        return new boolean[1];
    }

    @Override
    protected final boolean[] initialValue()
    {
        return createFlag();
    }
}
