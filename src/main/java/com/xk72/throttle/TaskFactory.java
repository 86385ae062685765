/*
 * Supplies new task objects to LatentExecutor when its pool of reusable tasks is empty.
 */
package com.xk72.throttle;

public interface TaskFactory<T extends QueueEntry<T>> {

  T createTask();

}
