/*
 * Waits until one second after its creation and then, if its load task is still the owner's
 * current task, queues a ViewerInvalidator on the Swing event thread; a newer selection in the
 * meantime cancels it.
 */
package com.xk72.charles.gui.transaction.viewers.lib;

import javax.swing.SwingUtilities;

final class DelayedViewerUpdate implements Runnable {

  final AbstractViewer owner;
  private final long deadline;
  private Runnable task;

  DelayedViewerUpdate(AbstractViewer viewer, Runnable task) {
    this.owner = viewer;
    this.task = task;
    this.deadline = System.currentTimeMillis() + 1000; // 1 second
  }

  private void waitForDeadline() {
    long waitTime = 0;
    try {
      // Sleeps for the remaining time, repeating until the deadline passes; an interrupt ends the
      // wait at once.
      while((waitTime = deadline - System.currentTimeMillis()) > 0) {
        Thread.sleep(waitTime);
      }
    }
    catch(InterruptedException e) {
    }
  }

  @Override
  public final void run() {
    synchronized(owner.lock) {
      if(owner.currentTask != task) {
        return;
      }
    }
    waitForDeadline();
    synchronized(owner.lock) {
      if(owner.currentTask == task) {
        SwingUtilities.invokeLater(new ViewerInvalidator(this));
      }
    }
  }

}
