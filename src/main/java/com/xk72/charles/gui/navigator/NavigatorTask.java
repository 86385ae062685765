/*
 * Unit of work that TaskRegistry.executeAll runs, with a cancel hook.
 */
package com.xk72.charles.gui.navigator;

public interface NavigatorTask<T>
{
    void execute();
    void cancel();
}
