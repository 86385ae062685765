/*
 * Holds navigator tasks in a copy-on-write list, so tasks can be added or removed while executeAll
 * is iterating. executeAll runs every task in the order it was added.
 */
package com.xk72.charles.gui.navigator;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class TaskRegistry<T>
{
    private final List<NavigatorTask<T>> tasks = new CopyOnWriteArrayList<NavigatorTask<T>>();

    public final void executeAll(T item)
    {
        // Iterates over a snapshot, so tasks added or removed during the loop do not affect this
        // pass.
        for (NavigatorTask<T> task : tasks)
        {
            task.execute();
        }
    }

    public final void scanAll(T item)
    {
        for (NavigatorTask<T> task : tasks)
        {
        }
    }

    public final void addTask(NavigatorTask<T> task)
    {
        tasks.add(task);
    }

    public final void removeTask(NavigatorTask<T> task)
    {
        tasks.remove(task);
    }
}
