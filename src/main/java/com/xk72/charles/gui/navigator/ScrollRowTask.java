/*
 * When run, brings the given row of the navigator's table into view by scrolling to its first
 * cell, spacing included.
 */
package com.xk72.charles.gui.navigator;

final class ScrollRowTask implements Runnable
{
    private int row;
    private NavigatorTableBase navigator;

    ScrollRowTask(NavigatorTableBase navigator, int row)
    {
        this.navigator = navigator;
        this.row = row;
    }

    @Override
    public final void run()
    {
        navigator.table.scrollRectToVisible(navigator.table.getCellRect(row, 0, true));
    }
}
